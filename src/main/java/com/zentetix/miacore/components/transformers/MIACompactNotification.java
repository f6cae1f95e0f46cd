/*
 * Sets typefaces on a notification's remove_lbl and cancel_lbl through FontManager, skipping
 * either label the view lacks; the text and visibility of both are not changed.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIACompactNotification extends BaseTransformer{

    public void transform(View v) {
        Logger.onChannel(Channel.DEBUG, "# MIACompactNotification is transforming...");
        TextView remove_icon = (TextView)v.findViewById(R.id.remove_lbl);
        if(remove_icon != null){
            // FontManager is looked up for the view's own context on each call.
            remove_icon.setTypeface(FontManager.getInstance(v.getContext()).getFont("webfont.ttf"));
        }
        TextView cancel_label = (TextView)v.findViewById(R.id.cancel_lbl);
        if(cancel_label != null){
            cancel_label.setTypeface(FontManager.getInstance(v.getContext()).getFont(""));
        }

    }

}

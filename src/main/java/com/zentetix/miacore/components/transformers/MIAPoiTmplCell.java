/*
 * Shows a cell's iconLabel and iconCaption as a pair. Both become VISIBLE only when both have
 * text, and both become GONE when either is empty. If either view is missing, neither is changed.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIAPoiTmplCell extends BaseTransformer{



    public void transform(View v){
        // Logs on the debug channel on every call, before any lookup.
        Logger.onChannel(Channel.DEBUG, "# MIAPoiTmplCell is transforming...");
        TextView iconLabel=(TextView)v.findViewById(R.id.iconLabel);
        TextView iconCaption=(TextView)v.findViewById(R.id.iconCaption);
        if(iconLabel != null && iconCaption != null){
            String iconLabelStr= iconLabel.getText().toString();
            String iconCaptionStr=iconCaption.getText().toString();
            // A label with text but an empty caption still hides both views.
            if(iconLabelStr.length()==0 || iconCaptionStr.length()==0 ){
                iconLabel.setVisibility(View.GONE);
                iconCaption.setVisibility(View.GONE);
            }else{
                iconLabel.setVisibility(View.VISIBLE);
                iconCaption.setVisibility(View.VISIBLE);
            }
        }

    }




}

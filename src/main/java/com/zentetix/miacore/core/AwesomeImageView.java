/*
 * Image view that can show either a font icon drawable or a bitmap chosen by a key in the app
 * settings. setImageByKey resolves the key through IPConstants, loads the image with BitmapLoader
 * and reports whether anything was set. Any error is swallowed.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

public class AwesomeImageView extends ImageView {

    protected final Context mContext;

    public AwesomeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public AwesomeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();

    }

    public AwesomeImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {

    }

    /**
     * Draws the Iconify glyph as a drawable, so it scales with the view and is not tied to text
     * size.
     */
    public void setAwesomeFontIcon(Iconify.IconValue icon) {
        Drawable drawable = new IconDrawable(getContext(), icon);
        if (drawable != null) {
            setImageDrawable(drawable);
        }
    }

    /**
     * Returns true only when the key exists in app_settings, resolves to a non-empty image key and
     * loads as a BitmapDrawable. A non-bitmap drawable fails the cast; that exception is caught
     * and the method returns false with the image unchanged.
     */
    public boolean setImageByKey(String key) {
        boolean result = false;
        if (Utils.isNotEmpty(key)) {
            try {
                if (IPConstants.app_settings.containsKey(key)) {
                    String imageKey = IPConstants.getKeySafely(key);
                    Logger.onChannel(Channel.DEBUG, "# TRYING TO LOAD IMAGE FROM : " + imageKey);
                    if (Utils.isNotEmpty(imageKey)) {
                        BitmapDrawable icon = (BitmapDrawable) BitmapLoader.getImage(imageKey, mContext);
                        if (icon != null) {
                            setImageDrawable(icon);
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;
    }
}

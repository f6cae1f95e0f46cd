/*
 * Shows a spinner image that starts spinning as soon as it is built. The constructor first picks
 * the drawable, then starts an endless linear rotation about the view's centre. The drawable comes
 * from the "centered_progressbar_spinner_icon" setting, scaled by an optional factor setting.
 * Otherwise it falls back to the bundled spinner_icon.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class AnimatedImageView  extends ImageView {

    private static final int ROTATION_ANIMATION_DURATION = 900;

    private final Context mContext;

    private static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

    private float scale = 0.85f;


    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setSpinnerDrawable();
        setAnimation();
    }

    public void setAnimation() {
        try {
            // Two full turns every 900 ms, restarted forever, gives one turn per 450 ms.
            Animation mRotateAnimation = new RotateAnimation(0.0f, 360.0f * 2,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
            mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
            mRotateAnimation.setRepeatCount(Animation.INFINITE);
            mRotateAnimation.setRepeatMode(Animation.RESTART);

            if (mRotateAnimation != null) {
                startAnimation(mRotateAnimation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setSpinnerDrawable() {
        try {
            if(IPConstants.app_settings.containsKey("app_header_std_progressbar_spinner_scaling_factor")) {
                String str = IPConstants.getKeySafely("app_header_std_progressbar_spinner_scaling_factor");
                if (Utils.isNotEmpty(str)) {
                    // A factor such as "0.6" replaces the 0.85 default. A non-numeric one throws
                    // NumberFormatException, caught below, and then no drawable is set at all.
                    scale = Float.valueOf(str);
                }
            }

            // If key was not found or couldn't be used, use standard bundle icon.
            if(IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon")) {
                // A null scaled image falls back to the bundled icon; the cast requires a
                // BitmapDrawable result.
                BitmapDrawable icon = (BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.getKeySafely("centered_progressbar_spinner_icon"), scale, mContext);
                if (icon != null) {
                    setImageDrawable(icon);
                } else {
                    setImageFromBundle();
                }
            } else {
                setImageFromBundle();
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void setImageFromBundle() {
        // The bundled image always uses 0.5 scale, not the configured factor.
        setImageDrawable(BitmapLoader.getScaledImageDrawable(getImageResource(), 0.5f, mContext));
    }

    private int getImageResource() {
        return R.drawable.spinner_icon;
    }

}

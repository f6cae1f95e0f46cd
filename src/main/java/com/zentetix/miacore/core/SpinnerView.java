/*
 * Shows a font icon that spins in place as a loading indicator. init takes the icon from the
 * "icon_spinner" app setting when it is present and non-empty, otherwise "f110". It then styles
 * the icon gray at size 16, makes it non-clickable and starts an endless rotation, which
 * clearAnimation cancels and discards.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.zentetix.miacore.utils.Utils;

public class SpinnerView extends AwesomeTextView {
    private static final int ROTATION_ANIMATION_DURATION = 900;
    private static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

    protected final Context mContext;
    private Animation mRotateAnimation;

    /**
     * Unlike the attribute-set constructor, this one does not call init itself.
     */
    public SpinnerView(Context context) {
        super(context);
        mContext = context;
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    @Override
    public void init() {
        // get the icon from app settings
        if (IPConstants.app_settings.containsKey("icon_spinner") && Utils.isNotEmpty(IPConstants.getKeySafely("icon_spinner"))) {
            setIcon(IPConstants.getKeySafely("icon_spinner"));
        } else {
            setIcon("f110");
        }
        setIconSize(16);
        setIconColor(Color.GRAY);
        setClickable(false);
        setAnimation();
    }

    private void setAnimation() {
        try {
            // Two full turns about the view's centre every 900 ms at constant speed, restarting
            // forever.
            mRotateAnimation = new RotateAnimation(0.0F, 720.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
            mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
            mRotateAnimation.setRepeatCount(Animation.INFINITE);
            mRotateAnimation.setRepeatMode(Animation.RESTART);
            if (mRotateAnimation != null) {
                startAnimation(mRotateAnimation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void startAnimation(Animation animation) {
        super.startAnimation(animation);
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        try {
            // After this the rotation is gone; only another init call builds and starts a new one.
            if (mRotateAnimation != null) {
                mRotateAnimation.cancel();
                mRotateAnimation = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

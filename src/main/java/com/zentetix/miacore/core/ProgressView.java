/*
 * An ImageView that spins its image without stopping, two full turns every 800 ms around its own
 * centre. The XML constructor loads the image, either from an app setting or from a default
 * drawable, scaled by mScale, and starts the rotation. Each image setter rebuilds and restarts the
 * rotation, and clearAnimation drops it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.zentetix.miacore.R;

public class ProgressView extends ImageView {
	/**
	 * Interpolator used for rotation animations.
	 */
	private final static Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	private final Context mContext;
	/**
	 * The duration of the rotation animation.
	 */
	private final static int ROTATION_ANIMATION_DURATION = 800;
	/**
	 * The animation when the spinner rotates
	 */
	private Animation mRotateAnimation;
	/**
	 * The code-only constructor keeps 0.55 and loads no image, so nothing spins until an image
	 * setter is called; the XML constructor uses 0.8.
	 */
	private float mScale = 0.55f;

	public ProgressView(Context context) {
		super(context);
		this.mContext = context;
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mScale = .8f;
		setSpinnerDrawable();
		setAnimation();
	}

	/**
	 * Sets up the animation
	 */
	private void setAnimation() {
		try {
			// Rotating 0 to 720 degrees about the point half the view's width and height gives two
			// turns per 800 ms cycle, restarting endlessly.
			mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
			mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
			mRotateAnimation.setRepeatCount(Animation.INFINITE);
			mRotateAnimation.setRepeatMode(Animation.RESTART);

			if (mRotateAnimation != null)
				startAnimation(mRotateAnimation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the spinner drawable
	 */
	private void setSpinnerDrawable() {
		try {
			if (IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon")) {
				// If the configured icon fails to load, no drawable is set and the view stays
				// empty.
				BitmapDrawable image = (BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.getKeySafely("centered_progressbar_spinner_icon"), mScale, mContext);
				if (image != null)
					setImageDrawable(image);
			} else
				setImageDrawable(BitmapLoader.getScaledImageDrawable(getImageResource(), mScale, mContext));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Each setter creates a fresh rotation, so swapping the image restarts the spin.
		super.setImageBitmap(bm);
		setAnimation();
	}

	@Override
	public void setImageDrawable(Drawable bitmapDrwable) {
		super.setImageDrawable(bitmapDrwable);
		setAnimation();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setAnimation();
	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);
	}

	@Override
	public void clearAnimation() {
		super.clearAnimation();

		try {
			// After clearing, mRotateAnimation stays null until an image setter builds it again.
			if (mRotateAnimation != null) {
				mRotateAnimation.cancel();
				mRotateAnimation = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getImageResource() {
		return R.drawable.spinner_icon;

	}

	public float getScale() {
		return mScale;
	}

	public void setScale(float scale) {
		// Only setSpinnerDrawable reads mScale, and only the XML constructor calls it, so changing
		// the scale later does not resize the image that is already shown.
		this.mScale = scale;
	}
}

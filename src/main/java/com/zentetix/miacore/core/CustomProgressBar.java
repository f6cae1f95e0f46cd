/*
 * Styles the parts of a progress indicator from the string entries in IPConstants.app_settings.
 * Text views get a color, typeface and size; containers get a color, image or shaped background;
 * an image view gets a spinner icon, and a looping rotation is built for it. Every method is
 * static and returns the same reference it was given, and any setting whose key is absent leaves
 * the view unchanged. Number parsing failures are printed and swallowed, so settings applied
 * before the failure stay in place.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

/**
 * The Class CustomProgressBar.
 */
public final class CustomProgressBar implements IView {
	
	/**
	 * Gets the animation.
	 * 
	 * @return the animation
	 */
	public static Animation getAnimation() {
		Animation mRotateAnimation = null;

		try {
			// Rotates from 0 to 720 degrees around the view's own center, with the pivot at half
			// its width and half its height, so each 1000 ms cycle turns it twice. INFINITE with
			// RESTART jumps back to 0 after each cycle, which does not show because 720 is a whole
			// number of turns. ANIMATION_INTERPOLATOR has no declaration here and no static
			// import, so it comes from IView.
			mRotateAnimation = new RotateAnimation(0, 720,

			Animation.RELATIVE_TO_SELF, 0.5f,

			Animation.RELATIVE_TO_SELF, 0.5f);

			mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);

			mRotateAnimation.setDuration(1000);

			mRotateAnimation.setRepeatCount(Animation.INFINITE);

			mRotateAnimation.setRepeatMode(Animation.RESTART);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return mRotateAnimation;
	}

	/**
	 * Sets the custom p bar text.
	 * 
	 * @param mPBarTextView
	 *            the m p bar text view
	 * @return the text view
	 */
	public static TextView setCustomPBarText(TextView mPBarTextView,
			Context mContext) {
		Typeface typeface;
		if (mPBarTextView != null) {
			try {
				// Each of the three settings is applied only when its key is present, so an absent
				// key keeps whatever the view already had.
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_text_color")) {
					mPBarTextView
							.setTextColor(ColorParser
									.parseColor(IPConstants
											.getKeySafely("app_std_progressbar_text_color")));
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_text_font_android")) {

					typeface = FontManager
							.getInstance(mContext)
							.getFont(
									IPConstants
											.getKeySafely("app_std_progressbar_text_font_android"));
					mPBarTextView.setTypeface(typeface);
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_text_size")) {
					// Float.valueOf parses the string, and setTextSize treats the number as scaled
					// pixels, so "16" gives 16sp. A non-numeric value throws
					// NumberFormatException, which is caught below. Size is applied last, so the
					// color and font set before it remain.
					mPBarTextView
							.setTextSize(Float.valueOf(
									IPConstants
											.getKeySafely("app_std_progressbar_text_size"))
									.floatValue());
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return mPBarTextView;
	}

	/**
	 * Sets the custom centerted p bar text.
	 * 
	 * @param mPBarTextView
	 *            the m p bar text view
	 * @return the text view
	 */
	public static TextView setCustomCentertedPBarText(TextView mPBarTextView,
			Context mContext) {
		if (mPBarTextView != null) {
			Typeface typeface;

			try {
				// Only the color comes from a centerted_ key. Font and size reuse the standard
				// progress bar keys, so this text differs from the setCustomPBarText result only
				// in color.
				if (IPConstants.app_settings
						.containsKey("centerted_progressbar_text_color")) {
					mPBarTextView
							.setTextColor(ColorParser
									.parseColor(IPConstants
											.getKeySafely("centerted_progressbar_text_color")));
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_text_font_android")) {

					typeface = FontManager
							.getInstance(mContext)
							.getFont(
									IPConstants
											.getKeySafely("app_std_progressbar_text_font_android"));
					mPBarTextView.setTypeface(typeface);
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_text_size")) {
					mPBarTextView
							.setTextSize(Float.valueOf(
									IPConstants
											.getKeySafely("app_std_progressbar_text_size"))
									.floatValue());
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return mPBarTextView;
	}

	/**
	 * Sets the custom p bar footer text.
	 * 
	 * @param mPBarTextView
	 *            the m p bar text view
	 * @return the text view
	 */
	public static TextView setCustomPBarFooterText(TextView mPBarTextView,
			Context mContext) {

		if (mPBarTextView != null) {
			Typeface typeface;

			try {
				// Same as setCustomPBarText except that the color key is the footer one; font and
				// size still come from the standard progress bar keys.
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_footer_text_color")) {
					mPBarTextView
							.setTextColor(ColorParser
									.parseColor(IPConstants
											.getKeySafely("app_std_progressbar_footer_text_color")));
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_text_font_android")) {

					typeface = FontManager
							.getInstance(mContext)
							.getFont(
									IPConstants
											.getKeySafely("app_std_progressbar_text_font_android"));
					mPBarTextView.setTypeface(typeface);
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_text_size")) {
					mPBarTextView
							.setTextSize(Float.valueOf(
									IPConstants
											.getKeySafely("app_std_progressbar_text_size"))
									.floatValue());
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return mPBarTextView;
	}

	/**
	 * Sets the custom p bar date text.
	 * 
	 * @param mPBarDateTextView
	 *            the m p bar date text view
	 * @return the text view
	 */
	public static TextView setCustomPBarDateText(TextView mPBarDateTextView,
			Context mContext) {
		Typeface typeface;

		if (mPBarDateTextView != null) {
			try {
				// Unlike the other text stylers, all three settings use their own date keys, so
				// the date text can differ in font and size as well as color.
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_date_text_color")) {
					mPBarDateTextView
							.setTextColor(ColorParser
									.parseColor(IPConstants
											.getKeySafely("app_std_progressbar_date_text_color")));
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_date_text_font_android")) {

					typeface = FontManager
							.getInstance(mContext)
							.getFont(
									IPConstants
											.getKeySafely("app_std_progressbar_date_text_font_android"));
					mPBarDateTextView.setTypeface(typeface);
				}
				if (IPConstants.app_settings
						.containsKey("app_std_progressbar_date_text_size")) {
					mPBarDateTextView
							.setTextSize(Float
									.valueOf(
											IPConstants
													.getKeySafely("app_std_progressbar_date_text_size"))
									.floatValue());
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return mPBarDateTextView;
	}

	/**
	 * Gets the spinner image view.
	 * 
	 * @param iv
	 *            the iv
	 * @return the spinner image view
	 */
	public static ImageView getSpinnerImageView(ImageView iv,
			Context mContext, float scaleFactor) {
		Float scale;
		if (iv != null) {
			// The header factor from getPBarScalingFactor is used only for the built-in
			// spinner_icon below, not for a configured icon.
			scale = getPBarScalingFactor("header");

			// set spinner icon
			if (IPConstants.app_settings
					.containsKey("centered_progressbar_spinner_icon")) {
				// A configured icon is scaled by the caller's scaleFactor instead. If loading
				// yields null, the view keeps its previous drawable rather than falling back to
				// the built-in icon.
				BitmapDrawable image = (BitmapDrawable) BitmapLoader
						.getScaledImage(
								IPConstants
										.getKeySafely("centered_progressbar_spinner_icon"),
								scaleFactor, mContext);
				if (image != null) {
					iv.setImageDrawable(image);
				}
			} else {
				iv.setImageDrawable(BitmapLoader.getScaledImageDrawable(
						R.drawable.spinner_icon, scale.floatValue(), mContext));
			}

		}
		return iv;
	}

	/**
	 * Sets the p bar layout bg.
	 * 
	 * @param footerLayout
	 *            the footer layout
	 * @return the linear layout
	 */
	public static LinearLayout setPBarLayoutBG(LinearLayout footerLayout,
			Context mContext) {

		if (footerLayout != null) {
			try {
				BitmapDrawable pBarBg;
				String pogress_bar_bg_color = IPConstants
						.getKeySafely("app_std_progressbar_bg_color");
				// Transparent is the default, and it remains when the color value is empty or is
				// "clear" in any letter case, such as "Clear".
				int bgColor = Color.TRANSPARENT;
				if (!Utils.isEmpty(pogress_bar_bg_color)
						&& !pogress_bar_bg_color
								.equalsIgnoreCase("clear")) {
					bgColor = ColorParser.parseColor(IPConstants
							.getKeySafely("app_std_progressbar_bg_color"));
				}
				footerLayout.setBackgroundColor(bgColor);

				// Override bg in case of image
				if (!Utils.isEmpty(IPConstants
						.getKeySafely("app_std_progressbar_bg_image"))) {
					if (IPConstants.app_settings
							.containsKey("app_std_progressbar_bg_image")) {
						pBarBg = (BitmapDrawable) BitmapLoader.getImage(
								IPConstants
										.getKeySafely("app_std_progressbar_bg_image"),
								mContext);
						if (pBarBg != null) {
							footerLayout.setBackgroundDrawable(pBarBg);
						}
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return footerLayout;
	}

	/**
	 * Gets the p bar scaling factor.
	 * 
	 * @param scale_type
	 *            the scale_type
	 * @return the p bar scaling factor
	 */
	public static Float getPBarScalingFactor(String scale_type) {

		try {
			// scale_type must be non-null, because trim would throw a NullPointerException that
			// the catch does not handle. After trimming, only "footer" selects the footer key, so
			// " footer " reads the footer factor; "header" or any other string reads the header
			// key.
			if (scale_type.trim().equals("footer")) {
				if (IPConstants.app_settings
						.containsKey("app_footer_std_progressbar_spinner_scaling_factor")) {
					return Float
							.valueOf(IPConstants
									.getKeySafely("app_footer_std_progressbar_spinner_scaling_factor"));
				}
			} else {
				if (IPConstants.app_settings
						.containsKey("app_header_std_progressbar_spinner_scaling_factor")) {
					return Float
							.valueOf(IPConstants
									.getKeySafely("app_header_std_progressbar_spinner_scaling_factor"));
				}
			}
		}

		catch (NumberFormatException e) {
			e.printStackTrace();
			// An unparseable factor yields 1.0, the same as the missing-key result below.
			return 1.0f;
		}
		return 1.0f;
	}

	public static View setBg(View view) {
		if (view != null) {
			if (view != null) {
				// Gray fill and black stroke are the defaults for keys absent from app_settings.
				int color = Color.GRAY;
				int stroke_color = Color.BLACK;
				try {

					if (IPConstants.app_settings
							.containsKey("centered_progressbar_bg_color")) {
						color = ColorParser
								.parseColor(IPConstants
										.getKeySafely("centered_progressbar_bg_color"));
					}
					if (IPConstants.app_settings
							.containsKey("centered_progressbar_stroke_color")) {
						stroke_color = ColorParser
								.parseColor(IPConstants
										.getKeySafely("centered_progressbar_stroke_color"));
					}

					// The shaped drawable combines the fill and stroke colors with fixed numeric
					// arguments. Any exception while parsing or building it leaves the view's
					// existing background in place.
					GradientDrawable gd = CustomGradientDrawable
							.getShapedDrawable(6, color, stroke_color, 3, null);
					view.setBackgroundDrawable(gd);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return view;
	}
}

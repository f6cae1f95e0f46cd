/*
 * Static helpers that style a table header view from string settings in IPConstants.app_settings,
 * read through IPConstants.getKeySafely. setBackGroundOfTableHeader picks an image key: the
 * standard key when no component is given, or one built by getHeaderImageKey from the component
 * name. It loads that image through BitmapLoader and, when there is no image, falls back to either
 * a "clear" text style or a header color. The two align methods map an alignment setting to the
 * same gravity on the header layout and its title. customizeTableHeaderText sets the title's
 * padding, color, text, font and size, and each public method returns the view it was given.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public final class CustomTableHeader implements IView{

	/**
	 * Looks up R.id.backgroundImage inside the given header, so that child must exist in the
	 * layout. A blank component uses the standard header image key; any other value uses a
	 * per-component key. For example, "news" uses app_std_table_news_header_image_bg.
	 */
	public static LinearLayout setBackGroundOfTableHeader(Context mContext,
			LinearLayout view, String component) {
		MIAImageView backgroundImage = (MIAImageView) view
				.findViewById(R.id.backgroundImage);
		@SuppressWarnings("unused")
		ImageManager imageManger = new ImageManager(mContext);
		Drawable drawable = null;
		// Set only when the image lookup throws, so the color fallback below still runs after a
		// failed load.
		boolean isNullBg = false;
		try {
			if (Utils.isEmpty(component)) {
				if (IPConstants.app_settings
						.containsKey("app_std_table_header_image_bg")) {
					// A value must be longer than one character to count as an image, so a
					// one-character setting behaves like no image.
					if (IPConstants.getKeySafely(
							"app_std_table_header_image_bg").length() > 1) {

						drawable = BitmapLoader
								.getImage(IPConstants.getKeySafely(
										"app_std_table_header_image_bg"), mContext);

					}
				}
			} else {
				String customKey = getHeaderImageKey(component);
				if (IPConstants.app_settings.containsKey(customKey)) {
					if (IPConstants.getKeySafely(customKey).length() > 1) {

						// A component-specific image is applied only when app_has_header is YES,
						// compared case-insensitively; otherwise drawable stays null and the
						// fallback styling runs.
						if (IPConstants.getKeySafely("app_has_header")
								.equalsIgnoreCase("YES")) {
							drawable = BitmapLoader.getImage(
									IPConstants.getKeySafely(customKey), mContext);

						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isNullBg = true;
		}
		// The fallback styling runs when the image lookup threw or found no image; a missing or
		// too-short image key leaves drawable null and falls back to the header color.
		if (isNullBg || drawable == null) {
			try {
				// In "clear" mode the title text view is styled instead of the background image.
				// Each text attribute is applied only when its own key is present.
				if (IPConstants.getKeySafely("app_std_header_color")
						.equalsIgnoreCase("clear")) {
					TextView tvHeader = (TextView) view
							.findViewById(R.id.table_title_header);
					tvHeader.setPadding(10, 10, 10, 10);
					if (IPConstants.app_settings
							.containsKey("app_std_gradient_header_text_font")) {
						FontManager fontManger = FontManager
								.getInstance(mContext);
						Typeface tvSubtitleTypeface = fontManger
								.getFont(IPConstants
										.getKeySafely("app_std_gradient_header_text_font"));
						tvHeader.setTypeface(tvSubtitleTypeface);
					}
					if (IPConstants.app_settings
							.containsKey("app_std_gradient_header_text_size")) {
						// A non-numeric size throws, and the outer catch then skips the text and
						// background colors that follow.
						tvHeader.setTextSize(Float.valueOf(IPConstants
								.getKeySafely("app_std_gradient_header_text_size")));

					}
					if (IPConstants.app_settings
							.containsKey("app_std_gradient_header_text_color")) {
						tvHeader.setTextColor(ColorParser
								.parseColor(IPConstants
										.getKeySafely("app_std_gradient_header_text_color")));

					}
					if (IPConstants.app_settings
							.containsKey("app_std_gradient_header_bg_color")) {
						tvHeader.setBackgroundColor(ColorParser
								.parseColor(IPConstants
										.getKeySafely("app_std_gradient_header_bg_color")));

					}
				} else {
					// The header color is passed as both color arguments, with the radius parsed
					// from app_std_border_radius. A non-numeric radius throws, and the background
					// is left unchanged.
					int headerColor = ColorParser.parseColor(IPConstants
							.getKeySafely("app_std_header_color"));
					GradientDrawable thBg = CustomGradientDrawable
							.getShapedDrawable(
									Float.parseFloat(IPConstants
											.getKeySafely("app_std_border_radius")),
									headerColor, headerColor, 2, "round_top");
					backgroundImage.setBackgroundDrawable(thBg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// A loaded image is set as the view's image content, not as its background.
			backgroundImage.setImageDrawable(drawable);
		}
		return view;
	}

	/**
	 * Applies the given drawable to the R.id.background child. A null drawable leaves the current
	 * background as it is.
	 */
	public static LinearLayout setBackGroundColorOfTableHeader(
			Context mContext, LinearLayout view, ColorDrawable tblHeaderBg) {
		View background = view.findViewById(R.id.background);

		if (tblHeaderBg != null) {
			background.setBackgroundDrawable(tblHeaderBg);
		}
		return view;
	}

	/**
	 * Returns null for a blank component. For "news" it returns
	 * app_std_table_news_header_image_bg.
	 */
	private static String getHeaderImageKey(String component) {
		String customKey = null;
		if (Utils.isNotEmpty(component)) {
			customKey = "app_std_table_" + component + "_header_image_bg";
		}
		return customKey;
	}

	/**
	 * When the key is absent, the default is centered vertically and aligned left. Values are
	 * trimmed and compared case-insensitively, so " Right " aligns right. An empty or unrecognised
	 * value leaves both gravities unchanged.
	 */
	public static LinearLayout alignTableHeader(LinearLayout tableHeader, TextView tvHeaderTitle) {
		try {
			if (tableHeader != null && tvHeaderTitle != null) {
				if (IPConstants.app_settings.containsKey("app_std_title_header_alignment")) {
					String headerParam = IPConstants.getKeySafely("app_std_title_header_alignment");
					if (Utils.isNotEmpty(headerParam)) {
						if (headerParam.trim().equalsIgnoreCase("bottom_left")) {
							tableHeader.setGravity(Gravity.BOTTOM | Gravity.LEFT);
							tvHeaderTitle.setGravity(Gravity.BOTTOM | Gravity.LEFT);
						} else if (headerParam.trim().equalsIgnoreCase("left")) {
							tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						} else if(headerParam.trim().equalsIgnoreCase("right")){
							tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
							tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
						} else if(headerParam.trim().equalsIgnoreCase("center")){
							tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
							tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
						}
					}
				} else {
					tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableHeader;
	}
	
	/**
	 * Uses the same mapping as alignTableHeader but reads the location-home alignment key, so the
	 * two headers can be aligned differently.
	 */
	public static LinearLayout alignLocationHomeTableHeader(LinearLayout tableHeader, TextView tvHeaderTitle) {
		try {
			if (tableHeader != null && tvHeaderTitle != null) {
				if (IPConstants.app_settings.containsKey("app_std_title_header_alignment_location_home")) {
					String headerParam = IPConstants.getKeySafely("app_std_title_header_alignment_location_home");
					if (Utils.isNotEmpty(headerParam)) {
						if (headerParam.trim().equalsIgnoreCase("bottom_left")) {
							tableHeader.setGravity(Gravity.BOTTOM | Gravity.LEFT);
							tvHeaderTitle.setGravity(Gravity.BOTTOM | Gravity.LEFT);
						} else if (headerParam.trim().equalsIgnoreCase("left")) {
							tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						} else if(headerParam.trim().equalsIgnoreCase("right")){
							tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
							tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
						} else if(headerParam.trim().equalsIgnoreCase("center")){
							tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
							tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
						}
					}
				} else {
					tableHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableHeader;
	} 
	public static MarqueeTextView customizeTableHeaderText(MarqueeTextView tvHeaderTitle,
			Context mContext, String title) {
		try {
			int headerLeftMargin = 0;

			if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin")) {
				// A non-numeric margin throws NumberFormatException. The catch then skips every
				// step below, including setting the title text.
				headerLeftMargin = Integer.parseInt(IPConstants
						.getKeySafely("app_std_table_header_left_margin"));
			}
			String headerParam = "";
			if (Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment"))
					|| IPConstants.getKeySafely("app_std_title_header_alignment") != null) {
				headerParam = IPConstants
						.getKeySafely("app_std_title_header_alignment");

			}
			tvHeaderTitle.setPadding(headerLeftMargin, 0, 0, 0);
			// Left or blank alignment adds 13 to the margin. For example, a margin of 8 gives a
			// left padding of 21 for "left" and 8 for "right".
			if (headerParam.trim().equalsIgnoreCase("left") || headerParam.trim().equalsIgnoreCase("")) {
				tvHeaderTitle.setPadding(headerLeftMargin + 13, 0, 0, 0);
			}
			tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_title_header_color")));
			tvHeaderTitle.setText(title);
			if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
				FontManager fontManger = FontManager.getInstance(mContext);
				Typeface tvHeaderTypeface = fontManger.getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
				tvHeaderTitle.setTypeface(tvHeaderTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_title_header_size")) {
				tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size")));

			}
			// These wrap-content params replace any layout params the title view already had.
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvHeaderTitle.setLayoutParams(titleParams);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return tvHeaderTitle;
	}

}

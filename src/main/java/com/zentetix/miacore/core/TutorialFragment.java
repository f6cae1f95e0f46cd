/*
 * Builds a single tutorial page entirely in code: one image and two text views (text and subtitle)
 * placed in a RelativeLayout, arranged according to tutorial_type. The setters fill the text,
 * subtitle, image key and type. getTutorialView reads those fields when the view is created, so
 * the setters must be called before onCreateView runs. Colors and font come from IPConstants keys,
 * with white text and a black background passed to ColorParser as the second arguments.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public class TutorialFragment extends Fragment {
	
	public static final int TYPE_TEXT_FIRST = 0;
	public static final int TYPE_IMAGE_FIRST = 1;
	public static final int TYPE_IMAGE_MATCH = 2;
	private int tutorial_type = TYPE_IMAGE_MATCH;

	private String text_s = "";
	private String subtitle_s = "";
	private String image_s = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getTutorialView();
	}

	private View getTutorialView() {

		RelativeLayout view = new RelativeLayout(getActivity());

		ImageView image = new ImageView(getActivity());
		// The ids exist so that the RelativeLayout BELOW and ABOVE rules below can point at
		// sibling views. Each sibling needs a distinct id.
		image.setId(23232);
		TextView text = new TextView(getActivity());
		text.setId(343434);
		TextView subtitle = new TextView(getActivity());
		subtitle.setId(565656);

		image.setScaleType(ScaleType.CENTER_CROP);
		image.setBackgroundColor(Color.WHITE);
		ImageManager im = new ImageManager(getActivity());
		Bitmap bitmap = im.getImageF(image_s);
		image.setImageBitmap(bitmap);
		
		text.setText(text_s);
		text.setGravity(Gravity.CENTER_VERTICAL);
		int text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_tutorial_subtitle_color_workout"),
				getResources().getColor(android.R.color.white));
		int text_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_tutorial_container_description_color_workout"),
				getResources().getColor(android.R.color.black));

		text.setBackgroundColor(text_bg_color);
		text.setTextColor(text_color);

		FontManager fm = FontManager.getInstance(getActivity());
		Typeface font = fm.getFont(IPConstants.getKeySafely("app_std_tutorial_subtitle_font_workout"));
		text.setTypeface(font);
		// Converts 10 dp to pixels for the current density, e.g. 10 dp becomes 20 px at density
		// 2.0. The same padding is reused for the subtitle.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
		text.setPadding(padding, padding, padding, padding);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		subtitle.setText(subtitle_s);
		subtitle.setGravity(Gravity.CENTER_VERTICAL);
		subtitle.setBackgroundColor(text_bg_color);
		subtitle.setTextColor(text_color);
		subtitle.setTypeface(font);
		subtitle.setPadding(padding, padding, padding, padding);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		
		// setGravity replaces the earlier CENTER_VERTICAL value, so both text views end up
		// centered horizontally only.
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		subtitle.setGravity(Gravity.CENTER_HORIZONTAL);

		// TYPE_IMAGE_FIRST and TYPE_IMAGE_MATCH get their own layouts. Every other value,
		// including TYPE_TEXT_FIRST and any unexpected number, falls into the final else branch.
		if (tutorial_type == TYPE_IMAGE_FIRST) {
			// Integer division runs before the multiply, e.g. 1000 px / 3 = 333, times 2 = 666 px.
			// The text and subtitle then stack below the image.
			LayoutParams image_params = new LayoutParams(LayoutParams.MATCH_PARENT, getActivity().getResources().getDisplayMetrics().heightPixels / 3 * 2);
			LayoutParams text_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LayoutParams subtitle_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			image_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			text_params.addRule(RelativeLayout.BELOW, image.getId());
			text.setLayoutParams(text_params);
			
			subtitle_params.addRule(RelativeLayout.BELOW, text.getId());
			subtitle.setLayoutParams(subtitle_params);
			
			image.setLayoutParams(image_params);			
		}else if (tutorial_type == TYPE_IMAGE_MATCH) {
			// The default type: the image fills the whole layout. Both text views get positions
			// but are set to GONE, so only the image shows.
			LayoutParams image_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LayoutParams text_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LayoutParams subtitle_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			image_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			text_params.addRule(RelativeLayout.ABOVE, subtitle.getId());
			text.setLayoutParams(text_params);
			
			subtitle_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			subtitle.setLayoutParams(subtitle_params);
			
			text.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
			
			image.setLayoutParams(image_params);	
		} else {
			
			LayoutParams image_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Text and subtitle each take one third of the screen height, e.g. 640 px each on a
			// 1920 px screen. The image is placed below the subtitle.
			LayoutParams text_params = new LayoutParams(LayoutParams.WRAP_CONTENT, getActivity().getResources().getDisplayMetrics().heightPixels / 3);
			LayoutParams subtitle_params = new LayoutParams(LayoutParams.WRAP_CONTENT, getActivity().getResources().getDisplayMetrics().heightPixels / 3);

			text_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			subtitle_params.addRule(RelativeLayout.BELOW, text.getId());
			image_params.addRule(RelativeLayout.BELOW, subtitle.getId());

			text.setLayoutParams(text_params);
			subtitle.setLayoutParams(subtitle_params);
			image.setLayoutParams(image_params);
		}

		// Children added later are drawn on top, so the text views would overlay the image
		// wherever they overlap.
		view.addView(image);
		view.addView(text);
		view.addView(subtitle);

		return view;
	}

	public String getText_s() {
		return text_s;
	}

	public void setText_s(String text_s) {
		this.text_s = text_s;
	}

	public String getSubtitle_s() {
		return subtitle_s;
	}

	public void setSubtitle_s(String subtitle_s) {
		this.subtitle_s = subtitle_s;
	}

	public String getImage_s() {
		return image_s;
	}

	public void setImage_s(String image_s) {
		this.image_s = image_s;
	}
	
	public void setTutorial_type(int tutorial_type) {
		this.tutorial_type = tutorial_type;
	}
	
	/**
	 * Integer.parseInt throws on null or non-numeric input, e.g. "abc". The exception is swallowed
	 * and the previous type stays unchanged.
	 */
	public void setTutorial_type(String tutorial_type) {
		try {
			this.tutorial_type = Integer.parseInt(tutorial_type);
		} catch (Exception e) {
		}
	}
}

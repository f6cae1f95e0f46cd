/*
 * Binds video rows, each a title and a thumbnail, from maps of string fields into list rows styled
 * by app settings. getView reuses a recycled row or inflates one through newView. newView reads
 * font, size, color, margin and image-size settings once per inflated row and keeps the views in a
 * ViewHolder tag. setCustomView then applies per-type colors and backgrounds and calls bindView,
 * which sets the title and loads the thumbnail from a CDN URL with Glide. newView must attach the
 * holder tag before setCustomView or bindView run.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class VideosArrayAdapter.
 */
public class VideosArrayAdapter extends CustomArrayAdapter {

	/**
	 * Instantiates a new videos array adapter.
	 * 
	 * @param context
	 *            the context
	 * @param res
	 *            the res
	 * @param videosDataSet
	 *            the data set
	 */
	public VideosArrayAdapter(Context context, int res,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> videosDataSet) {
		super(context, res, videosDataSet, "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A recycled convertView already carries its ViewHolder, so only a null one is inflated.
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
		View view = convertView;

		if (view == null) {
			view = newView(parent);
		}

		int type = getItemViewType(position);
		setCustomView(view, type, currentItem);

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentetix.miacore.core.CustomArrayAdapter#setCustomView(android.view.View,
	 * int, java.util.Map)
	 */
	@Override
	public void setCustomView(View v, int type, Map<String, String> currentItem) {

		// The holder was attached in newView, and type indexes title_colors, rowBackgrounds,
		// colorDrawables and disclosureIcons.
		final ViewHolder holder = (ViewHolder) v.getTag();
		// Set the text titles and etc
		holder.title.setTextColor(title_colors[type]);

		// Background logic
		int rowBgSize = rowBackgrounds.size();
		boolean isNullBg = false;
		if (rowBgSize > 0) {
			BitmapDrawable bitmap = rowBackgrounds.get(type);

			if (bitmap != null) {
				holder.rowBg.setImageDrawable(bitmap);
			} else {
				isNullBg = true;
			}
		}

		// A color background is used when no row images exist or the image for this type is null.
		// The same ColorDrawable from colorDrawables is reused by every row of that type, and its
		// alpha is set each time.
		if (rowBgSize == 0 || isNullBg) {
			ColorDrawable color = colorDrawables[type];
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}

		// Disclosure logic
		if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
		}

		bindView(v, currentItem);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentetix.miacore.core.CustomArrayAdapter#newView(android.view.ViewGroup)
	 */
	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);

		// Detail rows are always hidden for videos.
		TableLayout tbl_details = (TableLayout) v.findViewById(R.id.row_details);
		tbl_details.setVisibility(View.GONE);

		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {

			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(tvTitleTypeface);

		}

		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			holder.title
					.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		}

		holder.title.setTextColor(ColorParser.parseColor(IPConstants
				.getKeySafely("app_std_title_table_color")));

		int right_margin = 0;
		int left_margin = 0;

		// Margins from settings are padded by 20 on the right and 22 on the left when the table is
		// not full width, otherwise by 5 each. For example, a setting of 10 gives 30 and 32, or 15
		// and 15. A missing setting leaves that margin at 0.
		if (IPConstants.app_settings.containsKey("app_std_table_full_width")
				&& IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_right_margin_android")) + 20;
			}

			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_left_margin_android")) + 22;
			}

		} else {
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_right_margin_android")) + 5;
			}

			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_left_margin_android")) + 5;
			}
		}

		// The thumbnail size is the configured width and height times screen density, rounded;
		// e.g. 60 at density 1.5 gives 90 pixels. Both settings must parse as integers or
		// inflation throws.
		RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
				Math.round(Integer.parseInt(IPConstants
						.getKeySafely("app_std_table_row_image_width")) * mDensity),
				Math.round(Integer.parseInt(IPConstants
						.getKeySafely("app_std_table_row_image_height")) * mDensity));
		pictureParams.setMargins(left_margin, 5, 5, 5);
		holder.smallpic.setLayoutParams(pictureParams);

		RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon
				.getLayoutParams();
		// The right margin goes to the disclosure icon, the left one to the thumbnail.
		disclosureParams.setMargins(10, 0, right_margin, 0);
		holder.disclosureIcon.setLayoutParams(disclosureParams);

		// setCustomView and bindView read this tag back.
		v.setTag(holder);

		return v;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zentetix.miacore.core.CustomArrayAdapter#bindView(android.view.View,java.util.
	 * Map)
	 */
	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// title
		String title = currentItem.get("name");

		if (Utils.isNotEmpty(title)) {
			holder.title.setVisibility(View.VISIBLE);
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
					&& IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase(
							"YES")) {
				holder.title.setText(title.toUpperCase());
			} else {
				holder.title.setText(title);
			}
		} else {
			// An empty title hides the title view; a titled row makes it visible again.
			holder.title.setVisibility(View.INVISIBLE);
		}

		// The URL is base_cdn + userid + "/" + size + "/" + image, where size is the scaled width,
		// x, the scaled height and a trailing c, e.g. 90x90c.
		String pictureUrl = "";
		String thumbnail = currentItem.get("image");
		if (Utils.isNotEmpty(thumbnail)) {

			String image_size = String.valueOf(Math.round(Integer
					.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"))
					* mDensity))
					+ "x"
					+ String.valueOf(Math.round(Integer
							.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"))
							* mDensity)) + "c";
			pictureUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid")
					+ "/" + image_size + "/" + thumbnail;

			// A border color other than clear is painted as the thumbnail background. Otherwise,
			// and for rows without an image, it is transparent, so a recycled row loses an earlier
			// border.
			if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {
				holder.smallpic.setBackgroundColor(ColorParser
						.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			} else {
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}

		// handle image loading logic
		Drawable appIcon = ImageUtils.getAppIcon(mContext);
		
		// A row without an image passes an empty URL, and the app icon is set as the placeholder.
		// Loading into the recycled ImageView replaces the request made for the row it showed
		// before.
		Glide.with(mContext).load(pictureUrl).placeholder(appIcon).into(holder.smallpic);

	}

	/**
	 * Holds all the views for later reference.
	 */
	private static class ViewHolder {
		/** The title. */
		TextView title;
		/** The smallpic. */
		ImageView smallpic;
		/** The disclosure icon. */
		ImageView disclosureIcon;
		/** The row bg. */
		ImageView rowBg;
		/** The row container. */
		FrameLayout rowContainer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentetix.miacore.core.CustomArrayAdapter#init()
	 */
	@Override
	public void init() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zentetix.miacore.core.CustomArrayAdapter#resolveLayoutItems(java.lang.Object,
	 * android.view.View)
	 */
	@Override
	public Object resolveLayoutItems(Object view, View v) {
		return null;
	}

}

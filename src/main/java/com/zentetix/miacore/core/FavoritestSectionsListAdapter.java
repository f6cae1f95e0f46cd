/*
 * Adapts a list of string maps into favorites section rows. getView creates a row with newView
 * only when there is no recycled view, then setCustomView styles it by view type and bindView
 * fills in its content. Styling covers the title colour, the row image or colour and the
 * disclosure icon, and content covers the title, the distance decision and the icon. newView
 * stores a ViewHolder as the row's tag and sizes the picture and margins from IPConstants
 * settings. init prepares the ImageManager used for row icons and the optional date and category
 * label icons.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FavoritestSectionsListAdapter extends CustomArrayAdapter {

	/**
	 * Created in init and used in bindView to load each row's icon by its icon_key.
	 */
	private ImageManager im;
	/**
	 * When hasLabelImage is set, init adds the main calendar icon here, followed by the alternate
	 * one if it is configured. categoryIcons is filled the same way from the category keys.
	 */
	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();

	public FavoritestSectionsListAdapter(
			Context context,
			int res,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet2) {
		super(context, res, dataSet2, "");
		// init runs after the superclass constructor has finished, since it reads the inherited
		// mContext and hasLabelImage.
		init();
	}

	public FavoritestSectionsListAdapter(
			Context context,
			int res,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet2,
			boolean wantGps, boolean hasNet, GPSTracker gps) {
		super(context, res, dataSet2, wantGps, hasNet, gps, "");
		init();
	}

	@Override
	public void init() {
		im = new ImageManager(mContext);

		if (hasLabelImage) {
			dateIcons.add((BitmapDrawable) BitmapLoader
					.getImage(IPConstants.getKeySafely(
							"app_calendar_svc_ico"), mContext));
			categoryIcons
					.add((BitmapDrawable) BitmapLoader
							.getImage(IPConstants.getKeySafely(
									"app_category_svc_ico"), mContext));
			if (IPConstants.app_settings
					.containsKey("app_calendar_svc_ico_alternate")) {
				dateIcons.add((BitmapDrawable) BitmapLoader
						.getImage(IPConstants.getKeySafely(
								"app_calendar_svc_ico_alternate"), mContext));
			}
			if (IPConstants.app_settings
					.containsKey("app_category_svc_ico_alternate")) {
				categoryIcons
						.add((BitmapDrawable) BitmapLoader
								.getImage(
										IPConstants.getKeySafely(
												"app_category_svc_ico_alternate"),
										mContext));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);

		// Only a null convertView triggers newView, so its settings lookups run once per created
		// row rather than on every bind.
		if (v == null) {
			v = newView(parent);
		}

		int type = getItemViewType(position);
		setCustomView(v, type, currentItem);
		// The id is re-tagged on every call, so a recycled view always carries the current item's
		// id.
		v.setTag(R.id.uniqueid, currentItem.get("id")); // get uniqueid to
																// add favorite

		return v;
	}

	@Override
	protected void setCustomView(View v, int type,
			Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) v.getTag();

		// The title colour is overridden only when title_colors has an entry for this type.
		// Otherwise the colour set in newView stays.
		if (title_colors.length > type) {
			holder.title.setTextColor(title_colors[type]);
		}

		// check rowBackgrounds
		boolean isNullBg = false;
		// Row images are indexed by view type. A null entry falls back to the row colour below.
		if (rowBackgrounds.size() > 0) {
			BitmapDrawable bitmap = rowBackgrounds.get(type);
			if (bitmap != null) {
				holder.rowBg.setImageDrawable(bitmap);
			} else {
				isNullBg = true;
			}
		}

		// check row colors
		if (rowBackgrounds.size() == 0 || isNullBg) {
			// colorDrawables is indexed by type without a length check, so it needs an entry for
			// every view type that reaches this point.
			ColorDrawable color = colorDrawables[type];
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}

		// check disclosureIcons
		if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
		}

		bindView(v, currentItem);

	}

	@Override
	protected View newView(ViewGroup parent) {

		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.disclosureIcon = (ImageView) v
				.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);

		// Set Fonts
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_font_android")) {
			Typeface tvTitleTypeface = FontManager.getInstance(mContext)
					.getFont(IPConstants.getKeySafely(
							"app_std_title_table_font_android"));
			holder.title.setTypeface(tvTitleTypeface);
		}

		holder.title.setTextColor(ColorParser.parseColor(IPConstants
				.getKeySafely("app_std_title_table_color")));

		// When app_std_table_full_width is "NO", the configured margins get +22 on the left and
		// +20 on the right, and otherwise +5 each. For example, a left setting of 10 gives 32 or
		// 15. A missing key leaves that margin at 0, and a non-numeric value throws from
		// Integer.valueOf.
		int left_margin = 0;
		int right_margin = 0;

		if (IPConstants.app_settings
				.containsKey("app_std_table_full_width")
				&& IPConstants.getKeySafely(
						"app_std_table_full_width").equalsIgnoreCase(
						"NO")) {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android"))
				right_margin = Integer
						.valueOf(
								IPConstants.getKeySafely(
										"app_std_table_row_right_margin_android"))
						.intValue() + 20;

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android"))
				left_margin = Integer
						.valueOf(
								IPConstants.getKeySafely(
										"app_std_table_row_left_margin_android"))
						.intValue() + 22;

		} else {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android"))
				right_margin = Integer
						.valueOf(
								IPConstants.getKeySafely(
										"app_std_table_row_right_margin_android"))
						.intValue() + 5;

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android"))
				left_margin = Integer
						.valueOf(
								IPConstants.getKeySafely(
										"app_std_table_row_left_margin_android"))
						.intValue() + 5;
		}

		// The picture size is the configured value times mDensity, rounded. A width of 50 at
		// density 2.0 gives 100 pixels. Both keys must parse as integers.
		RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
				Math.round(Integer.parseInt(IPConstants
						.getKeySafely(
								"app_std_table_row_image_width")) * mDensity),
				Math.round(Integer.parseInt(IPConstants
						.getKeySafely(
								"app_std_table_row_image_height")) * mDensity));
		// The left margin goes on the picture and the right margin on the disclosure icon below.
		pictureParams.setMargins(left_margin, 5, 5, 5);
		holder.smallpic.setLayoutParams(pictureParams);

		RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon
				.getLayoutParams();
		disclosureParams.setMargins(10, 0, right_margin, 0);
		holder.disclosureIcon.setLayoutParams(disclosureParams);

		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {

		ViewHolder holder = (ViewHolder) view.getTag();

		// Retrieve title
		String title_key = currentItem.get("title_key");

		// title_key names a settings entry whose value is the title. A missing value becomes an
		// empty string.
		String title = IPConstants.getKeySafely(title_key);
		if (title == null)
			title = "";
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
				&& IPConstants
						.getKeySafely("app_std_title_table_uppercase")
						.equalsIgnoreCase("YES")) {
			holder.title.setText(title.toUpperCase());
		} else {
			holder.title.setText(title);
		}

		// A distance is shown only when it is known and not zero
		boolean showDisClosure = true;

		if (this.hasNet) {
			if (this.wantGPS) {
				// A fix with both latitude and longitude exactly 0.0 is treated as no fix.
				if (gpsTracker != null
						&& (gpsTracker.getLatitude() != 0.0 || gpsTracker
								.getLongitude() != 0.0)) {
					if (!Utils.isEmpty(currentItem.get("distance"))
							&& currentItem.containsKey("distance")
							&& !currentItem.get("distance").equals("0")
							&& !currentItem.get("distance").equals("0.0")
							&& !currentItem.get("distance").equals("0.00")) {
						showDisClosure = false;
					}
				}
			}
		}

		if (showDisClosure) {
			setPairVisibility(holder, "disclosure");
		} else {
			String distance = currentItem.get("distance");

			// Distances containing a comma are skipped. Otherwise the text must parse as a
			// BigDecimal. On a NumberFormatException, setPairVisibility is not reached.
			if (Utils.isNotEmpty(distance) && !distance.contains(",")) {

				try {
					NumberUtils.round(new BigDecimal(distance), 2, true)
							.toString();

					setPairVisibility(holder, "distance");

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		String icon_key = currentItem.get("icon_key");

		ImageUtils.getAppIcon(mContext);

		// The icon is loaded through the ImageManager created in init.
		Bitmap icon = im.getImageF(icon_key);
		holder.smallpic.setImageBitmap(icon);

	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		return null;
	}

	private void setPairVisibility(ViewHolder holder, String status) {

	}

	/**
	 * Caches the row's subviews, found once in newView and stored as the view's tag. setCustomView
	 * and bindView cast the tag back to this type.
	 */
	private static class ViewHolder {

		ImageView smallpic;
		TextView title;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
	}

}

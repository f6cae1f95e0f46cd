/*
 * Renders a list of rooms, each described by a map of strings, into reusable rows. getView creates
 * a row through newView only when no recycled view is given, then setCustomView picks the
 * background by view type and calls bindView to fill in the texts, fonts, rooms-left colour, EUR
 * price and thumbnail. The row's map is stored as the tag of both the details area and the
 * reservation button on every bind, so a click hands the current item to
 * OnReservationClickListener even after the row has been recycled. Fonts and label icons are
 * loaded once in init, and app_settings keys decide fonts, title size and uppercase.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RoomsListArrayAdapter extends CustomArrayAdapter {

	/**
	 * Built once per inflated row and kept as the row's tag, so setCustomView and bindView only
	 * work on views made by newView.
	 */
	private static class ViewHolder {

		TextView title;
		TextView person_count;
		TextView subtitle;
		TextView number_count;
		/**
		 * The layout's own text colours, saved so bindView can reset a recycled row that was
		 * turned orange or red for another item.
		 */
		ColorStateList number_count_colors;
		TextView number_label;
		TextView price;
		ImageView smallpic;
		ImageView rowBg;
		TextView night_label;

		FrameLayout rowContainer;

		Button reservation_bnt;

		RelativeLayout detWrapper;

	}

	public interface OnReservationClickListener {
		public void onReservationClick(Map<String, String> item);
	}

	/**
	 * init adds the main icon first and the alternate icon second, so each list holds one or two
	 * entries when hasLabelImage is set, and none otherwise.
	 */
	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
	private Typeface helveticaNeueItalic;
	private Typeface helveticaNeueLight;
	private Typeface helveticaNeueRegular;
	private Typeface helveticaNeueMedium;

	/**
	 * Assigned only by the constructor that takes a listener.
	 */
	private OnReservationClickListener onReservationClickListener;

	@Override
	protected View newView(ViewGroup parent) {
		// The row is inflated with the parent so it gets layout params, but it is not attached,
		// because the list attaches rows itself.
		View v = mInflater.inflate(mRowLayout, parent, false);

		ViewHolder holder = new ViewHolder();

		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.person_count = (TextView) v.findViewById(R.id.person_count);

		holder.number_count = (TextView) v.findViewById(R.id.number_count);
		holder.number_count_colors = holder.number_count.getTextColors();

		holder.number_label = (TextView) v.findViewById(R.id.number_label);
		holder.price = (TextView) v.findViewById(R.id.price);

		holder.reservation_bnt = (Button) v.findViewById(R.id.reserver_button);

		holder.night_label = (TextView) v.findViewById(R.id.night_label);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);

		holder.reservation_bnt = (Button) v.findViewById(R.id.reserver_button);
		holder.detWrapper = (RelativeLayout) v.findViewById(R.id.detWrapper);

		// The handler reads the item from the clicked view's tag rather than capturing it, because
		// the same row is rebound to many items.
		holder.detWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing if the adapter was built with the constructor that takes no
				// listener, since the field stays null.
				if (onReservationClickListener != null) {
					onReservationClickListener
							.onReservationClick((Map<String, String>) v.getTag());
				}

			}
		});

		holder.reservation_bnt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onReservationClickListener != null) {
					onReservationClickListener
							.onReservationClick((Map<String, String>) v.getTag());
				}

			}
		});

		// Each font or size key overrides the layout only when it is present in app_settings.
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_font_android")) {
			Typeface tvTitleTypeface = FontManager.getInstance(mContext)
					.getFont(
							IPConstants
									.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(tvTitleTypeface);
		}

		if (IPConstants.app_settings
				.containsKey("app_std_title_table_size")) {
			// The size setting must parse as a float: for example "16" gives 16f, which
			// setTextSize treats as scaled pixels. Unlike the subtitle font below, this call is
			// not inside a try.
			holder.title
					.setTextSize(Float.valueOf(IPConstants
							.getKeySafely("app_std_title_table_size"))
							.floatValue());
		}

		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_font_android")) {
			try {
				Typeface tvSubtitleTypeface = FontManager
						.getInstance(mContext)
						.getFont(
								IPConstants
										.getKeySafely("app_std_subtitle_table_font_android"));
				holder.subtitle.setTypeface(tvSubtitleTypeface);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int leftMargin = 0;
		int rightMargin = 0;

		if (IPConstants.app_settings
				.containsKey("app_std_table_full_width")
				&& IPConstants
						.getKeySafely("app_std_table_full_width")
						.equalsIgnoreCase("NO")) {

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {

				rightMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_right_margin_android"))
						.intValue()
						+ 20;
			}

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {

				leftMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_left_margin_android"))
						.intValue()
						+ 22;
			}

		} else {

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {

				rightMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_right_margin_android"))
						.intValue()
						+ 5;
			}

			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {
				leftMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_left_margin_android"))
						.intValue()
						+ 5;
			}
		}

		// Storing the holder as the plain tag is what lets setCustomView and bindView read it
		// back.
		v.setTag(holder);
		return v;
	}

	/**
	 * Rows built by this constructor ignore clicks, because no reservation listener is ever set.
	 */
	public RoomsListArrayAdapter(final Context context, final int res,
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, res, dataSet, "");
		// init runs after the base constructor, so inherited fields such as mContext and
		// hasLabelImage are already set.
		init();
	}

	public RoomsListArrayAdapter(
			final Context context,
			OnReservationClickListener onReservationClickListener,
			final int res,
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			final boolean wantGps, final boolean hasNet, GPSTracker gps) {
		super(context, res, dataSet, wantGps, hasNet, gps,
				"");
		this.onReservationClickListener = onReservationClickListener;
		init();
	}

	private void applySettings(ViewHolder holder) {
		holder.title.setTypeface(helveticaNeueMedium);
		holder.person_count.setTypeface(helveticaNeueMedium);
		holder.subtitle.setTypeface(helveticaNeueMedium);
		holder.number_count.setTypeface(helveticaNeueRegular);
		holder.number_label.setTypeface(helveticaNeueMedium);
		holder.price.setTypeface(helveticaNeueMedium);
		holder.reservation_bnt.setTypeface(helveticaNeueRegular);
		holder.night_label.setTypeface(helveticaNeueLight);
	}

	/**
	 * Fonts are fetched once per adapter and reused on every bind instead of being looked up per
	 * row.
	 */
	private void initFonts() {

		FontManager fontManager = FontManager.getInstance(mContext);

		helveticaNeueItalic = fontManager.getFont("HelveticaNeue-Italic.otf");

		helveticaNeueLight = fontManager
				.getFont("HelveticaNeue-LightLight.otf");

		helveticaNeueRegular = fontManager
				.getFont("HelveticaNeue-LightRegular.otf");

		helveticaNeueMedium = fontManager
				.getFont("HelveticaNeue-LightMedium.otf");

	}

	@Override
	public void init() {
		initFonts();

		if (hasLabelImage) {

			// The casts assume BitmapLoader returns a BitmapDrawable; any other drawable type
			// throws ClassCastException here.
			dateIcons.add((BitmapDrawable) BitmapLoader.getImage(
					IPConstants.getKeySafely("app_calendar_svc_ico"),
					mContext));

			categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(
					IPConstants
							.getKeySafely("app_category_svc_ico"),
					mContext));

			// An alternate icon is added only when its key exists.
			if (IPConstants.app_settings
					.containsKey("app_calendar_svc_ico_alternate")) {
				dateIcons.add((BitmapDrawable) BitmapLoader
						.getImage(
								IPConstants
										.getKeySafely("app_calendar_svc_ico_alternate"),
								mContext));
			}

			if (IPConstants.app_settings
					.containsKey("app_category_svc_ico_alternate")) {
				categoryIcons.add((BitmapDrawable) BitmapLoader
						.getImage(
								IPConstants
										.getKeySafely("app_category_svc_ico_alternate"),
								mContext));
			}

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is fetched first, so position must be a valid index into mDataSet.
		ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
		if (convertView == null) {
			convertView = newView(parent);
		}
		int type = getItemViewType(position);
		setCustomView(convertView, type, currentItem);

		// The unique id is stored under its own key so that it does not replace the ViewHolder
		// kept as the plain tag.
		convertView.setTag(R.id.uniqueid,
				currentItem.get("uniqueid"));

		return convertView;

	}

	@Override
	protected void setCustomView(View v, int type,
			Map<String, String> currentItem) {

		ViewHolder holder = (ViewHolder) v.getTag();

		// These tags are reset on every bind; they are the item the click listeners report.
		holder.reservation_bnt.setTag(currentItem);
		holder.detWrapper.setTag(currentItem);

		boolean isNullBg = false;
		// A row background bitmap at index type wins; if the list is empty or that entry is null,
		// the colour drawable for the same type is used. For example, with type 1 and backgrounds
		// [bmp, null], the row gets colorDrawables[1]. The type must be a valid index into
		// rowBackgrounds whenever that list is not empty.
		if (rowBackgrounds.size() > 0) {
			BitmapDrawable bitmap = rowBackgrounds.get(type);

			if (bitmap != null) {
				holder.rowBg.setImageDrawable(bitmap);
			} else {
				isNullBg = true;
			}

		}

		if (rowBackgrounds.size() == 0 || isNullBg) {
			ColorDrawable color = colorDrawables[type];
			// The ColorDrawable comes straight from the shared array, so setting its alpha affects
			// every row of the same type.
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}

		bindView(v, currentItem);

	}

	private void setPairVisibility(ViewHolder holder, String status) {

	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {

		return null;
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// Typefaces are applied again on every bind, so a recycled row always shows the adapter's
		// fonts.
		applySettings(holder);

		final String title = currentItem.get("title");
		final String pax_label = currentItem.get("pax_label");

		final String pax = currentItem.get("pax");

		String room_left = currentItem.get("room_left");

		final String room_left_label = currentItem
				.get("room_left_label");

		final String daysCountLabel = currentItem
				.get("days_count_label");
		String days_count = currentItem.get("days_count");

		// Drops the fractional part only when there is exactly one dot: "3.0" becomes "3", while
		// "3" and "3.0.1" stay as they are.
		if (days_count != null && days_count.split("\\.").length == 2) {

			days_count = days_count.split("\\.")[0];
		}

		// Turning "2.0" into "2" is what allows Integer.parseInt below to succeed and the orange
		// or red colour to apply.
		if (room_left != null && room_left.split("\\.").length == 2) {
			room_left = room_left.split("\\.")[0];
		}

		if (pax != null && pax.split("\\.").length == 2) {
			String pax_whole = pax.split("\\.")[0];
		}

		holder.person_count.setText(pax_label);
		holder.number_count.setText(room_left);
		holder.number_label.setText(room_left_label);

		try {

			// Only exactly 2 rooms left turns orange and exactly 1 red; other values and
			// non-numbers use the row's original colour.
			holder.number_count.setTextColor(holder.number_count_colors);
			int room_count_i = Integer.parseInt(room_left);
			if (room_count_i == 2) {
				holder.number_count.setTextColor(getContext()
						.getApplicationContext().getResources()
						.getColor(R.color.orange));
			}

			if (room_count_i == 1) {
				holder.number_count.setTextColor(getContext()
						.getApplicationContext().getResources()
						.getColor(R.color.red));
			}

		} catch (Exception e) {
		}

		holder.night_label.setText(days_count);

		String titleString = title == null ? "" : title;

		// Uppercasing happens only when the key exists and equals YES in any letter case;
		// toUpperCase uses the default locale.
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_uppercase")
				&& IPConstants
						.getKeySafely("app_std_title_table_uppercase")
						.equalsIgnoreCase("YES")) {
			holder.title.setText(titleString.toUpperCase());
		} else {
			holder.title.setText(titleString);
		}

		String subtitleString = currentItem.get("text");
		subtitleString = subtitleString == null ? ""
				: subtitleString;
		holder.subtitle.setText(subtitleString);

		String date = currentItem.get("date");

		date = date == null ? "" : date;
		date = date.trim();

		String prices = currentItem.get("prices");

		Gson parser = new Gson();
		// Gson returns null for a null prices string. The EUR value has to be a JSON string,
		// because a JSON number would come back as a Double and fail the String cast.
		HashMap priceMap = parser.fromJson(prices, HashMap.class);

		// an item without prices yields a null map
		String price = priceMap != null ? (String) priceMap.get("EUR") : null;
		// For example {"EUR":"120"} shows "120 €", while a missing or empty EUR value leaves the
		// price blank.
		holder.price.setText((price != null && price.length() > 0) ? price
				+ " \u20ac" : "");

		String night_label = currentItem.get("days_count_label");
		holder.night_label.setText(night_label);

		if (hasNet
				&& wantGPS
				&& gpsTracker != null
				&& (gpsTracker.getLatitude() != 0.00 || gpsTracker
						.getLongitude() != 0.00)
				&& !Utils.isEmpty(currentItem
						.get("distance"))
				&& currentItem.containsKey("distance")
				&& !currentItem.get(
						"distance").equals("0")
				&& !currentItem.get(
						"distance").equals(
						"0.0")
				&& !currentItem.get(
						"distance").equals(
						"0.00")) {

		}

		String imageUrl = currentItem.get("image");
		imageUrl = imageUrl == null ? "" : imageUrl;
		imageUrl = imageUrl.trim();

		// The app icon is shown as a placeholder while Glide loads the image into the recycled
		// ImageView, and Glide replaces any earlier request on that view.
		Drawable appIcon = ImageUtils.getAppIcon(mContext);

		Glide.with(getContext()).load(imageUrl)
				.placeholder(appIcon).into(holder.smallpic);
	}

}

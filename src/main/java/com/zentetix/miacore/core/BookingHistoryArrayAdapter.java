/*
 * Renders booking-history rows: the day and short month name taken from a year-month-day "date", a
 * name, an hour range, and a location joined from "location" and "area", with date colours chosen
 * by status. newView inflates a row, caches its child views in a ViewHolder stored as the view's
 * tag, and applies styling from IPConstants.app_settings. getView reuses recycled views,
 * setCustomView picks the background and disclosure icon by item view type, and bindView fills in
 * the data. Rows also carry keyed tags (status, unique id, cancel button) for other code to read,
 * and the edit flag shows or hides each row's cancel icon.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BookingHistoryArrayAdapter extends CustomArrayAdapter {
	private boolean isEditBtnClicked = false;

	public BookingHistoryArrayAdapter(Context context, int layoutResourceId, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, layoutResourceId, dataSet, "");	

	}

	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(Object ob, View view) {
		return null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Styling from newView runs only when no recycled view is given. The unique-id tag comes
		// from "uniqueid" when an In4U login exists and from "uniqid" otherwise; bindView sets the
		// same tag again.
		ConcurrentHashMap<String, String> currentItem = (ConcurrentHashMap<String, String>) mDataSet.get(position);
		View v = (convertView == null) ? newView(parent) : convertView;
		int type = getItemViewType(position);
		setCustomView(v, type, currentItem);
		ImageView ivCancel = (ImageView) v.findViewById(R.id.cancel_from_list);
		if(InforYouLoginHelper.hasInForYouLogin()) {
			v.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
		} else {
			v.setTag(R.id.uniqueid, currentItem.get("uniqid"));
		}

		// The flag is read each time a row is bound, so a change from setEditBtnClicked shows on
		// rows as they are next bound.
		if (isEditBtnClicked) {
			ivCancel.setVisibility(View.VISIBLE);
		} else {
			ivCancel.setVisibility(View.GONE);
		}
		return v;
	}

	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		// A bitmap in rowBackgrounds for this view type takes precedence. When there is none for
		// the type, or the list is empty, the colorDrawables entry for the type is used with alpha
		// applied. Every row of one type gets the same drawable object.
		ViewHolder holder = (ViewHolder)v.getTag();
		// set row BG
		if(rowBackgrounds.size() > 0) {
			BitmapDrawable bitmap;
			boolean isNullBg = false;
			if ((bitmap = rowBackgrounds.get(type)) != null) {
				holder.rowContainer.setBackgroundDrawable(bitmap);
			} else {
				isNullBg = true;
			}
			if(rowBackgrounds.size() == 0 || isNullBg) {
				ColorDrawable color = colorDrawables[type];
				color.setAlpha(alpha);
				holder.rowContainer.setBackgroundDrawable(color);
			}						
		} else {
			// use color for bg
			ColorDrawable color = colorDrawables[type];
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}
		// set disclosure icon
		if(disclosureIcons.size()>0) {
			// Icons are set only when disclosureIcons has entries; otherwise the layout's own icon
			// stays.
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
		}
		bindView(v, currentItem);		
	}

	@Override
	protected View newView(ViewGroup parent) {
		// All per-row styling lives here, so each inflated view reads the settings once and
		// recycled rows keep it.
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.cancelBtn = (ImageView) v.findViewById(R.id.cancel_from_list);
		holder.dayOfMonth = (TextView) v.findViewById(R.id.tvDayOfMonth);
		holder.month = (TextView) v.findViewById(R.id.tvMonth);
		holder.bar0 = (LinearLayout) v.findViewById(R.id.bar0);
		holder.courseName = (TextView) v.findViewById(R.id.course_title);
		holder.hourRange = (TextView) v.findViewById(R.id.time_range);
		holder.locationName = (TextView) v.findViewById(R.id.location_name);
		holder.rowContainer = (LinearLayout)v.findViewById(R.id.booking_history_layout);
		holder.disclosureIcon = (ImageView)v.findViewById(R.id.disclosure_icon);

		//start styling
		if(IPConstants.app_settings.containsKey("app_std_booking_layout_line_color") && IPConstants.getKeySafely("app_std_booking_layout_line_color") != null) {
			int bar_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_line_color"));
			holder.bar0.setBackgroundColor(bar_color);
		} else {
			holder.bar0.setBackgroundColor(Color.GRAY);
		}

		int gray_color = Color.GRAY;
		if(IPConstants.app_settings.containsKey("app_std_booking_texts_color_gray") && IPConstants.getKeySafely("app_std_booking_texts_color_gray") != null) {
			gray_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_texts_color_gray"));
		}
		holder.hourRange.setTextColor(gray_color);
		holder.locationName.setTextColor(gray_color);		
		//styling fonts
		if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")) {
			Typeface tvTypeface = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_booking_texts_font_normal"));
			holder.dayOfMonth.setTypeface(tvTypeface);
			holder.month.setTypeface(tvTypeface);		
		}			
		if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_booking_texts_font_bold"));
			holder.courseName.setTypeface(tvTitleTypeface);
			holder.hourRange.setTypeface(tvTitleTypeface);
		}
		if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_italic")) {
			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_booking_texts_font_italic"));
			holder.locationName.setTypeface(tvTitleTypeface);
		}
		// other styling rules
		if(IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			holder.courseName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));			
		}
		if(IPConstants.app_settings.containsKey("app_std_booked_user_name_text_color")) {
			holder.courseName.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booked_user_name_text_color")));
		}

		// When "app_std_table_full_width" is "NO", the configured margins get +20 on the right and
		// +22 on the left; otherwise each gets +5. For example, a right-margin setting of "10"
		// gives 30 or 15. Only right_margin reaches a view, through the disclosure icon.
		int left_margin = 0;
		int right_margin = 0;
		// wider side margins when the table is not full width
		if(IPConstants.app_settings.containsKey("app_std_table_full_width") 
				&& IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))+20;			
			}
			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))+22;			
			}

		} else {
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))+5;			
			}
			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))+5;			
			}
		}

		// These params are built and given margins but never attached to a view. A missing or
		// non-numeric width or height setting is ignored.
		try {
			new RelativeLayout.LayoutParams(
					Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity), 
					Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity)).setMargins(left_margin, 5, 5, 5);		
		} catch (NumberFormatException e) {
			// the params are unused, so the row is styled without them
		}
		//style disclosure icon's margins
		RelativeLayout.LayoutParams disclosureParams = (android.widget.RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
		// The cast assumes the icon sits in a RelativeLayout; the icon gets a fixed left margin of
		// 10.
		disclosureParams.setMargins(10, 0, right_margin, 0);
		holder.disclosureIcon.setLayoutParams(disclosureParams);
		// Storing the holder as the untagged view tag lets setCustomView and bindView find the
		// child views without lookups. The keyed tags set later don't replace it.
		v.setTag(holder);	
		return v;
	}

	@SuppressLint("ViewTag")
	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		Calendar cal;

		// For the parts year, "3", "07" the day text is "07", and month index 2 gives the third
		// month's short name in the default locale. Only NumberFormatException is caught, and the
		// day text is set before any parsing.
		String dateString = currentItem.get("date");
		try {
			String[] split = dateString.split("\\-");
					
			holder.dayOfMonth.setText(split[2]);//dayOfMonth
			cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.DATE, Integer.parseInt(split[2]));
			cal.set(Calendar.MONTH, Integer.parseInt(split[1])-1);
			cal.set(Calendar.YEAR, Integer.parseInt(split[0]));
			String month_n = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
			holder.month.setText(month_n);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		String courseName = currentItem.get("name");	
		// The name is upper-cased only when the setting is "YES" and title-cased otherwise.
		if(IPConstants.app_settings.containsKey("app_std_booked_user_name_uppercase") 
				&& IPConstants.getKeySafely("app_std_booked_user_name_uppercase").equalsIgnoreCase("YES")) {
			holder.courseName.setText(courseName.toUpperCase());
		} else {
			holder.courseName.setText(Utils.capitalizeFirstLetters(courseName));
		}
		String hour_start =  currentItem.get("hour");
		String hour_stop =  currentItem.get("hour_stop");
		holder.hourRange.setText(hour_start.concat(" - ").concat(hour_stop));
		String location = currentItem.get("location");
		String room = currentItem.get("area");
		
		String fullLocationName = "";
		// Visibility is reset first because a recycled view may have been hidden by a previous row
		// with no location. With both parts present the text is "Location - Area"; with one it is
		// that part alone; with neither the view is hidden and given empty text.
		holder.locationName.setVisibility(View.VISIBLE);
		if (Utils.isNotEmpty(location) && Utils.isNotEmpty(room)) { 
			//room and city names are available
			fullLocationName = Utils.capitalizeFirstLetters(location).concat(" - ").concat(Utils.capitalizeFirstLetters(room));
		  
		} else if (Utils.isNotEmpty(location)) {
			//room is not available
			fullLocationName = Utils.capitalizeFirstLetters(location);
			
		} else if (Utils.isNotEmpty(room)) { //room is available but city is not available 
			fullLocationName = Utils.capitalizeFirstLetters(room);
			
		} else {
			holder.locationName.setVisibility(View.GONE);	
		}
		holder.locationName.setText(fullLocationName);

		String user_status = currentItem.get("status");
		// The raw status is kept on the row under R.id.task_name for code that handles row events.
		view.setTag(R.id.task_name, user_status);
		
		String canUserInteract = currentItem.get("user_can_interact");
		// Colours apply only when "user_can_interact" equals "1". Then "booked" uses the
		// configured available colour or green, and "enqueued" uses the queue colour or yellow.
		// All other rows use the configured gray or Color.GRAY.
		if (Utils.isNotEmpty(canUserInteract) && canUserInteract.equalsIgnoreCase("1")) {
			// Booked entries
			if(user_status.equalsIgnoreCase("booked")) {
				int available_color = Color.GREEN;
				if(IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
					available_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
				}
				holder.dayOfMonth.setTextColor(available_color);
				holder.month.setTextColor(available_color);
			}
			// Enqueued entries
			if(user_status.equalsIgnoreCase("enqueued")) {
				int queue_color = Color.YELLOW;
				if(IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_queue_item_color") != null) {
					queue_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
				}
				holder.dayOfMonth.setTextColor(queue_color);
				holder.month.setTextColor(queue_color);
			}

		} else {
			// Entries the user cannot interact with
			int gray_color = Color.GRAY;
			if(IPConstants.app_settings.containsKey("app_std_booking_texts_color_gray") && IPConstants.getKeySafely("app_std_booking_texts_color_gray") != null) {
				gray_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_texts_color_gray"));
			}
			holder.dayOfMonth.setTextColor(gray_color);
			holder.month.setTextColor(gray_color);
		}
		
		if(InforYouLoginHelper.hasInForYouLogin()) {
			view.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
		} else {
			view.setTag(R.id.uniqueid, currentItem.get("uniqid"));
		}
		// The cancel button is exposed under R.id.id so code holding only the row view can reach
		// it.
		view.setTag(R.id.id, holder.cancelBtn);
	}

	public boolean isEditBtnClicked() {
		return isEditBtnClicked;
	}

	public void setEditBtnClicked(boolean isEditBtnClicked) {
		this.isEditBtnClicked = isEditBtnClicked;
	}

	/**
	 * One holder is made per inflated row in newView and read back through the view tag.
	 */
	private static class ViewHolder {
		ImageView cancelBtn;
		TextView dayOfMonth;
		TextView month;		
		LinearLayout bar0;
		TextView courseName;
		TextView hourRange;
		TextView locationName;
		LinearLayout rowContainer;
		ImageView disclosureIcon;
	}
}

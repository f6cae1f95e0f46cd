/*
 * Shows a confirmation screen for booking one scheduled course and sends the booking or queue
 * request. onCreate reads the course id, location, day and token from the launching Intent or the
 * session, then CourseDetailLoadTask fetches the course from the planner service, or from the
 * local activities-planning table when offline, into bookingMap and posts onCreateContentView to
 * the UI thread. onCreateContentView derives a system status from the counts and flags, shows the
 * booking panel only for the available or queued states, and lets handleActionButton tag the
 * button as bookitem or enqueueitem. Tapping it runs ConfirmBookingTask, whose parsed reply goes
 * into responseMap and triggers another render that reads counts and errors from responseMap
 * instead of bookingMap. After a confirmed booking, backIntent is prepared so that onBackPressed
 * reopens BookingDetailActivity for the same course.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BookNowActivityNew extends ZenteTixActivity {
	protected String week_day = "";

	/**
	 * Course fields are read only when the Intent carries a uniqueid extra; without it no load
	 * task starts and the screen is never filled. The token comes from the Intent when non-empty,
	 * otherwise from the session map, which is consulted only when it holds more than one entry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate() " + getClass().getSimpleName());		
		// bookNowView is the inflated layout that resolveLayoutElements searches for every widget,
		// so it must be set before any render runs.
		bookNowView = setContentView(R.layout.booking_confirmation_layout, R.id.body_container);		
		if (getIntent() != null) {
			if (getIntent().hasExtra("uniqueid")) {
				course_uniqueId = getIntent().getStringExtra("uniqueid");
				location_id = getIntent().getStringExtra("defaultLocation");
				selectedDay = getIntent().getStringExtra("selectedDay");
				dayPosition = getIntent().getIntExtra("dayPosition", 0);
				week_day = getIntent().getStringExtra("dayOfWeek");
				// Check if Intent contains UserData.KEY_TOKEN
				if (getIntent().hasExtra(UserData.KEY_TOKEN)
						&& Utils.isNotEmpty(getIntent().getStringExtra(
								UserData.KEY_TOKEN))) {
					tokenId = getIntent().getStringExtra(UserData.KEY_TOKEN);
				}
				// Intent does not contain UserData.KEY_TOKEN but SessionManager
				// might return a KEY_TOKEN
				else {
					HashMap<String, String> _loginMap = SessionProvider
							.sessionManager(this);
					if (_loginMap.size() > 1) {
						tokenId = _loginMap.get(UserData.KEY_TOKEN);
					}
				}

				// If uniqueid is not empty, launch the task to get course
				// detail

				if (Utils.isNotEmpty(course_uniqueId)) {
					// The dialog is hidden again by the posted render and by the task's
					// onPostExecute or onCancelled.
					showProgressDialog();
					mBookDetailTask = new CourseDetailLoadTask(course_uniqueId,
							true);
					// run receives the planner URL built by setupRequest, which doInBackground
					// reads as urls[0].
					mBookDetailTask.run(mBookDetailTask.setupRequest());
				}

			}
		}
	}

	/**
	 * Maps a 1-based month number to its full name in the app's locale, so 1 gives the first
	 * month. The value is not range-checked: 0 indexes -1 and throws
	 * ArrayIndexOutOfBoundsException, which the surrounding catch in onCreateContentView absorbs.
	 */
	public String getMonth(int month) {
		return new DateFormatSymbols(
				LocaleUtils.getInstance().getLocale(BookNowActivityNew.this))
				.getMonths()[month - 1];
	}

	/**
	 * Renders the screen from bookingMap, or from responseMap once a confirm reply has been
	 * stored; each load and confirm task posts it to the UI thread. The booking panel is visible
	 * only when the computed system status is available_system or queued_system, and every other
	 * status hides it.
	 */
	@Override
	public void onCreateContentView() {

		try {
			resolveLayoutElements(bookNowView);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block rebinds the widgets and does all of the rendering, so it runs even
			// when the first lookup throws.
			bookNowView = resolveLayoutElements(bookNowView);

			String course_name = bookingMap.get("name"); /*
														 * Name of the course
														 */
			String hour_start = bookingMap.get("hour"); /*
														 * Course start time
														 */
			String hour_stop = bookingMap.get("hour_stop"); /*
															 * Course end time
															 */
			String room_held = bookingMap.get("area"); /* Room where the course is held */
			String image = bookingMap.get("image");
			
			// The date is expected as three dash-separated tokens with the month in the middle.
			String dateString = bookingMap.get("date");
			tvUserAction.setText(getString(R.string.booking_user_action));
			tvHeaderAvailability
					.setText(getString(R.string.course_availability_text));
			String monthString = null;
			String dayString = null;
			try {
				StringTokenizer st = new StringTokenizer(dateString, "-");
				final Locale locale = LocaleUtils.getInstance().getLocale(
						BookNowActivityNew.this);
				locale.getLanguage();
				locale.getCountry();

				// A four-character first token means year first, so the day is the third token; a
				// four-character third token means the day comes first. Any other token lengths
				// leave dayString null while the month is still shown, and a count other than
				// three leaves both null.
				if (st.countTokens() == 3) {
					String p1 = st.nextToken();
					String p2 = st.nextToken();
					String p3 = st.nextToken();
					if (p1 != null && p2 != null && p3 != null) {
						monthString = p2;
						if (p1.length() == 4)
							dayString = p3;
						else if (p3.length() == 4)
							dayString = p1;
					}

				}
				if (monthString != null) {
					// The month token goes through float so that 05 or 5.0 both become 5; getMonth
					// then gives that month's name, cut to three letters and upper-cased, so a
					// name such as September becomes SEP.
					float monthFloat = Float.parseFloat(monthString);
					int monthInt = (int) monthFloat;
					monthString = getMonth(monthInt);
					if (monthString != null) {
						if (monthString.length() > 3)
							monthString = monthString.substring(0, 3);

						monthString = monthString.toUpperCase();
					}

				}

				tvDayOfMonth.setText(dayString);
				tvMonth.setText(monthString);

			} catch (Exception e) {
				e.printStackTrace();
			}
			tvHourRange.setText(hour_start.concat(" - ").concat(hour_stop));
			tvRoomHeld.setText(Utils.capitalizeFirstLetters(room_held));

			String booked_ietm = "";
			String enqueued_ietm = "";
			String available_ietm = "";
			String isBookAble = "", isClosed = "";
			String user_status = "", system_status = "";

			// responseMap starts empty and only ConfirmBookingTask fills it, so the first render
			// takes the bookingMap branch below and later renders read the server reply.
			if (responseMap != null && responseMap.size() > 0) {
				// A reply holding both code and message is an error: codes 110, 108 and 120 get
				// their own title and text, any other code shows the server's message. These keys
				// come from the error or data objects merged by parseResponseJSON, and each alert
				// leaves the screen when dismissed.
				if (responseMap.containsKey("code")
						&& responseMap.containsKey("message")) {
					if (responseMap.get("code") != null
							&& responseMap.get("message") != null) {
						if (responseMap.get("code").equals(
								"110")) {
							String display_msg = responseMap.get("message");
							onBookingAlert(
									R.string.text_title_for_error_110,
									R.string.text_message_for_error_110,
									null, "-ve");
						} else if (responseMap.get("code")
								.equals("108")) {
							String display_msg = responseMap.get("message");
							onBookingAlert(
									R.string.text_title_for_error_108,
									R.string.text_message_for_error_108,
									null, "-ve");
						} else if (responseMap.get("code")
								.equals("120")) {
							String display_msg = responseMap.get("message");
							onBookingAlert(
									R.string.text_title_for_error_120,
									R.string.text_message_for_error_120,
									null, "-ve");
						} else {
							String display_msg = responseMap.get("message");
							onBookingAlert(R.string.booking_success_title,
									R.string.error, display_msg, "-ve");
						}

					}
				} else {
					// Counts in the reply use other keys than the course detail
					// (reservation_count, queue_count, available_units), and the closed flag is
					// fixed at 0.
					booked_ietm = responseMap.get("reservation_count");
					enqueued_ietm = responseMap.get("queue_count");
					available_ietm = responseMap.get("available_units");
					isBookAble = responseMap.get("is_bookable");
					isClosed = "0";
					// user_status is derived rather than read: without a successful confirm it is
					// available; otherwise the confirm task's tag decides, enqueueitem giving
					// enqueued and anything else booked.
					user_status = !userBookedCorrectlyAlt ? "available"
							: "enqueueitem".equals(mConfirmBookingTask.task) ? "enqueued" : "booked";
					if (responseMap.get("published").equals("1")) {
					}
					// A confirmed booking finishes any open BookingDetailActivity and prepares
					// backIntent, which onBackPressed uses to reopen the detail screen for this
					// course with the same day, location and token.
					if (user_status.equalsIgnoreCase("booked")) {
						isBookingDone = true;
						if (isBookingDone) {
							if (BookingDetailActivity.getDetailActivity() != null) {
								BookingDetailActivity.getDetailActivity()
										.finish();
							}
							// getWeekdays is indexed 1 for Sunday through 7 for Saturday, so
							// selectedDay is taken as 0-based from Sunday: selectedDay 3 gives
							// index 4, Wednesday. selectedDay must be a numeric string from 0 to
							// 6, and the names use the device default locale, not the LocaleUtils
							// one.
							String[] weekDays = new DateFormatSymbols(
									Locale.getDefault()).getWeekdays();
							String weekDay = Utils
									.capitalizeFirstLetters(weekDays[Integer
											.valueOf(selectedDay) + 1]);

							backIntent = new Intent(BookNowActivityNew.this,
									BookingDetailActivity.class);
							backIntent.putExtra("uniqueid",
									course_uniqueId);
							backIntent.putExtra("full_detail", true);
							backIntent
									.putExtra("dayOfWeek", weekDay);
							backIntent.putExtra("selectedDay",
									selectedDay);
							backIntent.putExtra("dayPosition",
									dayPosition);
							backIntent.putExtra("defaultLocation",
									location_id);
							backIntent
									.putExtra(UserData.KEY_TOKEN, tokenId);
							backIntent.putExtra("actionDone", "yes");

						}

					}
				}
			} else {

				// Without a reply, counts, closed flag and user_status come straight from the
				// course detail, and isBookingDone is reset.
				booked_ietm = bookingMap.get("booked");
				enqueued_ietm = bookingMap.get("queue");
				available_ietm = bookingMap.get("available");
				isBookAble = bookingMap.get("is_bookable");
				isClosed = bookingMap.get("closed");
				user_status = bookingMap.get("user_status");
				isBookingDone = false;
			}

			// A system status is computed only when the queue and available counts are both
			// non-empty digit-only strings and is_bookable and the closed flag are non-empty;
			// negative or decimal counts fail isNumeric, leaving system_status empty and the panel
			// hidden.
			try {
				if (Utils.isNotEmpty(enqueued_ietm)
						&& Utils.isNotEmpty(available_ietm)
						&& StringUtils.isNumeric(enqueued_ietm)
						&& StringUtils.isNumeric(available_ietm)) {
					int queued_number = Integer.valueOf(enqueued_ietm);
					int available_number = Integer.valueOf(available_ietm);
					if (Utils.isNotEmpty(isBookAble)
							&& Utils.isNotEmpty(isClosed))
						if (queued_number + available_number > -1)
							system_status = getSystemStatus(isBookAble,
									isClosed, available_number, queued_number);
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			Logger.onChannel(Channel.DEBUG, "# USER STATUS: " + user_status
					+ " SYSTEM STATUS: " + system_status);

			if (StringUtils.isEmpty(system_status)) {
				bookingLayout.setVisibility(View.GONE);
			}
        // system_status cannot be null here because it starts as an empty string.
        if(system_status.equalsIgnoreCase("available_system") || system_status.equalsIgnoreCase("queued_system"))
			{
				bookingLayout.setVisibility(View.VISIBLE);

				
				if (Utils.isNotEmpty(image) )
				{
					courseImageContainer.setVisibility(View.VISIBLE);
					
					// The size string is width x height in pixels followed by c: settings of 60
					// and 60 at density 2.0 give 120x120c. A missing or non-integer setting makes
					// parseInt throw NumberFormatException and the 90x90c default is kept.
					String imgSz = "90x90c";					
					try {
						imgSz = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings
								.get("app_std_table_row_image_width"))
								* density))
								+ "x"
								+ String.valueOf(Math
								.round(Integer.parseInt(IPConstants.app_settings
										.get("app_std_table_row_image_height"))
										* density)) + "c";
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					// The image URL joins base_cdn, the app's user_id resource, the size string
					// and the image name with slashes.
					String img = IPConstants.getKeySafely("base_cdn")
							+ getResources().getString(R.string.user_id) + "/"
							+ imgSz + "/" + image;
					// Border width defaults to 5 and is replaced only when
					// app_std_circular_image_border parses as an integer.
					int boarder = 5;
					if (IPConstants.app_settings
							.containsKey("app_std_circular_image_border")
							&& IPConstants
							.getKeySafely("app_std_circular_image_border") != null) {
						try {
							boarder = Integer.parseInt(IPConstants.app_settings
									.get("app_std_circular_image_border"));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					}
					// An earlier image load is cancelled before a new one starts, so repeated
					// renders leave one loader on course_image.
					if(mLoadImageTask != null)
					{
						mLoadImageTask.cancel(true);
					}
					mLoadImageTask = new LoadImageForBooking(
							getActivity(), boarder, user_status,true);
					// The URL travels as the view's tag, set before the loader executes on that
					// view.
					course_image.setTag(img);
					mLoadImageTask.execute(course_image);
					
				}else{
					courseImageContainer.setVisibility(View.GONE);
				}
				tvCourseName.setText(null != course_name ? course_name
						.toUpperCase() : "");
				if (location_id != null && !location_id.equals("")) {

					// The location name is the first column of the first row for location_id; an
					// empty cursor leaves the previous text in place.
					Cursor cLocation = mDatabaseHelper
							.getLocationNameById(location_id);
					cLocation.moveToFirst();
					if (cLocation.getCount() > 0) {
						tvLocationHeld.setText(Utils
								.capitalizeFirstLetters(cLocation.getString(0)));
					}
					Utils.manageCursor(cLocation);
				}

				tv_booked_number.setText(booked_ietm);
				tv_queue_number.setText(enqueued_ietm);
				tv_available_number.setText(available_ietm);

				tv_queue_status.setText(getString(R.string.text_enqueued_items_number));
				tv_booked_status.setText(getString(R.string.text_booked_items_number));
				tv_available_status.setText(getString(R.string.text_available_items_number));

				// For an Italian locale (it or it_IT), a count of 0 or 1 switches that label to
				// its singular string; other locales always keep the plural labels. A non-numeric
				// count throws NumberFormatException, which also leaves the plural labels.
				try {
					int booked_number = Integer.valueOf(booked_ietm);
					int available_number = Integer.valueOf(available_ietm);
					if (booked_number > -1
							&& booked_number < 2 && (LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY) || LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN) )) {
						tv_booked_status.setText(getString(R.string.text_booked_items_number_singular));
					}
					if (available_number > -1 && available_number < 2 && (LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY) || LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN) ) ) {
						tv_available_status.setText(getString(R.string.booking_status_available_singular));
						}

				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				// Three optional font settings cover separate groups: normal for the date, counts
				// and labels, bold for course name and hours, italic for location and room. A
				// missing setting leaves that group's typeface unchanged.
				Typeface font;
				if (IPConstants.app_settings
						.containsKey("app_std_booking_texts_font_normal")) {
					String font_name = IPConstants
							.getKeySafely("app_std_booking_texts_font_normal");
					font = FontManager.getInstance(mContext).getFont(
							font_name);
					tvUserAction.setTypeface(font);
					tvDayOfMonth.setTypeface(font);
					tvMonth.setTypeface(font);
					tvHeaderAvailability.setTypeface(font);
					tv_booked_number.setTypeface(font);
					tv_queue_number.setTypeface(font);
					tv_available_number.setTypeface(font);
					tv_booked_status.setTypeface(font);
					tv_queue_status.setTypeface(font);
					tv_available_status.setTypeface(font);

				}

				if (IPConstants.app_settings
						.containsKey("app_std_booking_texts_font_bold")) {
					String font_name = IPConstants
							.getKeySafely("app_std_booking_texts_font_bold");
					font = FontManager.getInstance(mContext).getFont(
							font_name);
					tvCourseName.setTypeface(font);
					tvHourRange.setTypeface(font);

				}
				if (IPConstants.app_settings
						.containsKey("app_std_booking_texts_font_italic")) {
					String font_name = IPConstants
							.getKeySafely("app_std_booking_texts_font_italic");
					font = FontManager.getInstance(mContext).getFont(
							font_name);
					tvLocationHeld.setTypeface(font);
					tvRoomHeld.setTypeface(font);
				}

				// Each colour starts from a default (gray for date, hours and room text and for
				// booked items, yellow for queue, green for available) and is replaced only when
				// the setting exists and getKeySafely returns non-null.
				int gray_color = Color.GRAY;

				if (IPConstants.app_settings
						.containsKey("app_std_booking_texts_color_gray")
						&& IPConstants
						.getKeySafely("app_std_booking_texts_color_gray") != null) {
					gray_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_texts_color_gray"));
				}
				
				tvDayOfMonth.setTextColor(gray_color);
				tvMonth.setTextColor(gray_color);
				tvHourRange.setTextColor(gray_color);
				tvRoomHeld.setTextColor(gray_color);

				if (IPConstants.app_settings
						.containsKey("app_std_booking_layout_bg_color")
						&& IPConstants
						.getKeySafely("app_std_booking_layout_bg_color") != null) {
					int global_bg_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_layout_bg_color"));
					
					
					confirmBookingLayout.setBackgroundColor(global_bg_color);

				}
				if (IPConstants.app_settings
						.containsKey("app_std_booking_layout_booknow_bg_color")
						&& IPConstants
						.getKeySafely("app_std_booking_layout_booknow_bg_color") != null) {
					int loacl_bg_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_layout_booknow_bg_color"));

					bookingLayout.setBackgroundColor(loacl_bg_color);
				}

				if (IPConstants.app_settings
						.containsKey("app_std_booking_layout_line_color")
						&& IPConstants
								.getKeySafely("app_std_booking_layout_line_color") != null) {
					int bar_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_layout_line_color"));
					

					bar1.setBackgroundColor(bar_color);
					bar2.setBackgroundColor(bar_color);
					bar3.setBackgroundColor(bar_color);
					bar4.setBackgroundColor(bar_color);
					bar5.setBackgroundColor(bar_color);
					bar6.setBackgroundColor(bar_color);
					bar7.setBackgroundColor(bar_color);
					bar8.setBackgroundColor(bar_color);

				}

				int booked_color = Color.GRAY;
				if (IPConstants.app_settings
						.containsKey("app_std_booking_booked_item_color")
						&& IPConstants
								.getKeySafely("app_std_booking_booked_item_color") != null) {

					booked_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_booked_item_color"));

				}

				tv_booked_number.setTextColor(booked_color);
				Utils.drawRoundedView(tv_booked_status, 16f, booked_color,
						booked_color, 2);

				int queue_color = Color.YELLOW;
				if (IPConstants.app_settings
						.containsKey("app_std_booking_queue_item_color")
						&& IPConstants
								.getKeySafely("app_std_booking_queue_item_color") != null) {

					queue_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_queue_item_color"));

				}

				tv_queue_number.setTextColor(queue_color);
				Utils.drawRoundedView(tv_queue_status, 16f, queue_color,
						queue_color, 2);

				int available_color = Color.GREEN;
				if (IPConstants.app_settings
						.containsKey("app_std_booking_available_item_color")
						&& IPConstants
								.getKeySafely("app_std_booking_available_item_color") != null) {

					available_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_available_item_color"));

				}
				tv_available_number.setTextColor(available_color);
				Utils.drawRoundedView(tv_available_status, 16f,
						available_color, available_color, 2);

				// handleActionButton may hide the button, give it a label, tag and listener, or
				// show an alert, depending on the two statuses.
				if (actionButton != null && system_status != null
						&& user_status != null) {
					Logger.onChannel(Channel.DEBUG, "# ENTRO IN HANDLE");
					actionButton = handleActionButton(actionButton,
							system_status, user_status, haveNet);
				} else {
					Logger.onChannel(Channel.DEBUG, "# NON ENTRO IN HANDLE");
				}
			} else {
				bookingLayout.setVisibility(View.GONE);
			}

		}
		// These steps run after every render, whether the panel was shown or not: bars 5 and 8 are
		// forced visible, the progress dialog is hidden and the outer layout, which
		// onRefreshContentView hides, is shown.
		findViewById(R.id.bar5).setVisibility(View.VISIBLE);
		findViewById(R.id.bar8).setVisibility(View.VISIBLE);
		hideProgressDialog();
		confirmBookingLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Returns the stored auth_success preference, sent as in4u_token by both the planner request
	 * and the booking post.
	 */
	private String getIn4UToken() {
		return mAppPreference.getString("auth_success");
	}


	/**
	 * Flattens the course detail object into one string map inside a one-element list, while
	 * trainers, activities and gallerypreview go to mTrainers, mSchedules and mGalleryImages
	 * instead. Any parse failure, including non-JSON input, returns null, and CourseDetailLoadTask
	 * then leaves bookingMap empty and posts no render.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(
			String json) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();

				if (!currentKey.equalsIgnoreCase("trainers")
						&& !currentKey.equalsIgnoreCase("activities")
						&& !currentKey.equalsIgnoreCase("gallerypreview")
						&& !currentKey.equalsIgnoreCase("booking_options")) {
					// is_bookable is stored only indirectly: any value but 1 writes NO and blanks
					// the count, booking and check-in entries, while a value of 1 writes nothing
					// here.
					if (!currentKey.equalsIgnoreCase("is_bookable")) {
						dataMap.put(currentKey, jObject.optString(currentKey));

					} else if (currentKey.equalsIgnoreCase("is_bookable")) {

						if (!jObject.optString(currentKey).equals("1")) {
							dataMap.put("is_bookable", "NO");
							dataMap.put("available", "");
							dataMap.put("booked", "");
							dataMap.put("queue", "");
							dataMap.put("booking_id", "");
							dataMap.put("user_status", "");
							dataMap.put("checked_in", "");
							dataMap.put("user_can_checkin", "");
						}

					}

				} else {
					// Each booking_options entry is copied into the top-level map and sets
					// is_bookable to yes, so an empty booking_options object writes nothing. Since
					// this branch and the is_bookable branch write the same keys, whichever of the
					// two the iterator reaches last decides them.
					if (currentKey.equalsIgnoreCase("booking_options")) {
						JSONObject bookObj = jObject.getJSONObject(currentKey);
						Iterator<?> bookKeys = bookObj.keys();
						while (bookKeys.hasNext()) {
							String curBookKey = (String) bookKeys.next();
							dataMap.put(curBookKey, bookObj.optString(curBookKey));
							dataMap.put("is_bookable", "yes");
						}
					} else if (currentKey.equalsIgnoreCase("trainers")) {
						mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
						JSONArray mJSONTrainers = jObject
								.getJSONArray(currentKey);
						for (int i = 0; i < mJSONTrainers.length(); i++) {
							JSONObject innerJObject = mJSONTrainers
									.getJSONObject(i);
							Iterator<?> innerKeys = innerJObject.keys();

							ConcurrentHashMap<String, String> trainerMap = new ConcurrentHashMap<String, String>();
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys
										.next();
								trainerMap.put(currentInnerKey,
										innerJObject.optString(currentInnerKey));
								// course_uniqueid takes the uniqueid value copied into dataMap
								// before trainers was reached, and is written only for trainers
								// with at least one key.
								trainerMap.put("course_uniqueid",
										dataMap.get("uniqueid"));
							}
							mTrainers.add(trainerMap);
						}
					} else if (currentKey.equalsIgnoreCase("activities")) {
						mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
						JSONArray mJSONSchedules = jObject
								.getJSONArray(currentKey);
						for (int i = 0; i < mJSONSchedules.length(); i++) {
							JSONObject innerJObject = mJSONSchedules
									.getJSONObject(i);
							Iterator<?> innerKeys = innerJObject.keys();

							ConcurrentHashMap<String, String> scheduleMap = new ConcurrentHashMap<String, String>();
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys
										.next();
								scheduleMap.put(currentInnerKey,
										innerJObject.optString(currentInnerKey));
							}
							mSchedules.add(scheduleMap);
						}
					} else if (currentKey.equalsIgnoreCase("gallerypreview")) {
						JSONArray mJSONGalleryImages = jObject
								.getJSONArray(currentKey);
						for (int i = 0; i < mJSONGalleryImages.length(); i++) {
							String innerItem = mJSONGalleryImages.optString(i);
							// Gallery entries are appended to mGalleryImages, which this method
							// does not reset, so each parse adds to the same list.
							mGalleryImages.add(innerItem);
						}
					}
				}
			}
			mDetailData.add(dataMap);

		} catch (Exception ex) {
			ex.printStackTrace();
			mDetailData = null;
		}
		return mDetailData;

	}

	/**
	 * Merges the keys of the error object and of the data object, the latter only when it is a
	 * JSON object, into one map returned as a one-element list; a null error or data value adds
	 * nothing. Top-level code and message are not stored, but when both are non-empty an alert
	 * shows the message. Non-JSON input returns null, which ConfirmBookingTask handles with its
	 * own fallback.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(
			String json) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			String code = "";
			String message = "";
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();

				if (currentKey.equalsIgnoreCase("error")) {
					if (!jObject.isNull(currentKey)) {
						JSONObject dataObj = jObject.getJSONObject(currentKey);
						Iterator<?> errorKey = dataObj.keys();
						while (errorKey.hasNext()) {
							String curDataKey = (String) errorKey.next();
							dataMap.put(curDataKey, dataObj.optString(curDataKey));
						}
					}
				} else if (currentKey.equalsIgnoreCase("data")) {
					if (!jObject.isNull(currentKey)
							&& jObject.get(currentKey) instanceof JSONObject) {
						JSONObject dataObj = jObject.getJSONObject(currentKey);
						Iterator<?> bookKeys = dataObj.keys();
						while (bookKeys.hasNext()) {
							String curDataKey = (String) bookKeys.next();
							dataMap.put(curDataKey, dataObj.optString(curDataKey));
						}
					}
				} else if(currentKey.equalsIgnoreCase("code")){
					code = jObject.optString(currentKey);
				}
				else if(currentKey.equalsIgnoreCase("message")){
					message = jObject.optString(currentKey);
				}
			}

			if(!TextUtils.isEmpty(code)
					&& !TextUtils.isEmpty(message)){
				// The resource id 0 is never shown, because the check above ensures the message
				// string is non-empty and onBookingAlert prefers it.
				onBookingAlert(R.string.booking_success_title, 0,
						message, "-ve");
			
			}
			mDetailData.add(dataMap);

		} catch (Exception ex) {
			ex.printStackTrace();
			mDetailData = null;
		}
		return mDetailData;

	}

	/**
	 * Reloads the course from the local activities-planning table: hides the outer layout behind
	 * the progress dialog, takes the first converted row into bookingMap and posts a render. With
	 * a blank id or no rows nothing is rendered and the layout stays hidden.
	 */
	private void onRefreshContentView(String course_uniqueId) {

		showProgressDialog();
		confirmBookingLayout.setVisibility(View.GONE);

		Cursor c = null;
		mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (course_uniqueId != null
				&& course_uniqueId.trim().length() != 0) {
			c = mDatabaseHelper.getDetailByUniqueId(
					QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING,
					course_uniqueId);
			c.moveToFirst();
			if (c.getCount() > 0) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = converter(c);
				bookingMap = new ConcurrentHashMap<String, String>();
				if (bookingData != null && bookingData.size() > 0) {
					bookingMap = bookingData.get(0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCreateContentView();
						}
					});
				}

			}
		}
		// The cursor goes to Utils.manageCursor after use, also when no row matched.
		Utils.manageCursor(c);
	}

	/**
	 * Sets up the button for the pair of system and user status and returns the same button. The
	 * tag it assigns, bookitem or enqueueitem, becomes the task sent by ConfirmBookingTask and is
	 * read back in onCreateContentView to tell a booking from a queue entry.
	 */
	private CustomButton handleActionButton(CustomButton actionBtn,
			String system_status, String user_status, boolean haveInternet) {

		Logger.onChannel(Channel.DEBUG, "# RESPONSE MAP 2 : "
				+ userBookedCorrectlyAlt);
		if (actionBtn != null) {
			if (system_status != null && user_status != null) {
				// After a successful confirm, an available user is promoted to booked or enqueued
				// to match the system state; the flag is cleared whichever branch runs, so later
				// renders derive the user status from the data alone.
				if (userBookedCorrectlyAlt) {
					if (system_status.equalsIgnoreCase("available_system")
							&& user_status.equalsIgnoreCase("available")) {
						user_status = "booked";
						isBookingDone = true;
					} else if (system_status.equalsIgnoreCase("queued_system")
							&& user_status.equalsIgnoreCase("available")) {
						user_status = "enqueued";
						isBookingDone = true;
					}
					userBookedCorrectlyAlt = false;
				}

				// When the launching Intent has a justLogin extra, a booked user only sees the
				// status message and gets the same backIntent that onCreateContentView builds,
				// with no alert.
				if (user_status.equalsIgnoreCase("booked")
						&& getIntent().hasExtra("justLogin")) {
					actionBtn.setVisibility(View.GONE);
					tvUserAction.setText(getString(R.string.text_message_of_booking_status1));
					isBookingDone = true;

					if (isBookingDone) {
						if (BookingDetailActivity.getDetailActivity() != null) {
							BookingDetailActivity.getDetailActivity().finish();
						}
						String[] weekDays = new DateFormatSymbols(Locale
								.getDefault()).getWeekdays();
						String weekDay = Utils
								.capitalizeFirstLetters(weekDays[Integer
										.valueOf(selectedDay) + 1]);

						backIntent = new Intent(BookNowActivityNew.this,
								BookingDetailActivity.class);
						backIntent.putExtra("uniqueid",
								course_uniqueId);
						backIntent.putExtra("full_detail", true);
						backIntent.putExtra("dayOfWeek", weekDay);
						backIntent.putExtra("selectedDay",
								selectedDay);
						backIntent
								.putExtra("dayPosition", dayPosition);
						backIntent.putExtra("defaultLocation",
								location_id);
						backIntent.putExtra(UserData.KEY_TOKEN,
								tokenId);
						backIntent.putExtra("actionDone", "yes");
					}

				} else if (system_status.equalsIgnoreCase("available_system")
						&& user_status.equalsIgnoreCase("available")) {
					actionBtn.setText(getString(R.string.btn_confirm_booking));
					actionBtn.setTextColor(Color.WHITE);
					actionBtn.setTag("bookitem");
					actionBtn.setOnClickListener(positiveListener);
					actionBtn.setBackgroundStateColors("reserve", true, false);

				} else if (system_status.equalsIgnoreCase("queued_system")
						&& user_status.equalsIgnoreCase("available")) {
					actionBtn
							.setText(getString(R.string.btn_confirm_to_enqueue));
					actionBtn.setTextColor(Color.BLACK);
					actionBtn.setTag("enqueueitem");
					actionBtn.setOnClickListener(positiveListener);
					actionBtn.setBackgroundStateColors("enqueue", true, false);
				} else if (user_status.equalsIgnoreCase("booked")) {
					actionBtn.setVisibility(View.GONE);
					tvUserAction
							.setText(getString(R.string.text_message_of_confirmation1));

					onBookingAlert(R.string.booking_success_title,
							R.string.text_message_of_confirmation1, "", "+ve");
				} else if (user_status.equalsIgnoreCase("enqueued")) {
					actionBtn.setVisibility(View.GONE);
					tvUserAction.setText(getString(R.string.text_message_of_confirmation2));
					onBookingAlert(R.string.booking_success_title, R.string.text_message_of_confirmation2, "","+ve");
				}
				// Whichever branch ran, the button is clickable and enabled only when haveInternet
				// is true.
				actionBtn.setClickable(haveInternet);
				actionBtn.setEnabled(haveInternet);
			} else {
				actionBtn.setVisibility(View.GONE);
			}
		}

		return actionBtn;
	}

	/**
	 * Reads the button colour setting app_std_btn_color_ plus refer, so reserve reads
	 * app_std_btn_color_reserve; light gray is returned when the key is absent or getKeySafely
	 * returns null.
	 */
	protected int getActionBtnColor(String refer) {
		String key = "app_std_btn_color_" + refer;
		int color = Color.LTGRAY;
		if (IPConstants.app_settings.containsKey(key)
				&& IPConstants.getKeySafely(key) != null) {
			color = ColorParser.parseColor(IPConstants.getKeySafely(key));
		}
		return color;
	}

	/**
	 * Bookable means yes in any case or 1; anything else gives free_system. For a bookable course
	 * an empty closed flag counts as 0, closed 1 gives closed_system, zero available with a
	 * non-negative queue gives queued_system, a positive count gives available_system and the rest
	 * other_system. Example: bookable 1, closed empty, available 0, queue 3 gives queued_system;
	 * available 4 gives available_system.
	 */
	private String getSystemStatus(String isBookAble, String isClosed,
			int availability, int queue) {
		String system_status;
		if (Utils.isNotEmpty(isBookAble)
				&& (isBookAble.equalsIgnoreCase("yes")
						|| isBookAble.equals("1"))) {
			if (TextUtils.isEmpty(isClosed))
				isClosed = "0";
			if (isClosed.equals("1"))
				system_status = "closed_system";
			else if (availability == 0 && queue >= 0)
				system_status = "queued_system";
			else if (availability > 0)
				system_status = "available_system";
			else
				system_status = "other_system";
		} else {
			system_status = "free_system";
		}
		return system_status;
	}

	/**
	 * Finds every widget this screen uses inside the given view, stores it in the fields and
	 * returns the same view. A null view assigns nothing, and a failed cast stops at that widget,
	 * leaving the fields after it as they were.
	 */
	private View resolveLayoutElements(View bookNowView) {

		if (null != bookNowView) {
			try {
				confirmBookingLayout = (LinearLayout) bookNowView
						.findViewById(R.id.body_container);
				bookingLayout = (LinearLayout) bookNowView
						.findViewById(R.id.layout_book_now);
				courseImageContainer = (RelativeLayout) bookNowView
						.findViewById(R.id.course_image_container);
				course_image = (CircularImageView) bookNowView
						.findViewById(R.id.course_image);
				tvUserAction = (TextView) bookNowView
						.findViewById(R.id.title_book_now);
				tvCourseName = (TextView) bookNowView
						.findViewById(R.id.course_title);
				tvLocationHeld = (TextView) bookNowView
						.findViewById(R.id.course_subtitle);
				tvDayOfMonth = (TextView) bookNowView
						.findViewById(R.id.tvDayOfMonth);
				tvMonth = (TextView) bookNowView.findViewById(R.id.tvMonth);

				tvHourRange = (TextView) bookNowView
						.findViewById(R.id.tvHourRange);
				tvRoomHeld = (TextView) bookNowView
						.findViewById(R.id.tvRoomHeld);

				tvHeaderAvailability = (TextView) bookNowView
						.findViewById(R.id.tvHeaderAvailability);
				tv_booked_number = (TextView) bookNowView
						.findViewById(R.id.booked_number);
				tv_booked_status = (TextView) bookNowView
						.findViewById(R.id.booked_status);
				tv_queue_number = (TextView) bookNowView
						.findViewById(R.id.queue_number);
				tv_queue_status = (TextView) bookNowView
						.findViewById(R.id.queue_status);
				tv_available_number = (TextView) bookNowView
						.findViewById(R.id.available_number);
				tv_available_status = (TextView) bookNowView
						.findViewById(R.id.available_status);
				
				
				
				bar1 = (View)bookNowView
						.findViewById(R.id.bar1);
				bar2 = (View)bookNowView
						.findViewById(R.id.bar2);
				bar3 = (View)bookNowView
						.findViewById(R.id.bar3);
				bar4 = (View)bookNowView
						.findViewById(R.id.bar4);
				bar5 = (View)bookNowView
						.findViewById(R.id.bar5);
				bar6 = (View)bookNowView
						.findViewById(R.id.bar6);
				bar7 = (View)bookNowView
						.findViewById(R.id.bar7);
				bar8 = (View)bookNowView
						.findViewById(R.id.bar8);
				
				actionButton = (CustomButton) bookNowView
						.findViewById(R.id.booking_action_btn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bookNowView;
	}

	/**
	 * Shows a dialog with the title resource and alertMessageString, or the alertMessage resource
	 * when that string is empty; +ve gives the success icon, -ve the alert icon, anything else
	 * none. Its only button cancels the dialog and runs onBackPressed, so each alert shown here
	 * leaves the screen. A Resources.NotFoundException is caught and no dialog appears.
	 */
	private void onBookingAlert(int alertTitle, int alertMessage,
			String alertMessageString, String ve) {
		try {

			AlertDialog.Builder customdialog = new AlertDialog.Builder(this);

			customdialog.setTitle(alertTitle);

			if (Utils.isEmpty(alertMessageString)) {
				customdialog.setMessage(alertMessage);
			} else {
				customdialog.setMessage(alertMessageString);
			}

			if (ve.equalsIgnoreCase("+ve"))
				customdialog.setIcon(R.drawable.icon_success);
			else if (ve.equalsIgnoreCase("-ve"))
				customdialog.setIcon(R.drawable.icon_alert);

			customdialog.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							BookNowActivityNew.this.onBackPressed();
						}
					});
			customdialog.show();

		} catch (Resources.NotFoundException nsf) {
			nsf.printStackTrace();
		}

	}

	/**
	 * Runs the default back handling first. When a booking finished and backIntent was built, it
	 * then starts BookingDetailActivity through NavigationFactory with isChild true; otherwise the
	 * default handling is called a second time.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (isBookingDone) {
			if (backIntent != null) {
				Logger.onChannel(Channel.DEBUG, "# CALLING BACK INTENT");
				backIntent.putExtra("isChild", true);
				NavigationFactory.getInstance()
						.startActivityAfterPermissionRequests(this, backIntent);
			} else {
				Logger.onChannel(Channel.DEBUG,
						"# CALLING SUPER ON BACK PRESSED");
				super.onBackPressed();
			}

		} else {
			Logger.onChannel(Channel.DEBUG, "# CALLING SUPER ON BACK PRESSED");
			super.onBackPressed();
		}
	}

	/**
	 * Loads the course detail from the planner service when online, otherwise from the local
	 * activities-planning table, stores it in bookingMap and posts onCreateContentView to the UI
	 * thread.
	 */
	private class CourseDetailLoadTask extends AsyncTask {

		private String courseUniqueId = "";

		CourseDetailLoadTask(String uniqueID, boolean showDialog) {
			super(getActivity(), false);
			this.courseUniqueId = uniqueID;
		}

		@Override
		public String setupRequest() {
			// Builds the getplanner URL for location_id, selectedDay and course_uniqueId in one of
			// three forms: with in4u_token and URL-encoded usr and pwd when the in4u login has a
			// username, password and token; with anonymous=1 when any of those is empty; or with
			// the session tokenId when there is no in4u login. Only the username and password are
			// encoded, and customerid is added only in the in4u forms.
			String baseUrl;
			String url;
			if (hasInForYouLogin()) {
				String username = mAppPreference
						.getString("inforu_username");
				String password = mAppPreference
						.getString("inforu_passwrod");
				String inforYouToken = getIn4UToken();
				String customerid = mAppPreference.getString("customerid");
				if (StringUtils.isNotEmpty(username)
						&& StringUtils.isNotEmpty(password)
						&& StringUtils.isNotEmpty(inforYouToken)) {
					baseUrl = "getplanner";
					url = getBaseUrl(baseUrl) + "&location_id=" + location_id
							+ "&week_day=" + selectedDay + "&uniqid="
							+ course_uniqueId + "&in4u_token="
							+ inforYouToken + "&usr=" + Uri.encode(username)
							+ "&pwd=" + Uri.encode(password) + "&app_version=2";
				} else {
					baseUrl = "getplanner";
					url = getBaseUrl(baseUrl) + "&location_id=" + location_id
							+ "&week_day=" + selectedDay + "&uniqid="
							+ course_uniqueId + "&app_version=2"
							+ "&anonymous=1";
				}
				// An ampersand is added unless the URL already ends with a question mark, so
				// customerid joins the query in either case.
				if (customerid != null) {
					if (!url.endsWith("?"))
						url += "&";
					url += "customerid=" + customerid;
				}
			} else {
				baseUrl = "getplanner";
				url = getBaseUrl(baseUrl) + "&location_id=" + location_id
						+ "&week_day=" + selectedDay + "&uniqid="
						+ course_uniqueId + "&token=" + tokenId
						+ "&app_version=2";
			}
			return url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... urls) {

			Logger.onChannel(Channel.DEBUG,
					"# COURSE DETAIL LOAD TASK DO IN BACKGROUND");
			// Credentials and tokens in the query are masked before logging
			Logger.onChannel(Channel.DEBUG, "# URL : "
					+ urls[0].replaceAll("(pwd|in4u_token|token)=[^&]*", "$1=***"));
			// Online, the reply goes through parseDetailJSON; a null or empty result leaves
			// bookingMap as a fresh empty map and posts no render. The render is posted to the UI
			// thread because it changes views.
			if (haveNetConnection()) {
				String result = queryRESTurl(getActivity(), urls[0], offlineBody,
						loadingDialog);

				Logger.onChannel(Channel.DEBUG, "# RESULT : " + result);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = parseDetailJSON(result);
				bookingMap = new ConcurrentHashMap<String, String>();
				if (bookingData != null && bookingData.size() > 0) {
					bookingMap = bookingData.get(0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCreateContentView();
						}
					});
				}
			}

			else {
				// Offline, the same detail comes from the local table by courseUniqueId through
				// converter, after mTrainers is reset.
				Cursor c = null;
				mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				if (StringUtils.isNotEmpty(courseUniqueId)) {
					c = mDatabaseHelper
							.getDetailByUniqueId(
									QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING,
									courseUniqueId);
					c.moveToFirst();

					if (c.getCount() > 0) {
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = converter(c);
						bookingMap = new ConcurrentHashMap<String, String>();
						if (bookingData != null && bookingData.size() > 0) {
							bookingMap = bookingData.get(0);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onCreateContentView();
								}
							});
						}

					}
				}
				Utils.manageCursor(c);
			}

			return null;
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

		}

		/**
		 * The progress dialog is hidden when the task ends or is cancelled, in addition to the
		 * hide at the end of the posted render.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgressDialog();
		}

	}

	/**
	 * Posts the booking request for the course with task set from the tapped button's tag, stores
	 * the server reply in responseMap and posts another render. onCreateContentView reads task to
	 * choose between enqueued and booked.
	 */
	private class ConfirmBookingTask extends AsyncTask {

		private String task;
		private String courseUniqueId = "";

		ConfirmBookingTask(String uniqueID, String task, boolean showDialog) {
			super(getActivity(), showDialog,
					R.string.data_sending_text);
			this.courseUniqueId = uniqueID;
			this.task = task;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... urls) {

			Logger.onChannel(Channel.DEBUG,
					"# CONFIRM BOOKING TASK DO IN BACKGROUND");
			Logger.onChannel(Channel.DEBUG, "# URL : " + urls[0]);
			// Parameters are userid from the user_id resource, task, booking_id set to the
			// activity's course_uniqueId, in4u_token or the session token depending on the login,
			// and customerid when the preference yields a value.
			HashMap<String, String> dataMap = new HashMap<String, String>(4);
			// Pass the task and, as booking_id, the unique id of the class

			String customerid = null;

			dataMap.put("userid", getResources().getString(R.string.user_id));
			dataMap.put("task", task);
			dataMap.put("booking_id", course_uniqueId);
			if (hasInForYouLogin()) {
				dataMap.put("in4u_token", getIn4UToken());
			} else {
				dataMap.put("token", tokenId);
			}
			try {
				customerid = mAppPreference.getString("customerid");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (customerid != null) {
				dataMap.put("customerid", customerid);
			}

			// Each parameter is logged, with the value of any key containing token replaced by
			// ***.
			for (Map.Entry<String, String> dataEntry : dataMap.entrySet()) {
				// Token values are not written to the log
				String loggedValue = dataEntry.getKey().contains("token") ? "***"
						: dataEntry.getValue();
				Logger.onChannel(
						Channel.DEBUG,
						"# BOOK NOW ACTIVITY CONFIRM CALL PARAM {"
								+ dataEntry.getKey() + ", "
								+ loggedValue + "}");
			}

			if (haveNetConnection()) {
				// Call the service
				String result = queryRESTurlPost(getActivity(),
						urls[0], dataMap, offlineBody, loadingDialog);
				JSONObject jObject = null;
				// A top-level status of success in any case sets userBookedCorrectlyAlt, which the
				// next render reads to derive the user status; an unparsable reply leaves the flag
				// unchanged.
				try {
					jObject = new JSONObject(result);
					if (jObject.has("status")
							&& jObject.optString("status") != null
							&& jObject.optString("status").equalsIgnoreCase("success")){
						userBookedCorrectlyAlt = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.onChannel(Channel.DEBUG, "# RESULT : " + result);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = parseResponseJSON(result);
				// When parseResponseJSON returns null, the whole reply is converted through
				// JSONUtils into a string map using each value's toString; a failure there leaves
				// bookingData null or empty and responseMap unchanged.
				if (bookingData == null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						HashMap<String, Object> hashMap = JSONUtils
								.JSONObjectToHashMap(jsonObject);

						bookingData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

						ConcurrentHashMap<String, String> first = new ConcurrentHashMap<String, String>();

						for (Map.Entry entry : hashMap.entrySet()) {

							first.put(
									(String) entry.getKey(),
									(entry.getValue() != null) ? entry
											.getValue().toString() : null);

						}
						bookingData.add(first);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Only a non-empty result replaces responseMap and posts the render that switches
				// the screen to the reply's data.
				if (bookingData != null && bookingData.size() > 0) {
					responseMap = bookingData.get(0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCreateContentView();
						}
					});
				}

			}
			// This logging and the reset below run whether or not a request was sent, so the
			// button can be tapped again once the task body ends.
			Logger.onChannel(Channel.DEBUG, "# RESPONSE MAP 1 : "
					+ responseMap.toString());
			onPrePostExecute(null);
			return null;
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> unusedresult) {
			// Releases the tap guard that positiveListener sets.
			isButtonClicked = false;
		}

		@Override
		public String setupRequest() {
			// Booking posts go to bookingprovider.php under the base URL from getBaseUrl.
			return getBaseUrl("bookingprovider.php?");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgressDialog();
		}

	}

	/**
	 * Requests cancellation of the load, confirm and image tasks before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (mBookDetailTask != null)
			mBookDetailTask.cancel(true);
		if (mConfirmBookingTask != null)
			mConfirmBookingTask.cancel(true);

		if (mLoadImageTask != null)
			mLoadImageTask.cancel(true);

		super.onDestroy();
	}

	/**
	 * The Flurry session ends on stop and is registered again on start through
	 * Utils.registerFlurryAgent.
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/**
	 * Task handles, kept so that onDestroy, positiveListener and each render can cancel a task
	 * still running.
	 */
	private CourseDetailLoadTask mBookDetailTask;
	private ConfirmBookingTask mConfirmBookingTask;
	private LoadImageForBooking mLoadImageTask;
	private View bookNowView, bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8;
	private CircularImageView course_image;
	private RelativeLayout courseImageContainer;
	private CustomButton actionButton;
	private LinearLayout confirmBookingLayout, bookingLayout;
	private TextView tvCourseName, tvLocationHeld, tvDayOfMonth, tvHourRange,
			tvRoomHeld, tvUserAction, tvMonth, tv_booked_number,
			tv_booked_status, tv_queue_number, tv_queue_status,
			tv_available_number, tv_available_status, tvHeaderAvailability;
	/**
	 * Built only after a confirmed booking; onBackPressed starts it when isBookingDone is set.
	 */
	private Intent backIntent;
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers, mSchedules;

	private int dayPosition;
	/**
	 * Launch values from the Intent, reused in both request URLs and in backIntent; selectedDay
	 * must be a numeric day index for the weekday lookup.
	 */
	private String selectedDay = "", location_id = "",
			course_uniqueId = "", tokenId;
	/**
	 * bookingMap holds the course detail from the load task; responseMap holds the confirm reply
	 * and starts empty so the first render uses bookingMap.
	 */
	private ConcurrentHashMap<String, String> bookingMap, responseMap = new ConcurrentHashMap<String, String>();

	/**
	 * isButtonClicked blocks a second confirm while one is pending; isBookingDone lets
	 * onBackPressed use backIntent; userBookedCorrectlyAlt is set from the background task on a
	 * success status and cleared in handleActionButton.
	 */
	private boolean isButtonClicked = false, isBookingDone = false,
			userBookedCorrectlyAlt = false;

	/**
	 * Handles the confirm and enqueue buttons. The first tap sets isButtonClicked, which only
	 * ConfirmBookingTask clears. Online, any detail load is cancelled and a ConfirmBookingTask
	 * runs with the button's tag as task; offline, haveNet is set false and a toast is shown.
	 */
	private View.OnClickListener positiveListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (!isButtonClicked) {
				isButtonClicked = true;

				if (haveNetConnection()) {
					haveNet = true;

					try {
						if(mBookDetailTask != null)
							mBookDetailTask.cancel(true);
						mConfirmBookingTask = new ConfirmBookingTask(
							course_uniqueId, (String) view.getTag(),
							true);
					mConfirmBookingTask
							.run(mConfirmBookingTask.setupRequest());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					haveNet = false;
					showOfflineToast3();
				}
			}
		}
	};
}

/*
 * Shows the detail screen for one course, loading its record from the REST endpoint when online or
 * from the local courses table when offline. onCreate starts CourseDetailRestAsyncTask. Its
 * doInBackground fills detailMap, and on the online path also mTrainers, mSchedules and the
 * gallery list through parseDetailJSON, then posts onCreateContentView to the UI thread.
 * onCreateContentView styles each section from IPConstants settings and wires the click handlers
 * for staff names, booking, calendar, favorites and gallery thumbnails. The scroll view stays
 * hidden behind a progress dialog from onCreate until onCreateContentView finishes.
 */
package com.zentetix.miacore.core;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CourseDetailActivity extends ZenteTixActivity {
	
	
	/**
	 * Course id from the "uniqueid" extra. It selects the record in both request URLs, in the
	 * offline table lookup and in the booking screen intent. When it is blank no load is started,
	 * so onCreateContentView never runs.
	 */
	private String course_uniqueId = "";
	/**
	 * Day label from the "dayOfWeek" extra, shown as the course date text and passed unchanged to
	 * BookNowActivityNew.
	 */
	private String dayOfWeek = "";
	private CourseDetailRestAsyncTask mCourseDetailTask;
	private DownloadImagesTask downloadImageTask;
	/**
	 * Trainer and schedule rows, each a flat map of string fields. parseDetailJSON replaces them
	 * when the response carries "trainers" or "activities"; until then they are null, and the
	 * offline path sets an empty trainer list.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mSchedules, mTrainers;
	/**
	 * Location id from the "defaultLocation" extra, sent as the location_id parameter of
	 * setupRequest. A null value here, together with the "fromGropView" extra, selects
	 * setupRequest2 instead.
	 */
	private String default_location = "";

	/**
	 * Inflates the layout and reads the extras. Only when a non-blank course id is present does it
	 * hide the scroll view, show the progress dialog and run the load task.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.course_detail_view_layout2, R.id.course_main_scroll_container);
		setScrollView();
		if (getIntent().hasExtra("uniqueid")) {
			course_uniqueId = getIntent().getStringExtra("uniqueid");
			default_location = getIntent().getStringExtra("defaultLocation");
			dayOfWeek = getIntent().getStringExtra("dayOfWeek");
			if ((course_uniqueId != null) && (course_uniqueId.trim().length() != 0)) {
				// The two branches differ only in the URL. setupRequest2 sends just the course id,
				// while setupRequest also sends location_id and app_version.
				if ((default_location == null) && getIntent().hasExtra("fromGropView")) {
					showProgressDialog();
					mScrollView.setVisibility(View.GONE);
					mCourseDetailTask = new CourseDetailRestAsyncTask(course_uniqueId, true);
					mCourseDetailTask.run(mCourseDetailTask.setupRequest2());
				} else {
					showProgressDialog();
					mScrollView.setVisibility(View.GONE);
					mCourseDetailTask = new CourseDetailRestAsyncTask(course_uniqueId, true);
					mCourseDetailTask.run(mCourseDetailTask.setupRequest());				
				}
			}
		}
		// Applied whether or not a load was started, using the app_std_detail_scrollview_bg_color
		// setting.
		if (findViewById(R.id.course_main_scroll_container) != null) {
			findViewById(R.id.course_main_scroll_container).setBackgroundColor(
					com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}

	/**
	 * Builds each section from detailMap and the lists filled by parseDetailJSON, on the UI
	 * thread, posted by the load task once detailMap is set. Sections hide themselves when their
	 * data is absent. A NumberFormatException or Resources.NotFoundException raised by settings or
	 * resources switches to the "nodata" state. After either handler, or after normal completion,
	 * the progress dialog is hidden and the scroll view shown.
	 */
	@Override
	public void onCreateContentView() {
		String navTitle = detailMap.get("name");
		int navTitleColor = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		// The course name goes into the navigation bar only when the app_navbar_uses_logo setting
		// is absent or equals NO in any letter case.
		if ((!(IPConstants.app_settings.containsKey("app_navbar_uses_logo")))
				|| (IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0))
			ableNavText(navTitle, navTitleColor);
		try {
			// set background image
			if (IPConstants.app_settings
					.containsKey("app_custom_booking_activities_bg"))
				bgContainer.loadImage(
						IPConstants
								.getKeySafely("app_custom_booking_activities_bg"),
						true, null);
			int backgroundHeaderColor;
			int booking_header_text_color;
			int pageColor;
			int boxBgColor;
			int alpha;

			GradientDrawable lvBg;
			// Border styling shared by the box drawables built below. The boxes use corner radius
			// 0 for the scroll view background and 10 for the rounded sections.
			int borderColor = 0xFF888888;
			int borderAlpha = 0xff;
			int borderWidth = 2;
			Integer.parseInt(IPConstants
					.getKeySafely("app_std_border_radius"));
			int cornerRadius = 10;

			// Each color setting may be the word "clear" in any case. That maps to 0x000000, whose
			// alpha byte is zero, so the element is drawn fully transparent instead of the word
			// being parsed as a color.
			if (IPConstants.getKeySafely("app_std_booking_header_bg_color")
					.equalsIgnoreCase("clear")) {
				backgroundHeaderColor = 0x000000;
			} else {
				backgroundHeaderColor = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_header_bg_color"));
			}

			if (IPConstants.getKeySafely(
					"app_std_booking_section_header_text_color")
					.equalsIgnoreCase("clear")) {
				booking_header_text_color = 0x000000;
			} else {
				booking_header_text_color = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants
						.getKeySafely("app_std_booking_section_header_text_color"));
			}
			if (IPConstants.getKeySafely("app_std_title_color")
					.equalsIgnoreCase("clear")) {
				pageColor = 0x000000;
			} else {
				pageColor = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.app_settings
						.get("app_std_title_color"));
			}
			int textColor;
			if (IPConstants.getKeySafely("app_std_text_color")
					.equalsIgnoreCase("clear")) {
				textColor = 0x000000; 
			} else {
				textColor = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants
						.getKeySafely("app_std_text_color"));
			}
			if (IPConstants.getKeySafely("app_std_box_bg_color")
					.equalsIgnoreCase("clear")) {
				boxBgColor = 0x000000;
			} else {
				boxBgColor = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.app_settings
						.get("app_std_box_bg_color"));
			}
			// The alpha setting is a fraction scaled to 0..255 and rounded; for example 0.8 gives
			// round(204.0) = 204. A value that is not a number throws NumberFormatException, which
			// reaches the handler at the end and shows the nodata state.
			alpha = Math.round(Float.parseFloat(IPConstants
					.getKeySafely("app_std_box_bg_alpha")) * 255);
			// Radius 0 gives a square-cornered box for the scroll view background, with the fixed
			// border color, alpha and width declared above.
			lvBg = CustomGradientDrawable.getShapedDrawable(0, boxBgColor, borderColor, alpha, borderAlpha,
					borderWidth, null);

			ScrollView bookingScrollView = (ScrollView) detailView
					.findViewById(R.id.course_main_scroll_container);
			bookingScrollView.setBackgroundDrawable(lvBg);

			// set SYNC BAR
			if (!haveNet) {
				// Shown only offline, where detailMap comes from the local table. It reports the
				// stored insertdate of that copy.
				LinearLayout syncLayout = (LinearLayout) detailView
						.findViewById(R.id.sync);
				syncLayout.setVisibility(View.VISIBLE);

				syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(
						syncLayout, getActivity());
				TextView tvSync = (TextView) syncLayout
						.findViewById(R.id.tvSync);
				TextView tvSyncDate = (TextView) syncLayout
						.findViewById(R.id.tvSyncTime);

				tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync,
						getActivity());

				tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(
						tvSyncDate, getActivity());

				String mInsertDate = this.detailMap.get("insertdate");
				// An empty insertdate is treated as an incomplete sync: the time text is hidden
				// and a warning icon is shown in its place.
				if (Utils.isEmpty(mInsertDate)) {
					tvSync.setText(getString(R.string.last_synced_uncompleted));
					tvSyncDate.setVisibility(View.GONE);
					AwesomeTextView tvIcon = (AwesomeTextView) syncLayout
							.findViewById(R.id.tvAlertIcon);
					tvIcon.setVisibility(View.VISIBLE);
					tvIcon.setIconByKey("icon_warning_sign");
				} else {
					tvSync.setText(getString(R.string.last_synced_completed));
					tvSyncDate.setText(mInsertDate);
				}
			}

			TextView titleTv = (TextView) detailView.findViewById(R.id.title);
			titleTv.setBackgroundColor(backgroundHeaderColor);

			int bg_header_color = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_bg_color"));

			titleTv.setBackgroundColor(bg_header_color);
			titleTv.setTextColor(booking_header_text_color);

			titleTv.setText(detailMap.get("name"));

			MIAWebView mText = (MIAWebView) detailView
					.findViewById(R.id.text);
			String html;
			if (detailMap.get("text") == null) {
				html = "";
			} else {
				html = detailMap.get("text");
			}
			// Added only when a font name is configured. It points the web view at a .ttf file in
			// the app's fonts directory and sets the body size in px. For example, name Body and
			// size 14 give font-family MyFont from <fontsDir>/Body.ttf at 14.0px, since
			// Float.valueOf prints a decimal point.
			String htmlFont = "";
			if (IPConstants.app_settings
					.containsKey("app_std_text_box_font_android")) {
				htmlFont = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:"
						+ PathManager.getInstance(mContext).getFontsDir()
						+ "/"
						+ IPConstants
								.getKeySafely("app_std_text_box_font_android")
						+ ".ttf')}body {font-family: MyFont;font-size:"
						+ Float.valueOf(IPConstants
								.getKeySafely("app_std_text_box_size"))
						+ "px;}</style>";
			}

			// The FontAwesome face is always declared, loaded from the bundled asset, whether or
			// not a custom font was set.
			htmlFont += "<style type=\"text/css\">@font-face {"
					+ "font-family: FontAwesome;"
					+ "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}"
					+ "</style>";		
			// The style blocks are prepended to the course text, with a null text becoming an
			// empty body. The result is loaded as UTF-8 HTML with no base URL.
			mText.loadDataWithBaseURL(null, htmlFont + html, "text/html",
					"UTF-8", null);

			LinearLayout courseDetail = (LinearLayout) detailView
					.findViewById(R.id.course_detail);
			LinearLayout buttonBookNow = (LinearLayout) detailView
					.findViewById(R.id.button_book_now);

			// Only callers that pass full_detail=true get the details box, staff names and booking
			// button. Otherwise both the details box and the booking button are hidden.
			if (getIntent().getBooleanExtra("full_detail", false)) {
				// Course details section
				GradientDrawable cdBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, boxBgColor, borderColor,
						alpha, borderAlpha, borderWidth, null);
				courseDetail.setBackgroundDrawable(cdBg);

				TableRow courseDetailHeader = (TableRow) detailView
						.findViewById(R.id.course_detail_title_tablerow_layout);
				GradientDrawable chBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, backgroundHeaderColor, 0x00,
						borderWidth, "round_top");
				courseDetailHeader.setBackgroundDrawable(chBg);

				// Course details headline
				ImageView cdHeaderIcon = (ImageView) detailView
						.findViewById(R.id.course_detail_header_icon);
				AwesomeTextView cdHeaderTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.course_detail_header_tvicon);
				// hasBookingLabelImage picks between a configured bitmap icon and a font icon.
				// Each row below repeats this switch and hides whichever of the pair is not used.
				if (hasBookingLabelImage) {
					cdHeaderIcon.setVisibility(View.VISIBLE);
					cdHeaderTvIcon.setVisibility(View.GONE);
					cdHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"), getActivity()));
				} else {
					cdHeaderIcon.setVisibility(View.GONE);
					cdHeaderTvIcon.setVisibility(View.VISIBLE);
					cdHeaderTvIcon.setIconByKey("icon_headline");
					cdHeaderTvIcon.setIconColorByKey("app_booking_headline_label_color");
					cdHeaderTvIcon.setIconSize(22);
				}
				TextView cdHeaderTv = (TextView) detailView
						.findViewById(R.id.course_detail_header_text);
				cdHeaderTv.setTextColor(booking_header_text_color);
				
				// Course details date
				ImageView cdDataIcon = (ImageView) detailView
						.findViewById(R.id.course_detail_data_icon);
				AwesomeTextView cdDataTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.course_detail_data_tvicon);
				if (hasBookingLabelImage) {
					cdDataIcon.setVisibility(View.VISIBLE);
					cdDataTvIcon.setVisibility(View.GONE);
					cdDataIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_date_ico"), getActivity()));
				} else {
					cdDataIcon.setVisibility(View.GONE);
					cdDataTvIcon.setVisibility(View.VISIBLE);
					cdDataTvIcon.setIconByKey("icon_date_calendar");
					cdDataTvIcon.setIconColorByKey("app_booking_headline_label_color");
					cdDataTvIcon.setIconSize(22);
				}
				TextView cdDataTv = (TextView) detailView
						.findViewById(R.id.course_detail_data_text);
				cdDataTv.setTextColor(textColor);
				// The date row shows the dayOfWeek extra as passed, not a value taken from
				// detailMap.
				cdDataTv.setText(dayOfWeek);
				
				// Course hour
				ImageView cdHourIcon = (ImageView) detailView
						.findViewById(R.id.course_detail_hour_icon);
				AwesomeTextView cdHourTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.course_detail_data_tvicon);
				if (hasBookingLabelImage) {
					cdHourIcon.setVisibility(View.VISIBLE);
					cdHourTvIcon.setVisibility(View.GONE);
					cdHourIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"), getActivity()));
				} else {
					cdHourIcon.setVisibility(View.GONE);
					cdHourTvIcon.setVisibility(View.VISIBLE);
					cdHourTvIcon.setIconByKey("icon_date_calendar");
					cdHourTvIcon.setIconColorByKey("app_booking_headline_label_color");
					cdHourTvIcon.setIconSize(22);
				}
				TextView cdHourTv = (TextView) detailView
						.findViewById(R.id.course_detail_hour_text);
				cdHourTv.setTextColor(textColor);
				// Start and stop hours are joined with a dash. A missing field prints as null
				// through string concatenation, e.g. "09:00-null".
				cdHourTv.setText(detailMap.get("hour") + "-"
						+ detailMap.get("hour_stop"));

				// Course Area
				ImageView cdAreaIcon = (ImageView) detailView
						.findViewById(R.id.course_detail_area_icon);
				AwesomeTextView cdAreaTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.course_detail_area_tvicon);
				TextView cdAreaTv = (TextView) detailView
						.findViewById(R.id.course_detail_area_text);
				if (getIntent().getBooleanExtra("full_detail", true)) {
					// An empty or missing area hides the bitmap icon, the font icon and the text
					// of the area row together.
					String area = detailMap.get("area");
					if (Utils.isEmpty(area)) {
						cdAreaIcon.setVisibility(View.GONE);
						cdAreaTv.setVisibility(View.GONE);
						cdAreaTvIcon.setVisibility(View.GONE);
					} else {
						if (hasBookingLabelImage) {
							cdAreaIcon.setVisibility(View.VISIBLE);
							cdAreaTvIcon.setVisibility(View.GONE);
							cdAreaIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"), getActivity()));
						} else {
							cdAreaIcon.setVisibility(View.GONE);
							cdAreaTvIcon.setVisibility(View.VISIBLE);
							cdAreaTvIcon.setIconByKey("icon_room");
							cdAreaTvIcon.setIconColorByKey("app_booking_label_color");
							cdAreaTvIcon.setIconSize(22);
						}
						cdAreaTv.setTextColor(textColor);
						cdAreaTv.setText(Utils.capitalizeFirstLetters(area));
					}
				}

				// Course Staff Section
				ImageView cdStaffIcon = (ImageView) detailView
						.findViewById(R.id.course_detail_staff_icon);
				AwesomeTextView cdStaffTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.course_detail_staff_tvicon);
				// The bitmap staff icon is set even when the font icon ends up visible. Its
				// intrinsic width is reused below when a new row of names starts.
				BitmapDrawable staffIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_staff_ico"), getActivity());
				cdStaffIcon.setImageDrawable(staffIcon);

				// Without trainers only the bitmap icon is hidden, and the staff row gets no
				// names.
				if (mTrainers != null && mTrainers.size() > 0) {
					
					// INVISIBLE rather than GONE keeps the unused icon's space in the layout.
					if (hasBookingLabelImage) {
						cdStaffIcon.setVisibility(View.VISIBLE);
						cdStaffTvIcon.setVisibility(View.INVISIBLE);
					} else {
						cdStaffIcon.setVisibility(View.INVISIBLE);
						cdStaffTvIcon.setVisibility(View.VISIBLE);
						cdStaffTvIcon.setIconByKey("icon_staffs");
						cdStaffTvIcon.setIconColorByKey("app_booking_label_color");
						cdStaffTvIcon.setIconSize(22);
					}

					LinearLayout course_detail_staff_names = (LinearLayout) detailView
							.findViewById(R.id.course_detail_staff_names);
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setOrientation(LinearLayout.HORIZONTAL);
					// totalWidth is the pixel width still free in the current row of names. poz is
					// the index of that row in staffLayoutArray.
					int totalWidth = 0;
					int poz = 0;
					// available row width for the staff names
					try {
						totalWidth = getDeviceWidth()
								- staffIcon.getIntrinsicWidth()
								- 20;
					} catch (Exception e) {
						e.printStackTrace();
						totalWidth = getDeviceWidth() - 20;
					} finally {
						totalWidth = getDeviceWidth() - 20;
					}
					// Rows of names are kept in creation order. poz points at the last row, which
					// receives the next name.
					final ArrayList<LinearLayout> staffLayoutArray = new ArrayList<LinearLayout>();
					staffLayoutArray.add(layout);
					course_detail_staff_names.addView(layout);
					// eliminate duplicate staffs
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredTrainers = ManipulateDataSets
							.eliminateDuplicates(mTrainers, "staffid");
					Log("TRAINERS: " + mTrainers.toString());
					Log("TRAINERS: " + filteredTrainers.toString());
					// fill the layout with the staff names
					for (ConcurrentHashMap<String, String> staff : filteredTrainers) {
						final TextView instructorButton = new TextView(getActivity());
						instructorButton.setTextColor(com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_tomorrow_button_bg_color")));
						String s = staff.get("name");
						instructorButton.setText((getResources().getString(R.string.dot) + staff.get("name")));
						// The staff id is stored as the view tag so the click handler can read it
						// back from the clicked view.
						final String staffId = staff.get("staffid");
						instructorButton.setTag(staffId);
						TextPaint paint = instructorButton.getPaint();
						int button_width = (int) paint.measureText(instructorButton.getText()
								.toString());
						LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						buttonParams.rightMargin = 15;
						buttonParams.bottomMargin = 10;
						// The test keeps 20 px spare and is strict, so a name that exactly fills
						// the remainder also wraps.
						if ((totalWidth - button_width - 20) > 0) {	                            	
							totalWidth -= button_width + 20;
						} else {
							int deviceWidth = getDeviceWidth() - staffIcon.getIntrinsicWidth()
									- 20;
							LinearLayout layout2 = new LinearLayout(
									getActivity());
							layout.setOrientation(LinearLayout.HORIZONTAL);
							staffLayoutArray.add(layout2);
							course_detail_staff_names.addView(layout2);
							totalWidth = deviceWidth
									- (button_width + 20);
							poz++;
						}
						instructorButton.setLayoutParams(buttonParams);
						staffLayoutArray.get(poz).addView(instructorButton);

						// Opens the staff detail screen, whose class the Controller factory looks
						// up by the name StaffDetailViewController, passing the tagged staff id as
						// uniqueid.
						instructorButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										String staffId = (String) v.getTag();
										Intent intent = new Intent(
												CourseDetailActivity.this,
												Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
										intent.putExtra("uniqueid", staffId);
										startActivity(intent);
									}
								});
					}
				} else {
					cdStaffIcon.setVisibility(View.GONE);
				}

				// "BookNowActivityNew"
				TextView textviewBookNow = (TextView) detailView
						.findViewById(R.id.textview_book_now);
				// The booking button appears only when the course has at least one contact
				// channel: a non-empty phone, sms or email field.
				if (Utils.isNotEmpty(detailMap.get("phone"))
						|| Utils.isNotEmpty(detailMap.get("sms"))
						|| Utils.isNotEmpty(detailMap.get("email"))) {
					int buttonBookNowColor = com.zentetix.miacore.core.ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_confirm_button_bg_color"));
					GradientDrawable bookBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, buttonBookNowColor,
							buttonBookNowColor, alpha, borderAlpha, borderWidth, null);
					buttonBookNow.setBackgroundDrawable(bookBg);
					textviewBookNow.setTextColor(booking_header_text_color);
					// The booking screen receives only the course id and the day label from here.
					buttonBookNow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CourseDetailActivity.this, BookNowActivityNew.class);
							intent.putExtra("uniqueid", course_uniqueId);
							intent.putExtra("dayOfWeek", dayOfWeek);
							startActivity(intent);
						}
					});
				} else {
					buttonBookNow.setVisibility(View.GONE);
				}
			} else {
				courseDetail.setVisibility(View.GONE);
				buttonBookNow.setVisibility(View.GONE);
			}

			// Course Availability Section
			LinearLayout courseAvailability = (LinearLayout) detailView.findViewById(R.id.course_availability);
			// The availability list needs both a connection and at least one schedule row.
			if (haveNet && mSchedules != null && mSchedules.size() > 0) {
				GradientDrawable caBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, boxBgColor, borderColor,
						alpha, borderAlpha, borderWidth, null);
				courseAvailability.setBackgroundDrawable(caBg);

				TableRow courseAvailabilitylHeader = (TableRow) detailView
						.findViewById(R.id.course_availability_title_tablerow_layout);

				GradientDrawable cahBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, backgroundHeaderColor, 0x00,
						borderWidth, "round_top");
				courseAvailabilitylHeader.setBackgroundDrawable(cahBg);

				// Course Availability headline
				ImageView caHeaderIcon = (ImageView) detailView
						.findViewById(R.id.course_availability_title_icon);
				AwesomeTextView caHeaderTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.course_availability_title_tvicon);
				
				if (hasBookingLabelImage) {
					caHeaderIcon.setVisibility(View.VISIBLE);
					caHeaderTvIcon.setVisibility(View.GONE);
					caHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"), getActivity()));
				} else {
					caHeaderIcon.setVisibility(View.GONE);
					caHeaderTvIcon.setVisibility(View.VISIBLE);
					caHeaderTvIcon.setIconByKey("icon_headline");
					caHeaderTvIcon.setIconColorByKey("app_booking_headline_label_color");
					caHeaderTvIcon.setIconSize(22);
				}
				TextView caHeaderTv = (TextView) detailView
						.findViewById(R.id.course_availability_title_text);
				caHeaderTv.setTextColor(booking_header_text_color);

				ExpandableListView expandbleList = (ExpandableListView) detailView
						.findViewById(R.id.daysExpandableListView);
				// The default group arrow is removed and the divider is made fully transparent.
				expandbleList.setGroupIndicator(null);
				expandbleList.setClickable(true);
				expandbleList.setVisibility(View.VISIBLE);

				expandbleList.setDivider(new ColorDrawable(0x00000000));

				// border drawable
				GradientDrawable ldBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, boxBgColor, borderColor,
						alpha, borderAlpha, 0x01, null);
				expandbleList.setBackgroundDrawable(ldBg);

				// groupItem holds one day name per group, and childItem holds, at the same index,
				// the list of time-and-area maps for that day. This is the shape
				// CourseBookingExpandableAdapter receives.
				HashMap<String, String> groupItemMap = new HashMap<String, String>();
				ArrayList<Object> groupItem = new ArrayList<Object>();
				ArrayList<Object> childItem = new ArrayList<Object>();

				DateFormatSymbols symbols = new DateFormatSymbols(
						Locale.getDefault());
				// getWeekdays is indexed 1 to 7 starting from Sunday, with index 0 unused. A
				// schedule weekday w is therefore read at w+1: 0 gives Sunday and 6 gives
				// Saturday, in the device locale. A weekday outside 0..6, or one that is not a
				// number, throws.
				String[] weekdays = symbols.getWeekdays();

				// map each weekday number to its day name
				for (ConcurrentHashMap<String, String> schedule : mSchedules) {
					int weekday = Integer.parseInt(schedule.get("weekday"));
					String capitalizeString = Utils
							.capitalizeFirstLetters(weekdays[weekday + 1]);
					// Keying by the weekday number merges several sessions on one day into one
					// group.
					groupItemMap.put("" + weekday, capitalizeString);
				}
				// sort weekdays
				Map<String, String> sortedMap = new TreeMap<String, String>(
						groupItemMap);

				// Groups come out in TreeMap key order. The keys are strings, but single digits
				// "0".."6" sort the same as numbers; sessions on days 3, 0 and 5 give groups in
				// the order 0, 3, 5.
				for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
					groupItem.add(entry.getValue());
					ArrayList<HashMap<String, String>> child = new ArrayList<HashMap<String, String>>();

					// Each group collects its sessions by scanning all schedules again and
					// matching on the day name, so sessions within a day keep their response
					// order.
					for (ConcurrentHashMap<String, String> item : mSchedules) {
						int weekDay = Integer.parseInt(item.get("weekday"));
						String capitalizeString = Utils
								.capitalizeFirstLetters(weekdays[weekDay + 1]);
						if (entry.getValue().equals(capitalizeString)) {
							HashMap<String, String> childMap = new HashMap<String, String>();

							// A session without an hour gets no title. The area becomes the
							// subtitle, or an empty string when it is missing or cannot be read.
							if (item.containsKey("hour"))
								childMap.put("title", item.get("hour") + " - "
										+ item.get("hour_stop"));
							
							try {
								if (item.containsKey("area") && (item.get("area") != null)) {
									childMap.put("subtitle", item.get("area"));
								} else {
									childMap.put("subtitle", "");
								}
							} catch (Exception e) {
								childMap.put("subtitle", "");
							}
							child.add(childMap);
						}
					}
					childItem.add(child);
				}

				CourseBookingExpandableAdapter expandableAdapter = new CourseBookingExpandableAdapter(getActivity(),
						groupItem, childItem);
				expandbleList.setAdapter(expandableAdapter);
				// Set the list view height based on the group count
				android.view.ViewGroup.LayoutParams params1 = expandbleList.getLayoutParams();

				// The list height is set explicitly to 48 dp per group plus padding. For example,
				// 3 groups at density 2.0 give 288 px plus the top and bottom padding.
				params1.height = (int) (expandbleList.getPaddingTop()
						+ (48 * density * expandbleList
								.getExpandableListAdapter().getGroupCount()) + expandbleList
						.getPaddingBottom());

				expandbleList.setLayoutParams(params1);
				final ExpandableListAdapter expListAdapter = expandbleList
						.getExpandableListAdapter();
				expandbleList
						.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							@Override
							public void onGroupExpand(int groupPosition) {
								// On expand the current height grows by 44 dp for each child of
								// that group; 2 children at density 2.0 add 176 px.
								int totalHeight = expandbleList.getHeight();
								totalHeight += (int) (44 * density * expListAdapter
										.getChildrenCount(groupPosition));
								ViewGroup.LayoutParams params = expandbleList
										.getLayoutParams();
								params.height = totalHeight;
								expandbleList.setLayoutParams(params);
								expandbleList.requestLayout();
							}

						});
				expandbleList
						.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
							@Override
							public void onGroupCollapse(int groupPosition) {
								// On collapse the current height shrinks by 40 dp for each child
								// of the collapsed group.
								int totalHeight = expandbleList.getHeight();
								totalHeight -= (int) (40 * density * expListAdapter
										.getChildrenCount(groupPosition));

								ViewGroup.LayoutParams params = expandbleList
										.getLayoutParams();
								params.height = totalHeight;
								expandbleList.setLayoutParams(params);
								expandbleList.requestLayout();
							}
						});
			} else {
				courseAvailability.setVisibility(View.GONE);
			}

			// Add to Calendar/Add to Favorites Section
			LinearLayout addToCalendar = (LinearLayout) detailView
					.findViewById(R.id.add_to_calendar_button);
			LinearLayout addToFavorites = (LinearLayout) detailView
					.findViewById(R.id.add_to_favorites_button);
			// The calendar and favorites buttons use the same full_detail switch as the details
			// box.
			if (getIntent().getBooleanExtra("full_detail", false)) {
				// Add to Calendar Section
				GradientDrawable addToCalendarBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, boxBgColor,
						borderColor, alpha, borderAlpha, borderWidth, null);
				addToCalendar.setBackgroundDrawable(addToCalendarBg);

				ImageView addToCalendarIcon = (ImageView) detailView
						.findViewById(R.id.add_to_calendar_icon);
				AwesomeTextView addToCalendarTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.add_to_calendar_tvicon);
				
				if (hasBookingLabelImage) {
					addToCalendarIcon.setVisibility(View.VISIBLE);
					addToCalendarTvIcon.setVisibility(View.GONE);
					addToCalendarIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_add_calendar_svc_ico"), getActivity()));
				} else {
					addToCalendarIcon.setVisibility(View.GONE);
					addToCalendarTvIcon.setVisibility(View.VISIBLE);
					addToCalendarTvIcon.setIconSize(22);
					addToCalendarTvIcon.setIconByKey("icon_add");
					addToCalendarTvIcon.setIconColorByKey("app_booking_label_color");
				}
				
				TextView addToCalendarTv = (TextView) detailView
						.findViewById(R.id.add_to_calendar_text);
				addToCalendarTv.setTextColor(textColor);
				
				final String id1 = detailMap.get("uniqueid");
				final String name = detailMap.get("name");
				final String description = detailMap.get("text");
				final String hourStart = detailMap.get("hour");
				final String hourStop = detailMap.get("hour_stop");
				// The event date is today moved forward by the dayPosition extra in days (0 when
				// absent), e.g. dayPosition 2 gives the day after tomorrow. It is fixed as a
				// yyyy-MM-dd string when the view is built, not when the button is clicked.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				calendar.add(Calendar.DAY_OF_YEAR, getIntent().getIntExtra("dayPosition", 0));
				String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
				
				addToCalendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The click only requests the calendar permission group. The event
							// work happens in the callback, and only when at least one permission
							// was granted.
							PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[] { "android.permission-group.CALENDAR" }, new ResponseCallback() {
								@Override
								public void onResponseReady(ArrayList<String> groupsRequested,
										ArrayList<Permission> granted, ArrayList<Permission> denied) {
									if (granted.size() > 0) {
										// prepareDateToCalendar combines the stored date with each
										// hour string into the long values written as dtstart and
										// dtend.
										long startTime = TimeDateUtils.prepareDateToCalendar(date, hourStart);
										long endTime = TimeDateUtils.prepareDateToCalendar(date, hourStop);
										// Equal start and end times become a two-hour event:
										// 2*60*60*1000 = 7,200,000 ms.
										if (startTime == endTime) {
											endTime = startTime + (2 * 60 * 60 * 1000);
										}

										// If the calendar already has an event with the same title
										// on the same day, nothing is added and a toast says so.
										if (!eventExists(startTime, endTime, name)) {
											ContentValues event = new ContentValues();
											// These ContentValues are used only for the direct
											// insert into calendar_id 1. The intent below carries
											// the same fields as extras for a calendar app.
											event.put("calendar_id", 1);
											event.put("title", name);
											event.put("description", description);
											event.put("dtstart", startTime);
											event.put("dtend", endTime);
											event.put("allDay", 0);
											event.put("hasAlarm", 1);
											Uri eventsUri = CalendarContract.Events.CONTENT_URI;
											Intent intent = new Intent(Intent.ACTION_INSERT)
													.setType("vnd.android.cursor.item/event")
													.putExtra("beginTime", startTime)
													.putExtra("endTime", endTime)
													.putExtra("allDay", false)
													.putExtra("title", name)
													.putExtra("description", description)
													.putExtra("allDay", 0)
													.putExtra("hasAlarm", 1);

											// If an installed app handles the insert intent, that
											// app is opened. Only when none does is the event
											// written directly through the content resolver. A
											// failure in either path shows the error toast.
											List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
											try {
												if (list.size() == 0) {
													getContentResolver().insert(eventsUri, event);
													addedToCalendarToast();
												} else {
													startActivity(intent);
												}
											} catch (Exception e) {
												errorToAddCalendarToast();
											}
										} else {
											existsInCalendarToast();
										}
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Add to Favorites Section
				GradientDrawable addToFavoritesBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, boxBgColor,
						borderColor, alpha, borderAlpha, borderWidth, null);
				addToFavorites.setBackgroundDrawable(addToFavoritesBg);

				ImageView addToFavoritesIcon = (ImageView) detailView
						.findViewById(R.id.add_to_favorites_icon);
				AwesomeTextView addToFavoritesTvIcon = (AwesomeTextView) detailView
						.findViewById(R.id.add_to_favorites_tvicon);
				
				if (hasBookingLabelImage) {
					addToFavoritesIcon.setVisibility(View.VISIBLE);
					addToFavoritesTvIcon.setVisibility(View.GONE);
					addToFavoritesIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_favorites_svc_ico"), getActivity()));
				} else {
					addToFavoritesIcon.setVisibility(View.GONE);
					addToFavoritesTvIcon.setVisibility(View.VISIBLE);
					addToFavoritesTvIcon.setIconSize(22);
					addToFavoritesTvIcon.setIconByKey("icon_star");
					addToFavoritesTvIcon.setIconColorByKey("app_booking_label_color");
				}
				TextView addToFavoritesTv = (TextView) detailView
						.findViewById(R.id.add_to_favorites_text);
				addToFavoritesTv.setTextColor(textColor);
				
				addToFavorites.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The favorite record is built from all of this screen's intent extras
						// turned into JSON, not from detailMap, and is stored under the "courses"
						// type. A false result is reported to the user as the course already being
						// a favorite.
						boolean result = mDatabaseHelper.addFavorites(
								JSONUtils
										.HashMapToJSONObject(Utils
												.getBundleValues(getIntent())),
								"courses");
						if (result) {
							addedToFavToast();
						} else {
							existedInFavToast();
						}
					}
				});
			} else {
				addToCalendar.setVisibility(View.GONE);
				addToFavorites.setVisibility(View.GONE);
			}

			// Gallery Section
			LinearLayout galleryContainer = (LinearLayout) detailView.findViewById(R.id.gallery_container);
			// The gallery box is styled before the images are checked, and it is hidden afterwards
			// when there are none.
			GradientDrawable cgBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, boxBgColor, borderColor,
					alpha, borderAlpha, borderWidth, null);
			galleryContainer.setBackgroundDrawable(cgBg);
			LinearLayout gallery_header = (LinearLayout) detailView.findViewById(R.id.gallery_header);
			GradientDrawable cghBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, backgroundHeaderColor, 0x00,
					borderWidth, "round_top");
			gallery_header.setBackgroundDrawable(cghBg);
			
			TextView cgHeaderTv = (TextView) detailView.findViewById(R.id.gallery_header_title);
			cgHeaderTv.setTextColor(booking_header_text_color);
			
			// The gallery is hidden when the image list is null or empty.
			if(mGalleryImages != null){
				if(mGalleryImages.size() > 0){
					LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
					int idx = 0;
					for (String imageName : mGalleryImages) {
						ImageView imageView = new ImageView(getActivity());
						android.widget.LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
								(int) (50 * density), (int) (50 * density));
						imageViewLayoutParams.rightMargin = 5;
						imageView.setLayoutParams(imageViewLayoutParams);
						// The view id is the thumbnail's position in mGalleryImages. The click
						// handler passes it as imageNumber so the pager opens on that image.
						imageView.setId(idx);
						
						gallery_thumbs.addView(imageView);
						// Thumbnail URL pattern: CDN base, user id, then width x height followed
						// by c, then the file name. Width 100 and height 80 with a.jpg give
						// <base><user>/100x80c/a.jpg.
						String previewImageUrl =	IPConstants.getKeySafely("base_cdn") + 
								getResources().getString(R.string.user_id)	+ "/" + 
								IPConstants.getKeySafely("app_std_table_row_image_width") + "x" + 
								IPConstants.getKeySafely("app_std_table_row_image_height") + "c/" + imageName;
						Drawable appIcon = ImageUtils.getAppIcon(mContext);
						
						// Glide loads the thumbnail asynchronously and shows the app icon until it
						// arrives.
						Glide.with(getContext())
							.load(previewImageUrl)
							.placeholder(appIcon)
							.into(imageView);
						
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(CourseDetailActivity.this, PhotoGalleryViewPagerActivity.class);
								// The pager receives the whole list, so it can page through every
								// gallery image.
								intent.putExtra("imageList", mGalleryImages);
								intent.putExtra("imageNumber", imageView.getId());
								startActivity(intent);
							}
						});
						idx++;
					}
				}else{
					galleryContainer.setVisibility(View.GONE);
				}
			}else{
				galleryContainer.setVisibility(View.GONE);
			}
			
			
			LinearLayout pLayout = (LinearLayout) detailView
					.findViewById(R.id.id_progressBar);
			mPic = (ImageView) detailView.findViewById(R.id.pic);

			// The progress layout shows only online. Offline, both it and the picture are hidden.
			if (haveNet) {
				pLayout.setVisibility(View.VISIBLE);
			} else {
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}

			// The picture starts hidden whenever the progress layout is visible.
			if (pLayout.getVisibility() == View.VISIBLE) {
				mPic.setVisibility(View.GONE);
			}
			widthDevice = getDeviceWidth();
			if ((detailMap != null)
					&& (detailMap.get("image") != null)
					&& (detailMap.get("image").length() > 0) && haveNet) {

				// The main image is requested at the device width with height 0; a 1080 px wide
				// screen asks for <base><user>/1080x0/<image>. The URL is stored in the view's
				// tag, and the view is handed to DownloadImagesTask.
				String imageUrl = IPConstants.getKeySafely("base_cdn")
						+ getResources().getString(R.string.user_id) + "/"
						+ widthDevice + "x0/" + detailMap.get("image");
				mPic.setTag(imageUrl);
				// An earlier download still held in the field is cancelled before a new one
				// starts, so at most one task is tracked.
				if (downloadImageTask != null)
					downloadImageTask.cancel(true);
				downloadImageTask = new DownloadImagesTask(widthDevice,
						getActivity(), pLayout);
				downloadImageTask.execute(mPic);

			} else {
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}

		} catch (NumberFormatException e) {
			// Both handlers lead to the same "nodata" state. Other exception types are not caught
			// here.
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		}

		// Runs after normal completion or after either handler, and reveals the content that
		// onCreate hid.
		hideProgressDialog();
		mScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Scans each event in the system calendar. It returns true when one has exactly this title and
	 * a start on the same day as start, compared through TimeDateUtils.getDate; end is not
	 * compared. The loop runs getCount times and advances one row each pass.
	 */
	private boolean eventExists(long start, long end, String title) {
		boolean value = false;
		Cursor cursorCal = getActivity().getContentResolver().query(
				Uri.parse("content://com.android.calendar/events"),
				new String[] { "calendar_id", "title", "description",
						"dtstart", "dtend", "eventLocation" }, null, null, null);
		// With no rows the array has length zero and the loop does not run.
		cursorCal.moveToFirst();
		String[] CNames = new String[cursorCal.getCount()];

		for (int i = 0; i < CNames.length; i++) {
			// An event row with a null title is skipped, since it cannot match by title.
			String eventTitle = cursorCal.getString(1);
			if (eventTitle != null && eventTitle.equals(title)) {
				// Column 3 is dtstart in the projection order above, read as a string and parsed
				// to a long.
				if (TimeDateUtils.getDate(Long.parseLong(cursorCal.getString(3))).equals(TimeDateUtils.getDate(start))) {
					value = true;
					break;
				}
			}
			cursorCal.moveToNext();
		}
		return value;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();

			// mainItem
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();
				// optString stores every value as text, so a nested object or a number is kept in
				// its JSON string form.
				if (currentKey.equals("activities") == false && currentKey.equals("gallerypreview") == false && currentKey.equals("trainers") == false) {
					dataMap.put(currentKey, jObject.optString(currentKey));
				} else {
					// Each trainer object becomes one map of its fields, in a list built fresh for
					// this response.
					if (currentKey.equals("trainers")) {
						mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
						JSONArray mJSONTrainers = jObject.getJSONArray("trainers");
						for (int i = 0; i < mJSONTrainers.length(); i++) {
							JSONObject innerJObject = mJSONTrainers.getJSONObject(i);
							Iterator<?> innerKeys = innerJObject.keys();
							ConcurrentHashMap<String, String> trainerMap = new ConcurrentHashMap<String, String>();
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys.next();
								trainerMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
							mTrainers.add(trainerMap);
						}
					}

					// Schedule objects are flattened the same way; their weekday, hour, hour_stop
					// and area fields feed the availability list.
					if (currentKey.equals("activities")) {
						mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
						JSONArray mJSONSchedules = jObject.getJSONArray("activities");
						for (int i = 0; i < mJSONSchedules.length(); i++) {
							JSONObject innerJObject = mJSONSchedules.getJSONObject(i);
							Iterator<?> innerKeys = innerJObject.keys();
							ConcurrentHashMap<String, String> scheduleMap = new ConcurrentHashMap<String, String>();
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys.next();
								scheduleMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
							mSchedules.add(scheduleMap);
						}
					}
					
					// Gallery entries are appended as plain strings, one per array element.
					if (currentKey.equals("gallerypreview")) {
						JSONArray	mJSONGalleryImages = jObject.getJSONArray("gallerypreview");
						for (int d = 0; d < mJSONGalleryImages.length(); d++) {
							String innerItem = mJSONGalleryImages.optString(d);
							mGalleryImages.add(innerItem);
						}
					}
				}
			}
			// Only the top-level map goes into the result, so callers read detailMap from index 0.
			mDetailData.add(dataMap);

		} catch (Exception ex) {
			ex.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			mDetailData = null;
		}

		return mDetailData;
	}

	@Override
	protected void onDestroy() {
		// Both background tasks are cancelled before the base class teardown.
		if (mCourseDetailTask != null)
			mCourseDetailTask.cancel(true);
		if (downloadImageTask != null)
			downloadImageTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the analytics session registered in onStart, so the two calls pair up over each
		// visible period.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(mContext);
	}

	/**
	 * Loads one course on a worker thread. It delivers the result by setting detailMap and posting
	 * onCreateContentView to the UI thread.
	 */
	private class CourseDetailRestAsyncTask extends AsyncTask {
		private String courseUniqueId = "";

		CourseDetailRestAsyncTask(String uniqueID, boolean showDialog) {
			super(getActivity(), false);
			this.courseUniqueId = uniqueID;
		}

		/**
		 * Returns nothing; results reach the screen through activity fields and the posted UI
		 * call.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			Cursor mCursor = null;
			try {
				// haveNet is read on the worker thread. The online path fills mSchedules, mTrainers
				// and gallery images through parseDetailJSON; the offline path only resets mTrainers,
				// so the availability section stays hidden offline.
				if (haveNet) {
					// The response body from queryRESTurl is parsed directly. A null result from
					// parsing is caught by the size check below.
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = parseDetailJSON(queryRESTurl(getActivity(),
							urls[0], offlineBody, loadingDialog));
					// detailMap and productMap are reset to empty maps before the response is
					// checked, so an empty response leaves an empty detailMap.
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();

					if (bookingData != null && bookingData.size() > 0) {
						detailMap = bookingData.get(0);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
							}
						});
						// The parsed course and gallery list are cached after the UI work is
						// posted, so caching runs alongside view building.
						mDatabaseHelper.createOrUpdate(bookingData, mGalleryImages, "app_courses", "yes");
					} else {
						handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
					}
				} else {
					// Offline the trainer list is reset to empty, so the staff row gets no names.
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					if ((courseUniqueId != null) && (courseUniqueId.trim().length() != 0)) {
						// Offline the course is looked up by unique id in the local courses table.
						// converter turns the cursor into a list of maps whose first entry becomes
						// detailMap.
						mCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_COURSES, courseUniqueId);
						if (mCursor.moveToFirst()) {
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = converter(mCursor);
							if (bookingData != null && bookingData.size() > 0) {
								detailMap = bookingData.get(0);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onCreateContentView();
									}
								});
							} else {
								handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
							}
						}
					}
					// The cursor is passed to Utils.manageCursor once the offline lookup is done.
					Utils.manageCursor(mCursor);
				} 
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			// Hides the dialog once the background work ends. onCreateContentView may still be
			// queued on the UI thread and hides it again when it runs.
			super.onPostExecute(unusedresult);
			hideProgressDialog();
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getcourses")
					+ "&location_id=" + default_location
					+ "&uniqid=" + course_uniqueId
					+ "&app_version=2" ;
		}

		/**
		 * Short request carrying only the course id, used when no location is known and the
		 * fromGropView extra is set.
		 */
		public String setupRequest2() {
			return getBaseUrl("getcourses")
					+ "&uniqid=" + course_uniqueId;
		}

		/**
		 * Left empty; results are delivered from doInBackground instead.
		 */
		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}
}

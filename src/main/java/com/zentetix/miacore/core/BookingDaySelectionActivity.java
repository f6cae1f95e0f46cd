/*
 * Shows the location (club) the user will book at and a list of seven day rows, with today first,
 * and opens the booking flow for the tapped day. The location comes from the local database: a
 * LocationsTask fetches the location list from the server, writes it into the app_locations table,
 * and then draws the row whose uniqueid matches default_location. A day tap goes either to the
 * login screen or straight to BookingViewPagerActivity, carrying the location id, the day index,
 * the token and the day names. When hasInForYouLogin() is true, a separate session check runs at
 * startup: a 404 code triggers a silent re-login with the stored credentials, or clears the
 * session if none are stored. The isDataLoading flag blocks taps on days and on the change-club
 * control until a location load finishes, and isButtonClicked blocks repeated day taps for 1.5
 * seconds.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of the list hooks inherited from ZenteTixListActivity have empty bodies here, because the
 * pull-to-refresh list is hidden and the day rows are built by hand in onCreateContentView.
 */
public final class BookingDaySelectionActivity extends ZenteTixListActivity
{
    protected Button logout;

    /**
     * Holds the one location fetch that may run at a time; every place that starts a fetch cancels
     * the previous task first.
     */
    private LocationsTask locationsTask;
    private SpinnerView pBarOnLocationDetail;
    private TextView tvLoadingLocation, tvTitle, tvSubtitle, tvCity;
    private LinearLayout locationDetailPBar, locationDetailLayout;
    /**
     * genericLoadStatus is set to true before the initial and retry loads and is read in
     * onPrePostExecute; isButtonClicked is the day-tap lock; isInternalLink comes from the
     * launching intent and skips the change-club control.
     */
    private boolean genericLoadStatus, isButtonClicked, isInternalLink;
    private LinearLayout changeClubLayout;
    /**
     * Non-null while the location chooser is on screen; changeClubListener refuses to open a
     * second one, and the dismiss listener sets it back to null.
     */
    private ChangeLocationPopup popup;
    /**
     * uniqueid of the location being shown. It is taken from the "default_location_id" preference,
     * or from the intent's "Id" extra for internal links, and may be filled in by onPrePostExecute
     * when it is empty.
     */
    private String default_location;
    /**
     * Replaced by the map that SessionProvider returns in onCreate whenever the intent carries no
     * token.
     */
    private HashMap<String, String> loginMap = new HashMap<>(5);
    private LoginAuthTask authTask;
    private AuthInForYouTask taskAuthInforYou;
    private LogoutTask taskLogout;
    private AwesomeTextView cityIcon;
    /**
     * Session token that is forwarded on every day tap. It may stay null when neither the intent
     * nor the session map provides one.
     */
    private String token;
    /**
     * The most recently created instance, returned by getBookingDaySelectionActivity; it is null
     * until the first onCreate runs.
     */
    private static BookingDaySelectionActivity bookingActivity;
    /**
     * Root returned by the base class's two-argument setContentView. Views inside the scroll
     * container are looked up through it.
     */
    private View bookingView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.onChannel(Channel.DEBUG, "# onCreate() " + this.getClass().getSimpleName());
        // The layout is inflated with the id of its scroll container, and the returned root is
        // kept for the lookups in onCreateContentView.
        bookingView = setContentView(R.layout.booking_day_selection_view_layout2, R.id.booking_day_main_scroll_container);
        bookingActivity = BookingDaySelectionActivity.this;
        default_location = mAppPreference.getString("default_location_id");

        // An internal link replaces the stored default with the location that was just tapped.
        // Only the field changes; the "default_location_id" preference stays as it was.
        isInternalLink = getIntent().getBooleanExtra("isInternalLink", false);

        if (isInternalLink)
        {
            //if an internal link was opened
            //the just clicked location id will be received
            default_location = getIntent().getStringExtra("Id");
        }

        token = getIntent().getStringExtra(UserData.KEY_TOKEN);

        // Falls back to the stored session when the intent has no token. The token is only read
        // when the map has more than one entry, so an empty or one-entry map leaves token unset.
        if (Utils.isEmpty(token))
        {
            loginMap = SessionProvider.sessionManager(this);
            if (loginMap.size() > 1)
            {
                this.token = loginMap.get(UserData.KEY_TOKEN);
            }
        }

        // Must be created before onCreateContentView, because LocationsTask.setupRequest reads its
        // latitude and longitude when the first fetch starts.
        gps = new GPSTracker(getActivity());
        // The keyboard is hidden only when the screen was launched with "fromParent" set to "no".
        if (getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("no"))
        {
            Utils.hideSoftKeyboard(getActivity());
        }

        hideAd();

        // print all bundle values;
        HashMapUtils.printObjectMap(Utils.getBundleValues(this));

        // The session check runs in the background and does not hold up building the view;
        // executeSessionChecking does nothing without network.
        if (hasInForYouLogin())
        {
            executeSessionChecking();
        }

        onCreateContentView();
    }

    @Override
    public void onCreateContentView()
    {
        // Only NumberFormatException and Resources.NotFoundException are caught. A non-numeric
        // size, radius or alpha setting stops the rest of the setup, so the day rows and the first
        // fetch after it are skipped.
        try
        {
            // The progress dialog is shown only if the base class has already created
            // loadingDialog.
            if (loadingDialog != null)
            {
                showProgressDialog();
            }

            findViewById(R.id.progressBar).setVisibility(View.GONE);

            if (SettingsManager.getInstance().containsKey("app_custom_booking_activities_bg"))
            {
                bgContainer.loadImage(SettingsManager.getInstance().get("app_custom_booking_activities_bg"), true, null);
            }

            bgContainer.setScaleType(SCALE_CENTER_CROP);


            // Retry handler for the offline body. With network back, it hides the offline body and
            // reloads: an internal link only redraws from the database, and any other case
            // restarts the server fetch. Without network it only records haveNet as false.
            tvRetry.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (haveNetConnection())
                    {
                        haveNet = true;
                        if (offlineBody != null)
                        {
                            offlineBody.setVisibility(View.GONE);
                        }
                        hideProgressDialog();
                        genericLoadStatus = true;
                        if (isInternalLink)
                        {
                            displayLocationDetail();
                        }
                        else
                        {
                            if (locationsTask != null)
                            {
                                locationsTask.cancel(true);
                            }

                            isDataLoading = true;

                            locationsTask = new LocationsTask(genericLoadStatus);
                            locationsTask.run(locationsTask.setupRequest());
                        }
                    }
                    else
                    {
                        haveNet = false;
                    }
                }
            });


            // The inherited list is not used; the location box and the day rows take its place.
            mPullRefreshListView.setVisibility(View.GONE);
            // Each of the nine button colours follows the same rule: the setting value "clear"
            // gives Color.TRANSPARENT, and any other value goes through ColorParser.parseColor.
            int today_button_bg_color = 0, tomorrow_button_bg_color = 0, day_button_bg_color = 0, today_button_border_color = 0, tomorrow_button_border_color = 0, day_button_border_color = 0, today_button_text_color = 0, tomorrow_button_text_color = 0, day_button_text_color = 0;

            if (SettingsManager.getInstance().get("app_std_booking_today_button_bg_color").equalsIgnoreCase("clear"))
            {
                today_button_bg_color = Color.TRANSPARENT;
            }
            else
            {
                today_button_bg_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_today_button_bg_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_tomorrow_button_bg_color").equalsIgnoreCase("clear"))
            {
                tomorrow_button_bg_color = Color.TRANSPARENT;
            }
            else
            {
                tomorrow_button_bg_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_tomorrow_button_bg_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_day_button_bg_color").equalsIgnoreCase("clear"))
            {
                day_button_bg_color = Color.TRANSPARENT;
            }
            else
            {
                day_button_bg_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_day_button_bg_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_today_button_border_color").equalsIgnoreCase("clear"))
            {
                today_button_border_color = Color.TRANSPARENT;
            }
            else
            {
                today_button_border_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_today_button_border_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_tomorrow_button_border_color").equalsIgnoreCase("clear"))
            {
                tomorrow_button_border_color = Color.TRANSPARENT;
            }
            else
            {
                tomorrow_button_border_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_tomorrow_button_border_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_day_button_border_color").equalsIgnoreCase("clear"))
            {
                day_button_border_color = Color.TRANSPARENT;
            }
            else
            {
                day_button_border_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_day_button_border_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_today_button_text_color").equalsIgnoreCase("clear"))
            {
                today_button_text_color = Color.TRANSPARENT;
            }
            else
            {
                today_button_text_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_today_button_text_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_tomorrow_button_text_color").equalsIgnoreCase("clear"))
            {
                tomorrow_button_text_color = Color.TRANSPARENT;
            }
            else
            {
                tomorrow_button_text_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_tomorrow_button_text_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_day_button_text_color").equalsIgnoreCase("clear"))
            {
                day_button_text_color = Color.TRANSPARENT;
            }
            else
            {
                day_button_text_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_day_button_text_color"));
            }

            // Integer.parseInt throws NumberFormatException on a value such as "4.5" or an empty
            // string; the outer catch handles it.
            int m_border_radius = Integer.parseInt(SettingsManager.getInstance().get("app_std_booking_border_radius"));
            int m_stroke_width = Integer.parseInt(SettingsManager.getInstance().get("app_std_booking_button_border_radius"));
            int m_bg_color = 0, m_stroke_color = 0, m_alpha = 0, m_stroke_alpha = 0;
            if (SettingsManager.getInstance().get("app_std_box_bg_color").equalsIgnoreCase("clear"))
            {
                m_bg_color = Color.TRANSPARENT;
            }
            else
            {
                m_bg_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_box_bg_color"));
            }

            // The alpha setting is a fraction scaled to the 0–255 range; for example "0.8" gives
            // Math.round(0.8 * 255) = Math.round(204.0) = 204.
            m_alpha = Math.round(Float.parseFloat(SettingsManager.getInstance().get("app_std_box_bg_alpha")) * 255);
            // The border of the location box is a fixed opaque grey at full alpha, whatever the
            // settings say.
            m_stroke_color = 0xff888888; //#888888
            m_stroke_alpha = 255;

            float box_font_title_size, box_font_subtitle_size, box_label_size;


            // Font sizes fall back to 16, 14 and 9 when their keys are missing.
            // TextView.setTextSize(float) treats them as scaled pixels.
            if (SettingsManager.getInstance().containsKey("app_std_title_box_size"))
            {
                box_font_title_size = Float.parseFloat(SettingsManager.getInstance().get("app_std_title_box_size"));
            }
            else
            {
                box_font_title_size = 16;
            }

            if (SettingsManager.getInstance().containsKey("app_std_subtitle_box_size"))
            {
                box_font_subtitle_size = Float.parseFloat(SettingsManager.getInstance().get("app_std_subtitle_box_size"));
            }
            else
            {
                box_font_subtitle_size = 14;
            }

            if (SettingsManager.getInstance().containsKey("app_std_label_box_size"))
            {
                box_label_size = Float.parseFloat(SettingsManager.getInstance().get("app_std_label_box_size"));
            }
            else
            {
                box_label_size = 9;
            }

            int customPadding = getResources().getDimensionPixelOffset(R.dimen.default_margin);
            int stroke_width = 2;

            // With full-width boxes, the margins and the box stroke both drop to 0, so the box
            // reaches the screen edges.
            if (SettingsManager.getInstance().get("app_std_box_full_width").equalsIgnoreCase("yes"))
            {
                customPadding = 0;
                stroke_width = 0;
            }

            // Places the scroll container under the header, with customPadding on all four sides.
            ScrollView mainScrollContainer = (ScrollView) bookingView.findViewById(R.id.booking_day_main_scroll_container);
            RelativeLayout.LayoutParams customPadLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            customPadLayoutParams.setMargins(customPadding, customPadding, customPadding, customPadding);
            customPadLayoutParams.addRule(RelativeLayout.BELOW, R.id.header_container);
            mainScrollContainer.setLayoutParams(customPadLayoutParams);

            LinearLayout detailContainer = (LinearLayout) bookingView.findViewById(R.id.detail_container_day_selection);
            RelativeLayout main_layout = (RelativeLayout) findViewById(R.id.placeDetail);
            // Reuses the existing layout params of placeDetail. The cast requires its parent in
            // the layout to be a LinearLayout.
            LinearLayout.LayoutParams listViewbLayoutParams = (LinearLayout.LayoutParams) main_layout.getLayoutParams();
            listViewbLayoutParams.setMargins(customPadding, customPadding, customPadding, customPadding);
            main_layout.setLayoutParams(listViewbLayoutParams);
            // Rounded box behind the day rows, built from the radius, colour, alpha and stroke
            // computed above.
            GradientDrawable m_lv_gd_bg = CustomGradientDrawable.getShapedDrawable(m_border_radius, m_bg_color, m_stroke_color, m_alpha, m_stroke_alpha, stroke_width, null);
            detailContainer.setBackgroundDrawable(m_lv_gd_bg);

            // The spinner stays visible and the detail stays hidden until a load path shows the
            // location.
            locationDetailPBar = (LinearLayout) bookingView.findViewById(R.id.progressBar);
            pBarOnLocationDetail = (SpinnerView) bookingView.findViewById(R.id.pBarOnLocation);
            pBarOnLocationDetail.setIconColorByKey("app_booking_label_color");
            tvLoadingLocation = (TextView) bookingView.findViewById(R.id.idLocationLoad);
            tvLoadingLocation.setText(getString(R.string.location_loading_text));
            locationDetailPBar.setVisibility(View.VISIBLE);
            locationDetailLayout = (LinearLayout) bookingView.findViewById(R.id.display_location_detail);
            locationDetailLayout.setVisibility(View.GONE);

            int detailBg = 0, tap_bg = 0, title_color = 0, subtitle_color = 0;
            // "clear" gives 0 for these two backgrounds, which is the same int as
            // Color.TRANSPARENT.
            if (SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg").equalsIgnoreCase("clear"))
            {
                detailBg = 0;
            }
            else
            {
                detailBg = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg_onpress").equalsIgnoreCase("clear"))
            {
                tap_bg = 0;
            }
            else
            {
                tap_bg = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg_onpress"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_choose_location_title_color").equalsIgnoreCase("clear"))
            {
                title_color = Color.TRANSPARENT;
            }
            else
            {
                title_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_title_color"));
            }
            if (SettingsManager.getInstance().get("app_std_booking_choose_location_subtitle_color").equalsIgnoreCase("clear"))
            {
                subtitle_color = Color.TRANSPARENT;
            }
            else
            {
                subtitle_color = ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_subtitle_color"));
            }

            // One drawable serves as the background for both the detail layout and its loading
            // placeholder.
            Drawable drawable = Utils.getCustomDrawable(this, detailBg, detailBg, 0xff888888, 0.0f, 3.0f, 0.0f);
            locationDetailLayout.setBackgroundDrawable(drawable);
            locationDetailPBar.setBackgroundDrawable(drawable);

            tvTitle = (TextView) findViewById(R.id.tvPlaceName);
            tvTitle.setTextSize(box_font_title_size);
            tvTitle.setTextColor(title_color);

            tvSubtitle = (TextView) findViewById(R.id.tvAddress);
            tvSubtitle.setTextSize(box_font_subtitle_size);
            tvSubtitle.setTextColor(subtitle_color);

            cityIcon = (AwesomeTextView) findViewById(R.id.tvIconPlace);
            cityIcon.setIconColor(subtitle_color);
            tvCity = (TextView) findViewById(R.id.tvCityName);
            tvCity.setTextSize(box_label_size);
            tvCity.setTextColor(subtitle_color);

            // Internal links get no change-club control. changeClubLayout then stays null, and the
            // later visibility updates check for that.
            if (isInternalLink)
            {
            }
            else
            {
                // The marker icon, the label and the surrounding layout all use
                // changeClubListener, so a tap on any of them opens the location chooser.
                changeClubLayout = (LinearLayout) main_layout.findViewById(R.id.changePlace);
                View separatorBar = (View) findViewById(R.id.bar);
                separatorBar.setBackgroundColor(0xff888888);
                View selectPlaceTvs = (View) main_layout.findViewById(R.id.selectPlaceTvs);
                AwesomeTextView iconClub = (AwesomeTextView) selectPlaceTvs.findViewById(R.id.tvIconMarker);
                iconClub.setIconByKey("icon_marker_location");
                iconClub.setIconColor(title_color);
                iconClub.setIconSize(24);
                iconClub.setOnClickListener(changeClubListener);
                TextView changePlace = (TextView) selectPlaceTvs.findViewById(R.id.tvChangeClub);
                // Two-line label built from the "choose" and "club" strings.
                changePlace.setText(getString(R.string.choose) + "\n" + getString(R.string.club));
                changePlace.setTextSize(box_font_subtitle_size);
                changePlace.setTextColor(title_color);
                changePlace.setOnClickListener(changeClubListener);
                // Transparent when at rest and tap_bg while pressed, because the normal colour
                // passed in is 0.
                Drawable tap_gd = Utils.getCustomDrawable(this, 0, tap_bg, 0xff888888, 0.0f, 3.0f, 0.0f);
                changeClubLayout.setClickable(true);
                changeClubLayout.setBackgroundDrawable(tap_gd);
                changeClubLayout.setOnClickListener(changeClubListener);
            }

            //set density
            density = getDensity();

            // Rows after the first two share these two drawables; each row wraps them in its own
            // StateListDrawable.
            Drawable normalButtonBg = Utils.getCustomDrawable(this, day_button_bg_color, day_button_bg_color, day_button_border_color, 0.0f, 3.0f, 0.0f);
            Drawable normalButtonBgPressed = Utils.getCustomDrawable(this, ClickableLayout.getDarkencolor(day_button_bg_color), ClickableLayout.getDarkencolor(day_button_bg_color), day_button_border_color, 0.0f, 3.0f, 0.0f);

            // The loop reads indices 0 to 6, so this list must hold at least seven names. Index 0
            // is styled as today and index 1 as tomorrow.
            ArrayList<String> weekDays = DateUtil.getDayList(mContext);

            int default_margin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
            int default_margin_small = getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
            int default_margin_tiny = getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny);

            for (int i = 0; i < 7; i++)
            {
                // Creation of clickable layout, included the one on the top for Today
                RelativeLayout dayLayout = new RelativeLayout(getActivity());
                // The row's id is its index, and the click handler sends view.getId() as
                // "selectedDay"; the third row, for example, sends 2.
                dayLayout.setId(i);
                // With a density of 2.0 the row is 48 * 2.0 = 96 px tall.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density));
                layoutParams.setMargins(0, default_margin_small, 0, 0);
                dayLayout.setLayoutParams(layoutParams);

                TextView day = new TextView(getActivity());
                RelativeLayout.LayoutParams tViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (48 * density));
                tViewParams.setMargins(default_margin, 0, 0, 0);
                tViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Keeps the day name to the left of the disclosure icon. Every row gives its icon
                // the same id, which is unique within that row's own RelativeLayout.
                tViewParams.addRule(RelativeLayout.LEFT_OF, R.id.id);
                day.setGravity(Gravity.CENTER_VERTICAL);
                day.setLayoutParams(tViewParams);
                day.setTypeface(null, Typeface.BOLD);

                day.setText(Utils.capitalizeFirstLetter(weekDays.get(i)));
                dayLayout.addView(day);

                AwesomeTextView forward = new AwesomeTextView(getActivity());
                forward.setId(R.id.id);
                forward.setIconByKey("icon_disclosure1");
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (48 * density));
                iconParams.setMargins(default_margin, 0, default_margin, 0);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The two gravity flags use separate bits, so + gives the same value as |: 0x05 +
                // 0x10 = 0x15.
                forward.setGravity(Gravity.RIGHT + Gravity.CENTER_VERTICAL);
                forward.setLayoutParams(iconParams);

                dayLayout.addView(forward);

                // Today and tomorrow each get their own colours. The pressed look is the
                // background colour darkened by ClickableLayout.getDarkencolor, with the same
                // border.
                if (i == 0)
                {
                    //setting background to the object for background color, border, border radius and state change
                    Drawable gd = Utils.getCustomDrawable(this, today_button_bg_color, today_button_bg_color, today_button_border_color, 0.0f, 3.0f, 0.0f);
                    Drawable gdPressed = Utils.getCustomDrawable(this, ClickableLayout.getDarkencolor(today_button_bg_color), ClickableLayout.getDarkencolor(today_button_bg_color), today_button_border_color, 0.0f, 3.0f, 0.0f);
                    StateListDrawable states = new StateListDrawable();
                    // StateListDrawable uses the first state that matches, so the pressed entry
                    // must come before the empty catch-all entry, or the pressed look would never
                    // appear.
                    states.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
                    states.addState(new int[]{}, gd);
                    dayLayout.setBackgroundDrawable(states);
                    //setting the text and icon color.
                    forward.setIconColor(today_button_text_color);
                    day.setTextColor(today_button_text_color);
                }
                else if (i == 1)
                {
                    //setting background to the object for background color, border, border radius and state change
                    Drawable gd = Utils.getCustomDrawable(this, tomorrow_button_bg_color, tomorrow_button_bg_color, tomorrow_button_border_color, 0.0f, 3.0f, 0.0f);
                    Drawable gdPressed = Utils.getCustomDrawable(this, ClickableLayout.getDarkencolor(tomorrow_button_bg_color), ClickableLayout.getDarkencolor(tomorrow_button_bg_color), tomorrow_button_border_color, 0.0f, 3.0f, 0.0f);
                    StateListDrawable states = new StateListDrawable();
                    states.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
                    states.addState(new int[]{}, gd);
                    dayLayout.setBackgroundDrawable(states);
                    //setting the text and icon color.
                    forward.setIconColor(tomorrow_button_text_color);
                    day.setTextColor(tomorrow_button_text_color);
                }
                else
                {
                    StateListDrawable notmalStateList = new StateListDrawable();
                    notmalStateList.addState(new int[]{android.R.attr.state_pressed}, normalButtonBgPressed);
                    notmalStateList.addState(new int[]{}, normalButtonBg);
                    dayLayout.setBackgroundDrawable(notmalStateList);
                    //setting the text and icon color.
                    forward.setIconColor(day_button_text_color);
                    day.setTextColor(day_button_text_color);
                }

                dayLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (view != null)
                        {
                            // Debounce: the first tap sets the lock, and a timer clears it 1500 ms
                            // later, so any taps in between are ignored. onPseudoRestart can clear
                            // the lock sooner.
                            if (!isButtonClicked)
                            {
                                isButtonClicked = true;
                                // While locations are still loading, nothing opens, but the lock
                                // and its timer are still armed below.
                                if (!isDataLoading)
                                {
                                    // With no location chosen, the tap does nothing; this happens,
                                    // for example, when the first fetch found no row flagged as
                                    // default.
                                    if (Utils.isNotEmpty(default_location))
                                    {
                                        // True routes the user through the login screen first; the
                                        // extras are copied so that the login flow can continue to
                                        // booking.
                                        boolean showIn4You = getBoolInForYou();

                                        if (showIn4You)
                                        {
                                            Intent intent = new Intent(BookingDaySelectionActivity.this, new LoginRouter().getLoginClass());
                                            Utils.copyBundleValue("default_location", default_location, intent);
                                            Utils.copyBundleValue("selectedDay", view.getId(), intent);
                                            Utils.copyBundleValue(UserData.KEY_TOKEN, token, intent);
                                            Utils.copyBundleValue("fromBookingView", true, intent);
                                            Utils.copyBundleValue("days", weekDays, intent);
                                            Utils.copyBundleValue("isChild", true, intent);
                                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDaySelectionActivity.this, intent);
                                        }
                                        else
                                        {
                                            // Direct route to the booking pager, using the same
                                            // location, day list, selected day index and token.
                                            Intent intent = new Intent(BookingDaySelectionActivity.this, BookingViewPagerActivity.class);
                                            intent.putExtra("default_location", default_location);
                                            intent.putStringArrayListExtra("days", weekDays);
                                            intent.putExtra("selectedDay", view.getId());
                                            intent.putExtra(UserData.KEY_TOKEN, token);
                                            Utils.copyBundleValue("isChild", true, intent);
                                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDaySelectionActivity.this, intent);
                                        }
                                    }

                                }

                                // A new Timer is made for each accepted tap. Its task runs on the
                                // timer's own thread after 1500 ms and only resets the lock.
                                Timer mTimer = new Timer();
                                mTimer.schedule(new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        isButtonClicked = false;
                                    }
                                }, 1500);

                            }
                        }
                    }
                });

                detailContainer.addView(dayLayout);
            }

            // Internal links draw the location from the cached rows right away. Any other case
            // starts a server fetch; onResume, which follows onCreate, cancels that task and
            // starts another one.
            if (isInternalLink)
            {
                displayLocationDetail();
            }
            else
            {
                // Started fresh here because parseJSON appends every parsed page to this set.
                mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

                genericLoadStatus = true;
                if (locationsTask != null)
                {
                    locationsTask.cancel(true);
                }

                isDataLoading = true;

                locationsTask = new LocationsTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }

        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Callback used by Logout when the chosen location changes.
     */
    private interface LogoutListener
    {
        void onLogout();
    }

    /**
     * Returns true only when there is network, no "in4u_login_status" is stored, no "auth_success"
     * token is stored, and hasInForYouLogin() is true. For example, an empty status and an empty
     * token with network present give true, and the day tap then opens the login screen.
     */
    private boolean getBoolInForYou()
    {
        String status = mAppPreference.getString("in4u_login_status");
        boolean popupAlreadyShowed = true;

        if (Utils.isEmpty(status))
        {
            popupAlreadyShowed = false;
        }

        boolean authenTicationSucceed = false;

        String authSuccess = mAppPreference.getString("auth_success");

        if (Utils.isNotEmpty(authSuccess))
        {
            authenTicationSucceed = true;
        }

        return haveNetConnection() && !popupAlreadyShowed && !authenTicationSucceed && hasInForYouLogin();
    }

    /**
     * Calls onFakeRestart on whichever of CoursesListActivity and LocationsHomeActivity currently
     * returns an instance. When both return null, nothing happens.
     */
    private class Logout implements LogoutListener
    {
        @Override
        public void onLogout()
        {
            if ((CoursesListActivity.getCoursesListActivity() != null) && (LocationsHomeActivity.getLocationsHomeActivity() != null))
            {
                CoursesListActivity.getCoursesListActivity().onFakeRestart();
                LocationsHomeActivity.getLocationsHomeActivity().onFakeRestart();
            }
            else if ((CoursesListActivity.getCoursesListActivity() != null) && (LocationsHomeActivity.getLocationsHomeActivity() == null))
            {
                CoursesListActivity.getCoursesListActivity().onFakeRestart();
            }
            else if ((CoursesListActivity.getCoursesListActivity() == null) && (LocationsHomeActivity.getLocationsHomeActivity() != null))
            {
                LocationsHomeActivity.getLocationsHomeActivity().onFakeRestart();
            }
        }
    }


    /**
     * Builds the location chooser from the cached rows; the cursor is handed to Utils.manageCursor
     * as soon as converter has read it.
     */
    private void showPopup(BookingDaySelectionActivity activityCtx)
    {
        if (activityCtx != null)
        {
            try
            {
                Cursor locations = mDatabaseHelper.getLocations();
                popup = new ChangeLocationPopup(activityCtx, converter(locations));
                Utils.manageCursor(locations);
                // A null default is replaced with an empty string before the chooser opens.
                if (default_location == null)
                {
                    default_location = "";
                }

                popup.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        // On dismiss, reads "default_location_id" again and walks the cached rows,
                        // matching case-insensitively. At the first match it redraws the labels,
                        // tells the other screens through Logout, and stops. With no match, the
                        // labels stay as they were and no screen is told.
                        Cursor locations_cursor = mDatabaseHelper.getLocations();
                        locations_cursor.moveToFirst();

                        while (!locations_cursor.isAfterLast())
                        {
                            default_location = mAppPreference.getString("default_location_id");

                            if (locations_cursor.getString(locations_cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location))
                            {
                                tvTitle.setText(locations_cursor.getString(locations_cursor.getColumnIndex("name")));
                                String addressParsed = Utils.capitalizeFirstLetters(locations_cursor.getString(locations_cursor.getColumnIndex("address")));
                                tvSubtitle.setText(WordUtils.capitalize(addressParsed));
                                String location_city = locations_cursor.getString(locations_cursor.getColumnIndex("city"));
                                if (Utils.isNotEmpty(location_city))
                                {
                                    cityIcon.setIconByKey("icon_marker_location");
                                    tvCity.setText(WordUtils.capitalize(location_city));
                                    cityIcon.setVisibility(View.VISIBLE);
                                    tvCity.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    cityIcon.setVisibility(View.INVISIBLE);
                                    tvCity.setVisibility(View.INVISIBLE);
                                }

                                Logout logutEvent = new Logout();
                                logutEvent.onLogout();

                                break;
                            }
                            else
                            {
                                locations_cursor.moveToNext();
                            }
                        }
                        Utils.manageCursor(locations_cursor);
                        // Clearing the field lets changeClubListener open the chooser again.
                        popup = null;
                    }
                });

                popup.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the chooser only when no load is running, no chooser is already open, getActivity() is
     * non-null, and app_locations holds more than one row.
     */
    private View.OnClickListener changeClubListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (!isDataLoading)
            {
                if (popup == null)
                {
                    if (getActivity() != null)
                    {
                        if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1)
                        {
                            showPopup(BookingDaySelectionActivity.this);
                        }
                    }
                }
            }
        }
    };

    /**
     * Every resume fetches the locations again, with false passed as loadStatus, and cancels any
     * fetch still running. isDataLoading blocks taps until the new result is drawn.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            isDataLoading = true;
            if (locationsTask != null)
            {
                locationsTask.cancel(true);
            }
            locationsTask = new LocationsTask(false);
            locationsTask.run(locationsTask.setupRequest());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * pseudo onRestart: releases the day button click lock
     */
    public void onPseudoRestart()
    {
        // Lets a day tap go through at once, without waiting out the 1500 ms timer.
        isButtonClicked = false;
    }


    /**
     * Redraws the location labels from the cached rows and the current "default_location_id"
     * preference, and resets the base-class load flags. It starts no fetch.
     */
    public void onFakeRestart()
    {
        Log("onFakeRestart Booking");
        if (haveNetConnection())
        {
            haveNet = true;
        }
        else
        {
            haveNet = false;
        }

        genericLoad = true;
        ptrTriggered = false;
        if (offlineBody != null)
        {
            offlineBody.setVisibility(View.GONE);
        }

        hideProgressDialog();
        Cursor locations_cursor = mDatabaseHelper.getLocations();
        locations_cursor.moveToFirst();

        // Unlike the dismiss listener, this loop does not stop at a match, so every row is
        // checked; if several rows match, the last one sets the labels.
        while (!locations_cursor.isAfterLast())
        {
            default_location = mAppPreference.getString("default_location_id");

            if (locations_cursor.getString(locations_cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location))
            {
                tvTitle.setText(locations_cursor.getString(locations_cursor.getColumnIndex("name")));
                String addressParsed = Utils.capitalizeFirstLetters(locations_cursor.getString(locations_cursor.getColumnIndex("address")));
                tvSubtitle.setText(WordUtils.capitalize(addressParsed));
                String location_city = locations_cursor.getString(locations_cursor.getColumnIndex("city"));
                if (Utils.isNotEmpty(location_city))
                {
                    cityIcon.setIconByKey("icon_marker_location");
                    tvCity.setText(WordUtils.capitalize(location_city));
                    cityIcon.setVisibility(View.VISIBLE);
                    tvCity.setVisibility(View.VISIBLE);
                }
                else
                {
                    cityIcon.setVisibility(View.INVISIBLE);
                    tvCity.setVisibility(View.INVISIBLE);
                }
            }
            locations_cursor.moveToNext();
        }

        Utils.manageCursor(locations_cursor);

    }

    /**
     * May return null, or an instance that has already been destroyed, because the field is only
     * assigned in onCreate.
     */
    public static BookingDaySelectionActivity getBookingDaySelectionActivity()
    {
        return bookingActivity;
    }


    /**
     * Draws the cached row whose uniqueid equals default_location, with a case-sensitive match. If
     * there are any rows, the spinner is hidden and the detail shown even when none of them match.
     * With no rows, the offline toast for the default location is shown.
     */
    private void displayLocationDetail()
    {
        Cursor locations_cursor = mDatabaseHelper.getLocations();
        locations_cursor.moveToFirst();

        if (locations_cursor.getCount() > 0)
        {
            while (!locations_cursor.isAfterLast())
            {
                if (locations_cursor.getString(locations_cursor.getColumnIndex("uniqueid")).equals(default_location))
                {
                    tvTitle.setText(locations_cursor.getString(locations_cursor.getColumnIndex("name")));

                    String addressParsed = Utils.capitalizeFirstLetters(locations_cursor.getString(locations_cursor.getColumnIndex("address")));

                    tvSubtitle.setText(WordUtils.capitalize(addressParsed));
                    String location_city = locations_cursor.getString(locations_cursor.getColumnIndex("city"));
                    if (Utils.isNotEmpty(location_city))
                    {
                        cityIcon.setIconByKey("icon_marker_location");
                        tvCity.setText(WordUtils.capitalize(location_city));
                        cityIcon.setVisibility(View.VISIBLE);
                        tvCity.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        cityIcon.setVisibility(View.INVISIBLE);
                        tvCity.setVisibility(View.INVISIBLE);
                    }
                }
                locationDetailPBar.setVisibility(View.GONE);
                locationDetailLayout.setVisibility(View.VISIBLE);
                locations_cursor.moveToNext();
            }
        }
        else
        {
            showOfflineToastForDefaultLocation();
        }

        Utils.manageCursor(locations_cursor);
    }

    /**
     * Fetch of the location list, started with run(setupRequest()). The rows are stored and
     * deleted on the background thread, and the labels are drawn through onPrePostExecute, which
     * is posted to the UI thread.
     */
    private class LocationsTask extends AsyncTask
    {
        LocationsTask(boolean loadStatus)
        {
            super(BookingDaySelectionActivity.this.getActivity(), false);
        }

        @Override
        protected Void doInBackground(final String... urls)
        {

            // urls[0] is the URL from setupRequest.
            Logger.onChannel(Channel.DEBUG, "# URL CALLED: " + urls[0]);

            try
            {
                // Without network, nothing is requested or stored, and onPrePostExecute is not
                // posted.
                if (haveNet)
                {
                    // parseJSON returns null for a body that cannot be parsed; the for loop below
                    // then throws a NullPointerException, which the catch sends to
                    // handleExceptions.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(BookingDaySelectionActivity.this.getActivity(), urls[0], offlineBody, loadingDialog));

                    Logger.onChannel(Channel.DEBUG, "# RESPONSES...");
                    for (ConcurrentHashMap<String, String> entry : mDataSet)
                    {
                        HashMapUtils.printStringMap(entry);
                    }

                    // Inserts or updates the fetched rows, then removes the ids that parseJSON
                    // collected from the response's "deleted" array.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");


                    hideAd();
                    // Views may only be changed on the main thread, so drawing the result is
                    // posted there.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onPrePostExecute(mDataSet);
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                handleExceptions(offlineBody, loadingDialog, "nonet");
            }

            return null;
        }

        /**
         * Picks the location to show, sets whether the change-club control is visible, and clears
         * isDataLoading so that day taps work again.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
        {

            try
            {

                // With no default yet, the row whose "default_location" column is "1" becomes the
                // default. Its uniqueid is saved to the preference and to the field, and its
                // labels are drawn.
                if (Utils.isEmpty(default_location))
                {

                    Cursor locations_cursor = mDatabaseHelper.getLocations();
                    locations_cursor.moveToFirst();

                    while (!locations_cursor.isAfterLast())
                    {
                        if (locations_cursor.getString(locations_cursor.getColumnIndex("default_location")).equals("1"))
                        {

                            mAppPreference.putString("default_location_id", locations_cursor.getString(locations_cursor.getColumnIndex("uniqueid")));
                            default_location = locations_cursor.getString(locations_cursor.getColumnIndex("uniqueid"));

                            String location_name = locations_cursor.getString(locations_cursor.getColumnIndex("name")).trim();
                            String location_address = Utils.capitalizeFirstLetters(locations_cursor.getString(locations_cursor.getColumnIndex("address")).trim());
                            String location_city = locations_cursor.getString(locations_cursor.getColumnIndex("city")).trim();

                            tvTitle.setText(location_name);
                            tvSubtitle.setText(WordUtils.capitalize(location_address));
                            if (Utils.isNotEmpty(location_city))
                            {
                                tvCity.setText(WordUtils.capitalize(location_city));
                                cityIcon.setIconByKey("icon_marker_location");

                                cityIcon.setVisibility(View.VISIBLE);
                                tvCity.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                tvCity.setVisibility(View.INVISIBLE);
                                cityIcon.setVisibility(View.INVISIBLE);
                            }

                            locationDetailLayout.setVisibility(View.VISIBLE);
                            locationDetailPBar.setVisibility(View.GONE);
                        }
                        locations_cursor.moveToNext();
                    }

                    // The offline toast needs all four conditions: no result, no network, not a
                    // generic load, and at least one cached row.
                    if (result == null && !haveNet && !genericLoadStatus && locations_cursor.getCount() > 0)
                    {
                        showOfflineToast();
                    }

                    if (genericLoadStatus && haveNet)
                    {
                        offlineBody.setVisibility(View.GONE);
                    }

                    Utils.manageCursor(locations_cursor);

                }
                else
                {
                    // default location already set, only display the detail;
                    displayLocationDetail();
                }


                // The change-club control is only shown when there is more than one location to
                // choose from.
                if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1)
                {
                    if (changeClubLayout != null)
                    {
                        changeClubLayout.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (changeClubLayout != null)
                    {
                        changeClubLayout.setVisibility(View.GONE);
                    }
                }

                // Both paths end with the detail shown and the loading flag cleared.
                locationDetailPBar.setVisibility(View.GONE);
                locationDetailLayout.setVisibility(View.VISIBLE);

                isDataLoading = false;

                // No default could be chosen and nothing was fetched without network, so the user
                // is told that no location is available.
                if (Utils.isEmpty(default_location) && result == null && !haveNetConnection())
                {
                    showOfflineToastForDefaultLocation();
                }
            }
            catch (Exception e)
            {
                // On any failure the detail is still shown and the loading flag cleared, so the
                // screen does not stay stuck on the spinner with taps blocked.
                e.printStackTrace();
                locationDetailLayout.setVisibility(View.VISIBLE);
                locationDetailPBar.setVisibility(View.GONE);
                isDataLoading = false;
                handleExceptions(offlineBody, loadingDialog, "nonet");


            }

        }

        @Override
        public String setupRequest()
        {
            // The GPS coordinates are joined into the query by string concatenation, and the
            // result size is fixed at 100.
            return getBaseUrl("getlocations") + "&lat=" + gps.getLatitude() + "&lng=" + gps.getLongitude() + "&limit=100";
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Hides the progress dialog after the background work, whatever the outcome.
            hideProgressDialog();
        }
    }

    @Override
    public Activity getActivity()
    {
        // When launched with "fromParent" set to "yes", the tab parent is used as the activity;
        // otherwise the base class's activity field is used.
        return getIntent().hasExtra("fromParent")
                && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")
                ? (TabGroupActivity) getParent() : activity;
    }

    @Override
    public void resetParams()
    {
    }

    @Override
    public void offlineListView()
    {
    }

    @Override
    public void populateListView
            (CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
    {
    }

    @Override
    public void setVariablesForDataSets()
    {
    }

    /**
     * 0 because this screen inflates no list rows.
     */
    @Override
    public int getRowLayout()
    {
        return 0;
    }

    @Override
    protected void onStop()
    {
        // Ends the FlurryAgent session that onStart registers.
        FlurryAgent.onEndSession(this);
        super.onStop();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    /**
     * Parses a response of the form {"data":[{...}], "next":..., "deleted":[...]}. Each object in
     * "data" becomes a map of its keys to optString values. "next" sets the paging URL, and
     * "deleted" fills mDeleteSet, but only while loadMore is false.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String s)
    {

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON
                = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try
        {
            JSONObject jObject = new JSONObject(s);
            @SuppressWarnings("unchecked")
            Iterator<String> keys = jObject.keys();
            // Reset first, so that a response without "next" leaves an empty string, which the
            // check below then turns into "EOF".
            nextDataUrl = "";

            while (keys.hasNext())
            {
                String currentKey = keys.next();
                if (currentKey.equalsIgnoreCase("data"))
                {
                    JSONArray mJSONData = jObject.getJSONArray(currentKey);
                    for (int i = 0; i < mJSONData.length(); i++)
                    {
                        JSONObject innerJObject = mJSONData.getJSONObject(i);
                        @SuppressWarnings("unchecked")
                        Iterator<String> innerKeys = innerJObject.keys();
                        ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
                        while (innerKeys.hasNext())
                        {
                            String currentInnerKey = innerKeys.next();
                            dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
                        }
                        mDataSetJSON.add(dataMap);
                    }
                }
                else if (currentKey.equalsIgnoreCase("next"))
                {
                    nextDataUrl = jObject.optString(currentKey);
                }
                else if (!loadMore && currentKey.equalsIgnoreCase("deleted"))
                {
                    if (mDeleteSet != null)
                    {
                        // The previous ids are cleared, so mDeleteSet only ever holds the ids from
                        // the latest response.
                        mDeleteSet.clear();
                    }
                    JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
                    for (int d = 0; d < mJSONDelete.length(); d++)
                    {
                        String innerItem = mJSONDelete.optString(d);
                        mDeleteSet.add(innerItem);
                    }
                }
            }

            // Paging rule: more than 9 rows plus a "next" value other than "" and "EOF" turns
            // loadMore on. For example, 10 rows with a next URL continue paging, while 9 rows set
            // nextDataUrl to "EOF".
            sizeLimit = mDataSetJSON.size();

            if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
            {
                loadMore = true;
                ptrTriggered = false;
            }
            else
            {
                loadMore = false;
                nextDataUrl = "EOF";
            }

            // Rows are only added when the whole parse succeeds; an exception before this point
            // leaves mOnlineDataSet unchanged.
            mOnlineDataSet.addAll(mDataSetJSON);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any parse failure gives null, which the callers read as "no result".
            mDataSetJSON = null;
        }

        return mDataSetJSON;
    }

    /**
     * Cancels any session check still running before starting a new one; without network, nothing
     * runs.
     */
    private void executeSessionChecking()
    {
        if (haveNetConnection())
        {
            if (taskAuthInforYou != null)
            {
                taskAuthInforYou.cancel(true);
            }

            taskAuthInforYou = new AuthInForYouTask(mContext, false);
            taskAuthInforYou.run(taskAuthInforYou.setupRequest());
        }
    }

    /**
     * Removes the stored token, the credentials, the login status and the customer id. Each
     * removal's result is logged.
     */
    private void resetSession()
    {

        if (mAppPreference != null)
        {
            boolean tokenremoved = mAppPreference.removeString("auth_success");
            boolean usernameremoved = mAppPreference.removeString("inforu_username");
            boolean passwordremoved = mAppPreference.removeString("inforu_passwrod");
            boolean loginstatusremoved = mAppPreference.removeString("in4u_login_status");
            boolean customeridremoved = mAppPreference.removeString("customerid");

            Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenremoved);
            Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameremoved);
            Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordremoved);
            Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginstatusremoved);
            Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customeridremoved);
        }
    }

    /**
     * Checks the stored session. The response's "code" and "token" keys drive the handling in
     * parseJson.
     */
    private class AuthInForYouTask extends AsyncTask
    {
        public AuthInForYouTask(Context context, boolean genericLoad)
        {
            super(context, genericLoad);
        }

        @Override
        protected Void doInBackground(String... ulrs)
        {
            // Unlike LocationsTask, no network check is done here; a failed request reaches
            // parseJson, where a JSONException is only printed.
            parseJson(queryRESTurl(BaseAppActivity.activity, ulrs[0], offlineBody, loadingDialog));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            hideProgressDialog();
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
        {

        }

        @Override
        public String setupRequest()
        {
            return getBaseUrl("authin4u");
        }

        private void parseJson(String s)
        {
            try
            {
                JSONObject jObject = new JSONObject(s);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = jObject.keys();

                while (keys.hasNext())
                {
                    String currentKey = keys.next();
                    if (currentKey.equalsIgnoreCase("code"))
                    {
                        //checking code status for authentication
                        int response = jObject.optInt(currentKey);
                        // Only code 404 is acted on; any other code changes nothing.
                        if (response == 404)
                        {
                            String username = mAppPreference.getString("inforu_username");
                            String password = mAppPreference.getString("inforu_passwrod");

                            Log("USERNAME: " + username);

                            // Both stored credentials are needed for a silent login; if either is
                            // missing, the whole session is cleared instead.
                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
                            {
                                executeSilentLogin(username, password);
                            }
                            else
                            {
                                resetSession();
                            }
                        }


                    }
                    else if (currentKey.equalsIgnoreCase("message"))
                    {
                    }
                    else if (currentKey.equalsIgnoreCase("token"))
                    {
                        // This local token hides the activity's token field, which stays
                        // unchanged; only the preference is updated.
                        String token = jObject.optString(currentKey);
                        if (Utils.isNotEmpty(token))
                        {
                            mAppPreference.putString("auth_success", token);
                        }

                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the stored username and password, plus the app id from the "userid" setting, as form
     * fields. The task runs on the platform's thread pool executor, so it does not wait behind
     * other AsyncTasks.
     */
    private void executeSilentLogin(String username, String password)
    {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("usr", username);
            data.put("pwd", password);
            data.put("appid", SettingsManager.getInstance().get("userid"));

            try
            {
                if (haveNetConnection())
                {
                    if (authTask != null)
                    {
                        authTask.cancel(true);
                    }

                    authTask = new LoginAuthTask(data);
                    authTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{"https://api.example/auth/doin4ulogin.php?"});
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Platform AsyncTask that posts the login form and returns the response body; onPostExecute
     * then reads the code and the token from it.
     */
    private class LoginAuthTask extends android.os.AsyncTask<String, String, String>
    {
        private HashMap<String, String> mData = null;

        public LoginAuthTask(HashMap<String, String> data)
        {
            mData = data;
        }

        @Override
        protected String doInBackground(String... urls)
        {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);
            // Stays empty if anything fails, and onPostExecute treats an empty result as a failed
            // login.
            String responseText = "";

            try
            {
                if (mData != null)
                {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> entry : mData.entrySet())
                    {
                        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }

                    // The pairs are sent as an application/x-www-form-urlencoded body.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    try
                    {
                        HttpResponse response = httpclient.execute(httppost);
                        responseText = EntityUtils.toString(response.getEntity());
                        Log("RESPONSE received");
                    }
                    catch (UnknownHostException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return responseText;
        }

        @Override
        protected void onPostExecute(String result)
        {
            boolean authError = false;

            if (Utils.isNotEmpty(result))
            {
                try
                {
                    JSONObject jObject = new JSONObject(result);
                    @SuppressWarnings("unchecked")
                    Iterator<String> keys = jObject.keys();

                    while (keys.hasNext())
                    {
                        String currentKey = keys.next();
                        if (currentKey.equalsIgnoreCase("code"))
                        {
                            int code = jObject.optInt(currentKey);
                            // Code 104 clears the stored session; any other code is ignored.
                            if (code == 104)
                            {
                                resetSession();
                            }
                        }
                        else if (currentKey.equalsIgnoreCase("message"))
                        {
                        }
                        else if (currentKey.equalsIgnoreCase("token"))
                        {
                            // A non-empty token saves the token together with the credentials that
                            // were sent; an empty token is passed on as "noGo".
                            if (!authError)
                            {
                                String token = jObject.optString(currentKey);
                                if (Utils.isNotEmpty(token))
                                {
                                    saveInforUCredentials(token, mData);

                                }
                                else
                                {
                                    handleResult("noGo", "");
                                }
                            }
                            else
                            {
                                handleResult("noGo", "");
                            }
                        }
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    handleResult("noGo", "");
                }
            }
            else
            {
                handleResult("noGo", "");
            }

            // Runs after every outcome, so the dialog never outlives the login attempt.
            hideProgressDialog();
        }
    }

    /**
     * Saves nothing when the map is null or empty. The credentials are only saved when both "usr"
     * and "pwd" are present, while the token is saved whenever the map has any entries.
     */
    private void saveInforUCredentials(String token, HashMap<String, String> mData)
    {
        if (mData != null && mData.size() > 0)
        {
            Log("TOKEN IS SAVING");
            mAppPreference.putString("auth_success", token);

            if (mData.containsKey("usr") && mData.containsKey("pwd"))
            {
                mAppPreference.putString("inforu_username", mData.get("usr"));
                mAppPreference.putString("inforu_passwrod", mData.get("pwd"));
            }
        }
    }

    /**
     * alertType is not read, and only "noGo" is checked, so a call here changes no state.
     */
    private void handleResult(String result, String alertType)
    {
        if (result.equalsIgnoreCase("noGo"))
        {
            // a failed login needs no further handling
        }
    }


    /**
     * Cancels any earlier logout and requests the fixed logout URL rather than the one from
     * setupRequest; without network, nothing is sent.
     */
    private void executeInforyouLogout()
    {
        if (haveNetConnection())
        {
            if (taskLogout != null)
            {
                taskLogout.cancel(true);
            }

            taskLogout = new LogoutTask(mContext, true);
            taskLogout.run("https://api.example/auth/doin4ulogout.php?");
        }
    }

    private class LogoutTask extends AsyncTask
    {
        public LogoutTask(Context context, boolean genericLoad)
        {
            // The superclass is always given true, whatever genericLoad is passed in.
            super(context, true);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... ulrs)
        {
            parseJson(queryRESTurl(BaseAppActivity.activity, ulrs[0], offlineBody, loadingDialog));
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult)
        {
            super.onPostExecute(unusedresult);
            hideProgressDialog();
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
        {
        }

        @Override
        public String setupRequest()
        {
            return getBaseUrl("authin4u");
        }

        private void parseJson(String s)
        {
            try
            {
                JSONObject jObject = new JSONObject(s);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = jObject.keys();

                while (keys.hasNext())
                {
                    String currentKey = keys.next();
                    if (currentKey.equalsIgnoreCase("code"))
                    {
                        int code = jObject.optInt(currentKey);
                        // Only code 200 clears the local login, and it does so on the UI thread.
                        if (code == 200)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    logoutFromInforYou();
                                }
                            });
                        }
                    }
                    else if (currentKey.equalsIgnoreCase("message"))
                    {
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blanks the stored username and password; resetSession then removes those keys along with the
     * token, status and customer id.
     */
    private void logoutFromInforYou()
    {
        if (mAppPreference != null)
        {
            mAppPreference.putString("inforu_username", "");
            mAppPreference.putString("inforu_passwrod", "");
            resetSession();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels all four background tasks before the activity is torn down, so their results do
        // not reach views that are already gone. For the platform AsyncTask, cancel(true) also
        // stops its onPostExecute from running.
        if (taskAuthInforYou != null)
        {
            taskAuthInforYou.cancel(true);
        }

        if (authTask != null)
        {
            authTask.cancel(true);
        }

        if (locationsTask != null)
        {
            locationsTask.cancel(true);
        }

        if (taskLogout != null)
        {
            taskLogout.cancel(true);
        }

        super.onDestroy();
    }
}

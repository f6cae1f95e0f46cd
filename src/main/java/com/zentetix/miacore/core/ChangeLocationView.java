/*
 * Compound header bar that shows the current default location and opens a location picker when
 * tapped. init() lays out a vertical title and subtitle block on the left and, on the right, a
 * thin divider beside a marker icon and a choose-club label. It then applies colors, fonts and the
 * icon from IPConstants keys and fills the texts from AppPreference. A tap builds a
 * ChangeLocationPopup from the database locations, or from the filters when they are set, and
 * shows it. Dismissing the popup refreshes the texts from the preferences the adapter wrote and
 * notifies the listener with a freshly queried locations cursor. setParentActivity and
 * setmDatabaseHelper must be called before the first tap.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class ChangeLocationView extends LinearLayout implements ITable {
    private TextView title;
    private TextView subtitle;
    /**
     * Non-null only while a picker is open. The click handler checks it so that a second tap
     * cannot open another popup, and the dismiss listener clears it.
     */
    private ChangeLocationPopup popup;
    private Object default_location;
    private LinearLayout bar;
    private LinearLayout selectPTBox;
    private LinearLayout selectPlaceTvs;
    private AwesomeTextView tvIconMarker;
    private TextView tvChangeClub;
    private OnChangeLocationListener onChangeLocationListener;
    private Activity parentActivity;
    private LocationFilterItem filters;

    private SQLiteHelper mDatabaseHelper;
    private AppPreference mAppPreference;

    public ChangeLocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public ChangeLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ChangeLocationView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.BOTTOM);

        title = new TextView(this.getContext());
        subtitle = new TextView(this.getContext());
        LinearLayout titleWrapper = new LinearLayout(this.getContext());
        titleWrapper.setOrientation(LinearLayout.VERTICAL);
        titleWrapper.addView(title);
        titleWrapper.addView(subtitle);

        bar = new LinearLayout(this.getContext());
        bar.setGravity(Gravity.RIGHT);
        selectPTBox = new LinearLayout(this.getContext());
        LayoutParams selectPTBoxParams =
            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        selectPTBox.setGravity(Gravity.RIGHT);
        selectPTBox.setLayoutParams(selectPTBoxParams);
        // The divider is 2 px wide and as tall as the row, minus the top and bottom margins
        // computed below.
        LinearLayout.LayoutParams barParams =
            new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
        // Holds 10 raw pixels as a fallback if converting 10 dp fails; at density 2.0 the
        // conversion gives 20 px.
        int margin = 10;
        try {
            margin =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext()
                    .getApplicationContext().getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        barParams.topMargin = margin;
        barParams.bottomMargin = margin;
        bar.setLayoutParams(barParams);
        bar.setBackgroundColor(Color.parseColor("#cccccc"));
        selectPlaceTvs = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams selectPTParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        selectPTParams.gravity = Gravity.RIGHT;
        selectPlaceTvs.setLayoutParams(selectPTParams);
        selectPlaceTvs.setOrientation(LinearLayout.VERTICAL);
        selectPlaceTvs.setGravity(Gravity.RIGHT);

        tvIconMarker = new AwesomeTextView(this.getContext());
        tvIconMarker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        tvIconMarker.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvIconMarker.setGravity(Gravity.CENTER);
        tvIconMarker.setPadding(2, 2, 2, 2);
        ((LinearLayout.LayoutParams) tvIconMarker.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        tvChangeClub = new TextView(this.getContext());
        tvChangeClub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) tvChangeClub.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        tvChangeClub.setGravity(Gravity.CENTER);
        tvChangeClub.setPadding(2, 2, 2, 2);
        tvChangeClub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        selectPlaceTvs.addView(tvIconMarker);
        selectPlaceTvs.addView(tvChangeClub);

        bar.setGravity(Gravity.RIGHT);
        selectPTBox.addView(bar);
        selectPTBox.addView(selectPlaceTvs);
        this.addView(titleWrapper);
        this.addView(selectPTBox);

        // Taps are ignored while a popup is open, and showPopup does nothing while no parent
        // activity is set.
        super.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popup == null) {
                    showPopup(parentActivity);
                }
            }
        });

        // Every constructor runs the styling and then updateUI, so the texts show the stored
        // default location as soon as the view exists.
        this.setDefaultConf();
        this.updateUI();

    }

    private void setDefaultConf() {
        tvChangeClub.setText(this.getContext().getString(R.string.choose) + "\n"
                + this.getContext().getString(R.string.club));
        String background_color = IPConstants.getKeySafely("app_std_localized_header_view_bg_color");
        int bg_color = -1;
        // "clear" (transparent) leaves the layout's own background.
        bg_color = ColorParser.parseColor(background_color);
        // The colors below follow the same rule: a Color.TRANSPARENT result keeps the current
        // color and any other value replaces it.
        if (bg_color != Color.TRANSPARENT) {
            this.setBackgroundColor(bg_color);
        }
        int title_txt_color =
            ColorParser.parseColor(IPConstants
                .getKeySafely("app_std_localized_header_view_title_color"));
        if (title_txt_color != Color.TRANSPARENT) {
            title.setTextColor(title_txt_color);
        }
        // The subtitle color is read from the same key as the title color.
        int sub_title_txt_color =
            ColorParser.parseColor(IPConstants
                .getKeySafely("app_std_localized_header_view_title_color"));
        if (sub_title_txt_color != Color.TRANSPARENT) {
            subtitle.setTextColor(sub_title_txt_color);
        }
        String title_font = IPConstants.getKeySafely("app_std_localized_header_view_title_font");
        String sub_title_font =
            IPConstants.getKeySafely("app_std_localized_header_view_address_font");
        Typeface title_typeface =
            FontManager.getInstance(this.getContext()).getFont(title_font);
        Typeface sub_title_typeface =
            FontManager.getInstance(this.getContext()).getFont(sub_title_font);
        title.setTypeface(title_typeface);
        subtitle.setTypeface(sub_title_typeface);

        int marker_color =
            ColorParser.parseColor(IPConstants
                .getKeySafely("app_std_localized_header_view_icon_marker_location_color"));
        this.setIconColor(marker_color);

        String marker_icon = IPConstants.getKeySafely("icon_marker_location");
        this.setIconKey(marker_icon);

    }

    public void setBarbackgroundColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setText(String text) {
        this.tvChangeClub.setText(text);
    }

    public void setTextSize(int text_size) {
        // TextView.setTextSize(float) takes the value in sp, so passing 16 means 16 sp.
        this.tvChangeClub.setTextSize(text_size);
    }

    public void setTextColor(int text_color) {
        this.tvChangeClub.setTextColor(text_color);
    }

    public void setBackgroundListDrawable(StateListDrawable stateList) {
        // refreshDrawableState lets the new state list pick the drawable for the view's current
        // state before the view is redrawn.
        this.setBackgroundDrawable(stateList);
        this.refreshDrawableState();
        this.invalidate();
    }

    public void setIconKey(String icon_key) {
        tvIconMarker.setIconByKey(icon_key);
        tvIconMarker.invalidate();
    }

    public void setIconColor(int icon_color) {
        tvIconMarker.setIconColor(icon_color);
        tvIconMarker.invalidate();
    }

    public void setIconSize(int iconSize) {
        tvIconMarker.setIconSize(iconSize);
        tvIconMarker.invalidate();
    }

    private void showPopup(Activity activityCtx) {

        if (activityCtx != null) {
            try {
                // Requires mDatabaseHelper to be set. Exceptions thrown while the popup is built
                // or shown are printed, not rethrown.
                Cursor location_cursor = mDatabaseHelper.getLocations();
                popup = new ChangeLocationPopup(activityCtx, Utils.converter(location_cursor));
                // The cursor rows are converted to maps first, so Utils.manageCursor receives the
                // cursor only after it has been read.
                Utils.manageCursor(location_cursor);

                // A null default_location becomes an empty string once a popup is opened.
                if (default_location == null) {
                    default_location = "";
                }

                // setLocations replaces the database rows with the filter locations and rebuilds
                // the popup's view, so the filters take precedence when both exist.
                if (filters != null) {
                    popup.setLocations(filters);
                }

                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // Runs on every dismissal, whether a row was picked or the popup was
                        // closed some other way, so the listener may be told about an unchanged
                        // selection. A new cursor is queried for each call.
                        Cursor cursor = mDatabaseHelper.getLocations();
                        updateUI();
                        if (onChangeLocationListener != null) {
                            onChangeLocationListener.onLocationChanged(cursor);
                        }
                        // Clearing popup lets the click handler open a picker on the next tap.
                        popup = null;
                    }
                });

                // The popup is shown only after the optional filter rebuild, so the visible layout
                // matches the final rows.
                popup.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the name and address that the adapter stores on selection; before any selection they
     * are whatever AppPreference returns for unset keys.
     */
    private void updateUI() {
        String name = AppPreference.getInstance(this.getContext()).getString("default_location_name");
        String address =
            AppPreference.getInstance(this.getContext()).getString("default_location_address");
        title.setText(name);
        subtitle.setText(address);
    }

    /**
     * Called after each popup dismissal with a new cursor over the database locations.
     */
    public static interface OnChangeLocationListener {
        public abstract void onLocationChanged(Cursor cursor);
    }

    public SQLiteHelper getmDatabaseHelper() {
        return mDatabaseHelper;
    }

    /**
     * Must be set before the first tap, because showPopup and the dismiss listener both query
     * locations through it.
     */
    public void setmDatabaseHelper(SQLiteHelper mDatabaseHelper) {
        this.mDatabaseHelper = mDatabaseHelper;
    }

    public Object getDefault_location() {
        return default_location;
    }

    public void setDefault_location(Object default_location) {
        this.default_location = default_location;
    }

    public AppPreference getmAppPreference() {
        return mAppPreference;
    }

    public void setmAppPreference(AppPreference mAppPreference) {
        this.mAppPreference = mAppPreference;
    }

    public OnChangeLocationListener getOnChangeLocationListener() {
        return onChangeLocationListener;
    }

    public void setOnChangeLocationListener(OnChangeLocationListener onChangeLocationListener) {
        this.onChangeLocationListener = onChangeLocationListener;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    /**
     * Needed by the click handler: showPopup builds the popup with this activity and does nothing
     * while it is null.
     */
    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public LocationFilterItem getFilters() {
        return filters;
    }

    public void setFilters(LocationFilterItem filters) {
        this.filters = filters;
    }

}

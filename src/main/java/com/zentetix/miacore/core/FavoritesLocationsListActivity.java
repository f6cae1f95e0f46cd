/*
 * Lists the saved location favorites; tapping a row opens a location detail screen, and swiping a
 * row asks whether to cancel that favorite. Rows come from mDatabaseHelper under the "location"
 * type, go through converter into mOfflineDataSet, and are shown by a LocationsPOIArrayAdapter. An
 * empty result hides the list and shows the "nofavorite" state in offlineBody. onCreate, onResume
 * and onRestart each end in requery, so the list is rebuilt from the database whenever the
 * activity returns to the foreground. A table header, styled from IPConstants settings, is added
 * above the list once, and a Flurry session runs from onStart to onStop.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class FavoritesLocationsListActivity extends FavoritesListActivity {

    /**
     * Rebuilds the content on every resume, which also reloads the favorites. Any exception is
     * printed, and super.onResume is still reached.
     */
    @Override
    protected void onResume() {

        try {
            mainContainer.setBackgroundColor(Color.TRANSPARENT);
            onCreateContentView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity and mContext must be set before onCreateContentView, because it passes mContext
        // to FontManager for the nav text font.
        activity = this;
        mContext = activity;
        onCreateContentView();
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {
        mainContainer.setBackgroundColor(Color.TRANSPARENT);
        // The nav bar shows the favorite-cancel title string in a fixed colour, using the font
        // FontManager returns for an empty name.
        ableNavTextColor(getResources().getString(R.string.favorite_cancel_alert_title), ColorParser.parseColor("#333333"), FontManager.getInstance(mContext).getFont(""));

        // setOnItemClickListener replaces any earlier listener, so the repeated runs from onResume
        // still leave a single handler.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                try {
                    // The row id is narrowed to an int and mapped to the favorite's unique id. An
                    // ItemNotFoundException thrown anywhere in this block is printed, and the tap
                    // then does nothing.
                    String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
                    // A swipe takes priority over a tap and raises the cancel prompt for this id.
                    // A tap with an empty id opens nothing.
                    if (swipeDetector.swipeDetected()) {
                        onCancelAlert(uniqueID);
                    } else {
                        if (StringUtils.isNotEmpty(uniqueID)) {
                            // The detail class is looked up by name from the Controller factory.
                            // The extras mark the item as coming from favorites, carry its unique
                            // id, and set isChild to true.
                            final Intent info = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                            info.putExtra("from_favorite", "yes");
                            info.putExtra("uniqueid", uniqueID);
                            info.putExtra("isChild", true);
                            startActivity(info);
                        }
                    }
                } catch (ItemNotFoundException exe) {
                    exe.printStackTrace();
                }
            }

        });
        // addHeaderView is guarded by headerAdded, so only the first pass adds a header, while
        // query runs on every pass.
        addHeaderView();
        query();
    }

    @Override
    public void addHeaderView() {
        if (!headerAdded) {
            // The flag is set before any setup, so even if inflation or styling below throws,
            // later calls from onResume skip this block.
            headerAdded = true;
            tableHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.cc_table_header, null);
            tvHeaderTitle = (MarqueeTextView)tableHeader.findViewById(R.id.table_title_header);
            tableHeader.setVisibility(View.VISIBLE);
            tvHeaderTitle.setVisibility(View.VISIBLE);

            // The header is styled only when app_has_header is "yes" in any letter case. Otherwise
            // it is inflated but hidden.
            if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {
                if (IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {
                    // The helper returns the layout that is actually added, so tableHeader is
                    // reassigned. The custom-header setting passes the "locations" key; the plain
                    // path passes null.
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "locations");
                } else {
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                }
                // The title is set in stages and the last write wins. First comes the configured
                // locations title, or component when the list is categorised. A non-empty
                // title_header extra replaces it, and a string resource named after the result
                // replaces that.
                if (!isCategorised) {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_locations_view_title").toUpperCase(Locale.getDefault()));
                    } else {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_locations_view_title"));
                    }
                } else {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
                        tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
                    } else {
                        tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
                    }
                }

                if(Utils.isNotEmpty(getIntent().getStringExtra("title_header"))) {
                    tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));
                }
                // Replace the title with a string resource of the same name, if one exists
                try {
                    // getIdentifier returns 0 when no string has that name, and getString(0)
                    // throws Resources.NotFoundException, which is caught so the title stays as
                    // set. For example, a title of "Favorites" looks up a string named
                    // "favorites".
                    tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(), "string", getContext().getPackageName())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String headerFont = IPConstants.getKeySafely("app_std_title_header_font");
                    // Font, size and colour are all read before any setter runs. A size that fails
                    // Integer.parseInt therefore leaves the font, size and colour all unchanged.
                    int headerSize = Integer.parseInt(IPConstants.getKeySafely("app_std_title_header_size"));
                    int headerColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                    tvHeaderTitle.setTypeface(FontManager.getInstance(getContext()).getFont(headerFont));
                    tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerSize);
                    tvHeaderTitle.setTextColor(headerColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With headers switched off, the view is made GONE and removed, and is then still
                // added below as an invisible header.
                tableHeader.setVisibility(View.GONE);
                try {
                    mListView.removeHeaderView(tableHeader);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mListView.addHeaderView(tableHeader);
        }
    }

    @Override
    public void onRestart() {

        super.onRestart();

        activity = this;
        // Resets the same references as onCreate before reloading, since onRestart runs ahead of
        // onResume.
        mContext = activity;
        requery();
    }

    @Override
    public void query() {
        // First load and reload share the same path.
        requery();
    }

    @Override
    public void requery() {

        try {
            Cursor cursor = mDatabaseHelper.getFavorites("location");

            // A count of 0 hides the list and shows the empty state. Any positive count shows the
            // list, hides offlineBody and installs a new adapter over freshly converted rows.
            if (cursor.getCount() == 0) {

                mListView.setVisibility(View.GONE);
                handleExceptions(offlineBody, loadingDialog, "nofavorite");


            } else if (cursor.getCount() > 0) {
                mListView.setVisibility(View.VISIBLE);
                offlineBody.setVisibility(View.GONE);
                mOfflineDataSet = converter(cursor);

                mListView.setAdapter(new LocationsPOIArrayAdapter(getActivity(), R.layout.locations_list_row,
                        mOfflineDataSet));
            }
            // Utils.manageCursor receives the cursor only after converter has read it. If an
            // earlier step throws, the catch below skips this call.
            Utils.manageCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Ends the Flurry session that onStart registers through Utils.registerFlurryAgent.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

}

/*
 * Lists the saved point-of-interest favorites, opening the POI detail screen on a tap and the
 * cancel prompt on a swipe. requery reads favorites of type "poi" from mDatabaseHelper, converts
 * them into mOfflineDataSet, and binds them with the same LocationsPOIArrayAdapter and row layout
 * the location favorites use. If there are none, the list is hidden and offlineBody shows the
 * "nofavorite" state. Because onCreate, onResume and onRestart all reach requery, the list is
 * reloaded on every return to the foreground. A header configured from IPConstants is attached
 * once above the list, and the Flurry session spans onStart to onStop.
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

public final class FavoritesPOIsListActivity extends FavoritesListActivity {

    /**
     * Re-runs onCreateContentView on every resume, so the favorites are re-read from the database.
     * Errors are printed, and super.onResume still runs.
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
        // activity and mContext are set before building the content that uses them.
        activity = this;
        mContext = activity;
        onCreateContentView();
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {
        // The progress dialog is hidden at the start of every content build, so a resume dismisses
        // it as well as onCreate.
        hideProgressDialog();
        try {
            getIntent().getStringExtra("name");
        } catch (Exception e) {}

        mainContainer.setBackgroundColor(Color.TRANSPARENT);
        // Nav text is turned off for this list.
        disableNavText();

        // The listener set here replaces the one from any previous pass.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v,
                                    int position, long id) {
                try {
                    // The adapter row id is narrowed to an int before the unique-id lookup. An
                    // ItemNotFoundException aborts the tap after being printed.
                    String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
                    // A swipe raises the cancel prompt for this favorite. A plain tap navigates
                    // only when the id is non-empty.
                    if (swipeDetector.swipeDetected()) {
                        onCancelAlert(uniqueID);
                    } else {
                        if (StringUtils.isNotEmpty(uniqueID)) {
                            // The POI detail class comes from the Controller factory. The extras
                            // flag the favorites origin, pass the unique id, and set isChild to
                            // true.
                            final Intent info = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("POIDetailViewController"));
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
        // Only the first call builds the header, because of headerAdded. query reloads on every
        // call.
        addHeaderView();
        query();
    }

    @Override
    public void addHeaderView() {
        if (!headerAdded) {
            // The flag is raised before inflation, so an exception later in this block still stops
            // repeat attempts.
            headerAdded = true;
            tableHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.cc_table_header, null);
            tvHeaderTitle = (MarqueeTextView)tableHeader.findViewById(R.id.table_title_header);
            tableHeader.setVisibility(View.VISIBLE);
            tvHeaderTitle.setVisibility(View.VISIBLE);

            // Styling requires app_has_header to be "yes", compared without case. Otherwise the
            // header exists but is hidden.
            if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {
                if (IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {
                    // The returned view is what gets attached. Custom headers use the
                    // "info_points" key, and standard ones use null.
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "info_points");
                } else {
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                }
                // The title is overwritten in sequence. It starts as the points-of-interest title
                // from settings, or component for categorised lists. A non-empty title_header
                // extra replaces that, and finally a same-named string resource, if one exists,
                // replaces the result.
                if (!isCategorised) {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_points_of_interest_view_title").toUpperCase(Locale.getDefault()));
                    } else {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_points_of_interest_view_title"));
                    }
                } else {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
                        tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
                    } else {
                        tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
                    }
                }

                if (Utils.isNotEmpty(getIntent().getStringExtra("title_header"))) {
                    tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));
                }

                // Replace the title with a string resource of the same name, if one exists
                try {
                    // When no string matches the lowercased title, getIdentifier yields 0 and
                    // getString throws Resources.NotFoundException. The catch then keeps the
                    // current title; for example, "Sights" would look up a string named "sights".
                    tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(), "string", getContext().getPackageName())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String headerFont = IPConstants.getKeySafely("app_std_title_header_font");
                    // The size is parsed before any view is touched, so a non-numeric size leaves
                    // the font, size and colour all at their defaults.
                    int headerSize = Integer.parseInt(IPConstants.getKeySafely("app_std_title_header_size"));
                    int headerColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                    tvHeaderTitle.setTypeface(FontManager.getInstance(getContext()).getFont(headerFont));
                    tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerSize);
                    tvHeaderTitle.setTextColor(headerColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A disabled header is set to GONE and removed, then still added below in that
                // hidden state.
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
        // Restores the references before the reload that happens ahead of onResume.
        mContext = activity;
        requery();
    }

    @Override
    public void query() {
        // Delegating keeps a single load path for both the first display and later refreshes.
        requery();
    }

    @Override
    public void requery() {
        try {
            Cursor cursor = mDatabaseHelper.getFavorites("poi");
            // An empty result hides the list and shows the empty state. A non-empty one shows the
            // list, hides offlineBody, and binds a new adapter over the converted rows.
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
            // Utils.manageCursor is called only after converter has read the rows, and is skipped
            // if an earlier step throws into the catch.
            Utils.manageCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Ends the Flurry session begun by Utils.registerFlurryAgent in onStart.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

}

/*
 * Lists the saved news favorites; a tap opens the news detail screen, and a swipe raises the
 * prompt to cancel that favorite. Favorites of type "news" are read through mDatabaseHelper,
 * converted into mOfflineDataSet, and bound to a NewsArrayAdapter. When none exist, the list is
 * hidden and offlineBody shows the "nofavorite" state. onCreate, onResume and onRestart each lead
 * to requery, so the list is reloaded every time the activity comes back. A one-time header above
 * the list takes its title and style from IPConstants settings, and Flurry tracks the session
 * between onStart and onStop.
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

public final class FavoritesNewsListActivity extends FavoritesListActivity {

    /**
     * Each resume rebuilds the content and reloads the news favorites. Exceptions from that work,
     * including any that requery lets through, are printed here before super.onResume runs.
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
        // mContext is assigned before the content is built, because later helpers receive it via
        // getContext-style calls.
        activity = this;
        mContext = activity;
        onCreateContentView();
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {

        mainContainer.setBackgroundColor(Color.TRANSPARENT);
        try {
            getIntent().getStringExtra("name");
        } catch (Exception exe) {
            exe.printStackTrace();
        }

        // Unlike the nav text with a custom title, the nav text is switched off for this list.
        disableNavText();

        // Setting the listener again on each resume replaces the earlier one, so taps are handled
        // once.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                try {
                    // The long row id is converted to an int and resolved to a unique id. If an
                    // ItemNotFoundException escapes the lookup, it is printed and the tap is
                    // dropped.
                    String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
                    // A detected swipe opens the cancel prompt instead of navigating.
                    if (swipeDetector.swipeDetected()) {
                        onCancelAlert(uniqueID);
                    } else {
                        if (StringUtils.isNotEmpty(uniqueID)) {
                            // NewsDetailViewController is resolved through the Controller factory.
                            // The extras tell it the item comes from favorites, identify the item
                            // by uniqueid, and set isChild to true.
                            final Intent info = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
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
        // Later passes through this method leave the header alone, because of headerAdded, but
        // still reload the data.
        addHeaderView();
        query();
    }

    @Override
    public void addHeaderView() {
        if (!headerAdded) {
            // Marking the header as added first means a failure further down still prevents a
            // second inflation on the next resume.
            headerAdded = true;
            tableHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.cc_table_header, null);
            tvHeaderTitle = (MarqueeTextView)tableHeader.findViewById(R.id.table_title_header);
            tableHeader.setVisibility(View.VISIBLE);
            tvHeaderTitle.setVisibility(View.VISIBLE);

            // Styling applies only when app_has_header equals "yes", ignoring case. The else
            // branch keeps the header but hides it.
            if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {
                if (IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {
                    // The returned layout replaces tableHeader. Custom headers pass the "news"
                    // key, and standard ones pass null.
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "news");
                } else {
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                }
                // Title order, with the last write winning: the configured news title (or
                // component when categorised), then a non-empty title_header extra, then any
                // string resource whose name is the lowercased title.
                if (!isCategorised) {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title").toUpperCase(Locale.getDefault()));
                    } else {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title"));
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
                    // A missing resource gives identifier 0. getString(0) then throws
                    // Resources.NotFoundException, which is caught, so the earlier title stands.
                    // For example, "Headlines" would look up a string named "headlines".
                    tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(), "string", getContext().getPackageName())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String headerFont = IPConstants.getKeySafely("app_std_title_header_font");
                    // If the size setting is not an integer, the exception fires before any
                    // setter, so none of the three style values is applied.
                    int headerSize = Integer.parseInt(IPConstants.getKeySafely("app_std_title_header_size"));
                    int headerColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                    tvHeaderTitle.setTypeface(FontManager.getInstance(getContext()).getFont(headerFont));
                    tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerSize);
                    tvHeaderTitle.setTextColor(headerColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The disabled header is hidden and removed, yet it is still passed to
                // addHeaderView below, where it sits in the list as GONE.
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
        // Re-points activity and mContext at this instance before the reload that precedes
        // onResume.
        mContext = activity;
        requery();
    }

    @Override
    public void query() {
        // Initial loading goes through the same code as later reloads.
        requery();
    }

    @Override
    public void requery() {

        // There is no try here, so a failure propagates to the caller. onResume catches it, but
        // onCreate and onRestart do not.
        Cursor cursor = mDatabaseHelper.getFavorites("news");

        // Zero rows hide the list and show the empty state. More than zero rows convert the cursor
        // first, then show the list and bind a fresh NewsArrayAdapter.
        if (cursor.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            handleExceptions(offlineBody, loadingDialog, "nofavorite");

        } else if (cursor.getCount() > 0) {
            mOfflineDataSet = converter(cursor);
            mListView.setVisibility(View.VISIBLE);
            offlineBody.setVisibility(View.GONE);
            mListView.setAdapter(new NewsArrayAdapter(getActivity(), R.layout.news_list_row, mOfflineDataSet));
        }
        // The cursor goes to Utils.manageCursor only after converter has consumed it.
        Utils.manageCursor(cursor);
    }

    @Override
    protected void onStop() {
        // Closes the Flurry session opened in onStart.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

}

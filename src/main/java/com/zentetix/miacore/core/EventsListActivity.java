/*
 * Shows a paged, category-filterable list of events, loading them from a REST endpoint and falling
 * back to events cached in the local database. onCreateContentView wires retry, pull-to-refresh,
 * item click, infinite scroll and the category selector, then starts the first load. Each network
 * load goes through EventsRestAsyncTask: setupRequest builds the URL and doInBackground fetches
 * and parses it. It hands the rows to onPrePostExecute on the UI thread and stores them in the
 * "app_events" table. Callers must set the shared flags genericLoad, ptrTriggered, loadMore and
 * isDataLoading before a task runs, because onPrePostExecute reads them to decide between
 * replacing the list and appending to it.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class EventsListActivity extends ZenteTixListActivity {

    private String request_type = null;

    /**
     * Location filter taken from the "location_id" extra. It is empty when the extra is absent in
     * onCreate, but offlineListView reassigns it straight from getStringExtra. It filters cached
     * events and categories and is appended to request URLs when the app is not multilocation.
     */
    private String location_id = "";
    /**
     * Category id of the last popup selection; cleared on pull-to-refresh and when the
     * all-categories entry is chosen.
     */
    private String current_category_id = "";

    /**
     * Opens the category popup; attached to the spinner only when the list is not categorised.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            showPopup(EventsListActivity.this);

        }
    };


    /**
     * A null adapter makes the next result build a fresh adapter instead of appending to the
     * current one.
     */
    private EventsArrayAdapter mEventsArrayAdapter;

    /**
     * eventAsyncTask serves first loads, retries and refreshes, loadMoreTask serves next pages;
     * the task already in a slot is cancelled before a new one is stored there.
     */
    private EventsRestAsyncTask eventAsyncTask, loadMoreTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extra twice; a missing extra yields an empty string rather than null.
        location_id = Utils.getBundleValue(getIntent(), "location_id")!=null ? Utils.getBundleValue(getIntent(), "location_id").toString():"";

        onCreateContentView();

        hideProgressDialog();

    }

    /**
     * Any NumberFormatException, Resources.NotFoundException or other exception is printed and
     * swallowed, so any listener wiring after the failing step is skipped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreateContentView() {


        try {

            row = getRowLayout();

            // A custom events background is loaded only when the app settings contain that key.
            if (IPConstants.app_settings.containsKey("app_custom_events_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true, null);
            }

            tvRetry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // haveNet is recomputed because doInBackground fetches only when it is true;
                    // otherwise it just shows the offline view.
                    haveNet = haveNetConnection();
                    // genericLoad true makes onPrePostExecute replace the list and scroll it to
                    // the top instead of appending.
                    genericLoad = true;
                    ptrTriggered = false;

                    if (offlineBody != null) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    showProgressDialog();
                    if(eventAsyncTask != null)
                        eventAsyncTask.cancel(true);
                    // The inherited category_id is passed as the task's categoryName, which only
                    // the one-tier URL uses.
                    eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
                    String url = eventAsyncTask.setupRequest();
                    Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : "+url);
                    eventAsyncTask.run(url);
                }
            });


            setTableHeaderTitle("events");

            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                    // A refresh drops the popup's category selection.
                    current_category_id = "";

                    String label = DateUtils.formatDateTime(getApplicationContext(),
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);

                    refreshView.getLoadingLayoutProxy()
                            .setLastUpdatedLabel(label);
                    // Set before resetParams so onPrePostExecute clears the adapter even though
                    // resetParams turns genericLoad off; offlineListView also reads it to show the
                    // offline toast.
                    ptrTriggered = true;

                    // Clears genericLoad, loadMore and nextDataUrl and, when online, discards the
                    // adapter.
                    resetParams();
                    if(eventAsyncTask != null)
                        eventAsyncTask.cancel(true);
                    eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
                    String url = eventAsyncTask.setupRequest();
                    Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);
                    eventAsyncTask.run(url);

                }
            });

            mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                        long id) {

                    try {
                        // The row id is narrowed to an int and resolved to the event's unique id;
                        // an empty id opens nothing.
                        String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
                        if(!StringUtils.isNotEmpty(uniqueId))
                            return;
                        // The detail screen class is looked up by controller name through the
                        // factory.
                        Intent intent = new Intent(EventsListActivity.this, Factory.of(Controller.class).
                                getControllerClass("EventDetailViewController"));
                        intent.putExtra("uniqueid", uniqueId);
                        intent.putExtra("adMap", adMap);
                        intent.putExtra("isChild", true);

                        // Each of the three argument values is resolved in order: intent extras
                        // first, then entries inside the parsed controller_args JSON, then stored
                        // preferences. Every non-null result is attached to the detail intent and
                        // saved back to preferences.
                        Object controller_args, context_args, legacy_args;
                        controller_args=context_args=legacy_args=null;
                        try {

                            controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                            context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                            legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");

                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "+(controller_args!=null?controller_args.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : "+(context_args!=null?context_args.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "+(legacy_args!=null?legacy_args.toString():"<null>"));

                        }
                        catch(Exception ex) {
                            ex.printStackTrace();

                        }

                        try {

                            LinkedTreeMap<String, Object> controller_args_map = null;

                            if(controller_args!=null) {
                                try {
                                    // If parsing fails the map stays null, so the following get
                                    // calls throw and are caught, leaving the intent values in
                                    // place.
                                    controller_args_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);
                                }
                                catch(Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    // A successful parse overrides the intent value even when the
                                    // map lacks the key, because Map.get then returns null; the
                                    // preference fallback below then applies.
                                    context_args = controller_args_map.get("context_args");
                                }
                                catch(Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    legacy_args = controller_args_map.get("legacy_args");
                                }
                                catch(Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                        }
                        catch(Exception ex) {
                            ex.printStackTrace();

                        }

                        try {

                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "+(controller_args!=null?controller_args.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : "+(context_args!=null?context_args.toString():"<null>"));
                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "+(legacy_args!=null?legacy_args.toString():"<null>"));

                        }
                        catch(Exception ex) {
                            ex.printStackTrace();

                        }

                        try {

                            // Preferences fill only values still null, so values saved by an
                            // earlier screen are reused when no extras arrived.
                            if(controller_args==null) {
                                controller_args = AppPreference.getInstance(EventsListActivity.this).getString("controller_args");
                            }
                            if(context_args==null) {
                                context_args = AppPreference.getInstance(EventsListActivity.this).getString("context_args");
                            }
                            if(legacy_args==null) {
                                legacy_args = AppPreference.getInstance(EventsListActivity.this).getString("legacy_args");
                            }

                            if(controller_args!=null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : "+controller_args.toString());
                                // Each value is passed as a string and persisted, so later screens
                                // can recover it without extras.
                                Utils.copyBundleValue("controller_args", controller_args.toString(), intent);
                                AppPreference.getInstance(EventsListActivity.this).putString("controller_args", controller_args.toString());
                            }
                            if(context_args!=null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : "+context_args.toString());
                                Utils.copyBundleValue("context_args", context_args.toString(), intent);
                                AppPreference.getInstance(EventsListActivity.this).putString("context_args", context_args.toString());
                            }
                            if(legacy_args!=null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : "+legacy_args.toString());
                                Utils.copyBundleValue("legacy_args", legacy_args.toString(), intent);
                                AppPreference.getInstance(EventsListActivity.this).putString("legacy_args", legacy_args.toString());
                            }

                            // Started only after every extra has been attached.
                            startActivity(intent);

                            // An ad request with a 2000 ms argument follows the launch only when
                            // the third ad flag is set and a manager exists.
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000L);
                            }

                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            mListView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // When every row fits on screen there is nothing to page, so the footer is
                    // hidden.
                    if(visibleItemCount == totalItemCount)
                        tableFooter.setVisibility(View.GONE);

                    // True while the last row is not yet on screen. For example first=0,
                    // visible=8, total=20 gives 9 <= 20, true; first=12, visible=8, total=20 gives
                    // 21 <= 20, false.
                    boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount <= totalItemCount;
                    // Paging starts only during an active scroll and only when no load is in
                    // progress; isDataLoading is cleared again at the end of onPrePostExecute.
                    if (isLoadMore && !isDataLoading && mCurrentScrollState!=SCROLL_STATE_IDLE) {

                        // Makes the page's rows append to the current adapter rather than replace
                        // it.
                        genericLoad = false;

                        try {

                            if (loadMore && haveNetConnection()) {
                                haveNet = true;
                                try {

                                    Calendar cal = Calendar.getInstance(getApplicationContext().getResources().getConfiguration().locale);
                                    tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
                                    // An empty next-page URL or "EOF" means no more pages. The
                                    // stored URL is run directly, without setupRequest.
                                    if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                        isDataLoading = true;
                                        if (loadMoreTask != null)
                                            loadMoreTask.cancel(true);
                                        loadMoreTask = new EventsRestAsyncTask(category_id, genericLoad);
                                        loadMoreTask.run(nextDataUrl);
                                    }

                                    tableFooter.setVisibility(View.VISIBLE);

                                } catch (RejectedExecutionException ree) {

                                    tableFooter.setVisibility(View.GONE);

                                } catch (Exception ex) {

                                    tableFooter.setVisibility(View.GONE);

                                }
                            } else {
                                haveNet = false;
                                tableFooter.setVisibility(View.GONE);
                            }

                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                            tableFooter.setVisibility(View.GONE);
                        }
                    }

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Recorded for onScroll, which ignores scroll callbacks while the list is
                    // idle.
                    mCurrentScrollState = scrollState;

                }
            });

            // The category selector is offered only for lists that are not already categorised.
            if (spinner != null && !isCategorised) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(changeCategoryListener);
            }

            // First load: the result replaces the list, and any tasks left from earlier are
            // cancelled.
            genericLoad = true;
            ptrTriggered = false;
            if(eventAsyncTask != null)
                eventAsyncTask.cancel(true);
            if(loadMoreTask != null)
                loadMoreTask.cancel(true);


            // Goes to the network only when the inherited haveNet is true and nothing is loading;
            // otherwise cached events are shown from the database.
            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                // The list stays hidden until onPrePostExecute gets a non-empty result.
                mListView.setVisibility(View.GONE);
                eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
                String url = eventAsyncTask.setupRequest();
                Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : "+url);
                eventAsyncTask.run(url);
            } else {
                offlineListView();
            }

        } catch (NumberFormatException nfe) {

            nfe.printStackTrace();
        } catch (Resources.NotFoundException nfe) {

            nfe.printStackTrace();
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }



    /**
     * Prepares state for a pull-to-refresh load. The emptied next-page URL stops paging until a
     * new one is set.
     */
    @Override
    public void resetParams() {

        genericLoad = false;
        loadMore = false;

        // When offline the current adapter is kept and only haveNet is updated.
        if (mEventsArrayAdapter != null && haveNetConnection()) {
            haveNet = true;
            mEventsArrayAdapter.clear();
            mEventsArrayAdapter = null;
        } else {
            haveNet = haveNetConnection();
        }
        removePushExtras();

        nextDataUrl = "";
        return;
    }


    @Override
    public void setVariablesForDataSets() {

    }




    /**
     * Builds the list from cached events, choosing one of four database queries. For example,
     * location "5" with a "category" extra and category_id "12" queries ("12", "5"); no location
     * and no category queries ("").
     */
    @Override
    public void offlineListView() {

        Cursor c = null;
        try {

            haveNet = false;
            c = null;

            // Re-read from the intent, so a value missing there replaces the one set in onCreate.
            location_id = getIntent().getStringExtra("location_id");

            if (Utils.isNotEmpty(location_id)) {
                // The category filter applies only when the intent carried a "category" extra and
                // category_id is non-empty.
                if (getIntent().hasExtra("category") && Utils.isNotEmpty(category_id)) {
                    c = mDatabaseHelper.getFilteredEvents(category_id, location_id);
                } else {
                    c = mDatabaseHelper.getFilteredEvents("", location_id);
                }
            } else if (getIntent().hasExtra("category") && Utils.isNotEmpty(category_id)) {
                c = mDatabaseHelper.getFilteredEvents(category_id);
            } else {
                c = mDatabaseHelper.getFilteredEvents("");
            }

            // A null cursor throws here and ends in the "nodata" handling below.
            if (c.getCount() > 0) {

                offlineBody.setVisibility(View.GONE);
                // converter is called twice on the same cursor, once for mOfflineDataSet and once
                // for the adapter.
                mOfflineDataSet = converter(c);
                mEventsArrayAdapter = new EventsArrayAdapter(getActivity(),
                        row, converter(c), wantGPS, haveNet, gps, "");

                mListView.setAdapter(mEventsArrayAdapter);
                // The footer is removed when it is hidden and no further pages are expected.
                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try{
                        mListView.removeFooterView(tableFooter);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                mListView.setVisibility(View.VISIBLE);

                // The offline notice appears only when this fallback came from a pull-to-refresh.
                if (ptrTriggered) {
                    showOfflineToast();
                }
            } else {

                // With no cached rows, the message depends on whether the device is online.
                if (haveNetConnection()) {

                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                }

            }

        } catch (Exception ex) {
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            ex.printStackTrace();
        }
        // Runs after success and failure alike, as do the dialog hide and the refresh completion
        // below.
        Utils.manageCursor(c);

        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();
        return;

    }


    /**
     * Network load for one request URL. Each instance is created, then setupRequest is called for
     * first loads and refreshes, and run is called with the URL. Results flow from doInBackground
     * to onPrePostExecute on the UI thread.
     */
    private class EventsRestAsyncTask extends AsyncTask {

        /**
         * Used only by setupRequest for one-tier apps; callers pass a category id or the popup's
         * category id.
         */
        String categoryName = "";

        EventsRestAsyncTask(String categoryName, boolean genericLoad) {
            super(getActivity(), false);
            this.categoryName = categoryName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Only the first URL is used. When online, the parsed rows are posted to the UI thread
         * through runOnUiThread while this method writes them to "app_events" and deletes the rows
         * in mDeleteSet. Exceptions are printed and swallowed, so a failed fetch leaves the list
         * unchanged.
         */
        @Override
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);
            try {
                if (haveNet) {
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
                    runOnUiThread(new Runnable() {

                        public void run() {

                            onPrePostExecute(mDataSet);
                        }
                    });
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_events");
                }
                else {
                    // Offline, only the offline view is shown; onPrePostExecute is not called for
                    // this load.
                    runOnUiThread(new Runnable() {

                        public void run() {

                            offlineBody.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Hides the progress dialog shown in onPreExecute.
         */
        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
            hideProgressDialog();
        }

        /**
         * Merges one batch of rows into the list. Besides network loads, the category popup calls
         * it directly with cached rows.
         */
        @SuppressWarnings({"unchecked"})
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

            try {

                if (result != null) {

                    // A pull-to-refresh or a first load replaces the list; otherwise the page's
                    // rows are appended.
                    if ((ptrTriggered || genericLoad) && mEventsArrayAdapter != null) {
                        mEventsArrayAdapter.clear();
                        mEventsArrayAdapter = null;
                    }
                    // Cleared once consumed, so the next page load appends.
                    ptrTriggered = false;

                    if (mEventsArrayAdapter == null) {
                        mEventsArrayAdapter = new EventsArrayAdapter(
                                getActivity(), row, result, wantGPS, haveNet,
                                gps, "");
                    } else {

                        // An empty page adds nothing to an existing adapter.
                        if(!result.isEmpty()) {
                            for (ConcurrentHashMap<String, String> item : result) {
                                mEventsArrayAdapter.add(item);
                            }
                        }
                    }

                    if(genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    // The adapter is set again even when rows were only appended to it.
                    mListView.setAdapter(mEventsArrayAdapter);

                    // Without further pages the footer is hidden, and a first load also scrolls
                    // back to the top.
                    if (!loadMore) {

                        tableFooter.setVisibility(View.GONE);
                        if(genericLoad) {
                            mListView.setSelection(0);
                        }
                    }
                }
                // Always runs for a parsed result, even a null one, so the refresh indicator and
                // dialog never stay visible.
                mPullRefreshListView.onRefreshComplete();
                hideProgressDialog();

                if (tableFooter.getVisibility() == View.GONE
                        && !loadMore) {
                    try{
                        mListView.removeFooterView(tableFooter);
                    } catch(Exception ex){}
                }

                // A null or empty batch switches to the "nodata" view, including an empty page
                // appended to existing rows.
                if (result != null && result.size() != 0) {
                    mListView.setVisibility(View.VISIBLE);

                } else {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Cleared on both paths so paging can start again.
                isDataLoading = false;
            }
            isDataLoading = false;

            return;
        }

        /**
         * Builds the request URL from location, coordinates and category. For example, without
         * "has_distance" equal to "yes", the coordinates stay 0.0 and the suffix starts
         * "&lat=0.0&lng=0.0".
         */
        @Override
        public String setupRequest() {

            double lat = 0.0, lng = 0.0;
            String URL_EXT = "";
            try {

                // Retrieve GPS locations
                if (getIntent().hasExtra("has_distance")
                        && Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) &&
                        getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                    lat = gps.getLatitude();
                    lng = gps.getLongitude();
                }

                URL_EXT = "&lat=" + URLEncoder.encode("" + lat, "UTF-8") + "&lng="
                        + URLEncoder.encode("" + lng, "UTF-8");

                String multilocation = IPConstants
                        .getKeySafely("app_std_is_multilocation_app");
                // Multilocation apps always use the stored default location, appended unencoded;
                // other apps use location_id only when it is non-empty.
                if(multilocation!=null && multilocation.compareToIgnoreCase("YES")==0) {
                    URL_EXT += "&location_id="
                            + AppPreference.getInstance(mContext).getString("default_location_id");
                }
                else {
                    if(location_id != null && location_id.length()>0)
                        URL_EXT += "&location_id=" + location_id;
                }

                String url = "";

                // Two-tier apps filter by category id first, else by children of parent_id when
                // break_tree is "yes", else request all events.
                if (!isOneTier) {

                    if (Utils.isNotEmpty(category_id)) {
                        String categoryId = URLEncoder.encode(category_id, "UTF-8");
                        url = getBaseUrl("getevents") + "&category_id=" + categoryId + URL_EXT;
                    } else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
                        String parentId = "";
                        try {
                            parentId = URLEncoder.encode(parent_id, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        url = getBaseUrl("getevents") + "&childrens_of=" + parentId + URL_EXT;
                    } else {
                        url = getBaseUrl("getevents") + URL_EXT;
                    }
                } else {

                    // The localized "all categories" label maps to an empty filter, which asks for
                    // every category.
                    if (categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
                        categoryName = "";

                    // Like the ids above, the category name is URL encoded before it is appended.
                    URL_EXT += "&category=" + URLEncoder.encode(categoryName, "UTF-8");
                    url = getBaseUrl("getevents") + URL_EXT;
                }

                return url;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // UTF-8 is a charset every Java platform must support, so this empty return is not
            // reached in practice.
            return "";
        }
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

    }

    @Override
    public int getRowLayout() {
        // Row layout passed to every EventsArrayAdapter this screen creates.
        return R.layout.events_list_row2;
    }


    @Override
    protected void onDestroy() {

        // Both tasks are cancelled before the activity is torn down.
        if(eventAsyncTask != null)
            eventAsyncTask.cancel(true);
        if(loadMoreTask != null)
            loadMoreTask.cancel(true);
        super.onDestroy();
    }


    @Override
    protected void onStop() {
        // Ends the analytics session that onStart registered.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }


    /**
     * Shows the categories cached for the current location. Choosing one reloads the list from the
     * database without a network request. The chosen rows replace the list and are written back to
     * "app_events".
     */
    private void showPopup(final EventsListActivity ctx) {

        if (ctx != null) {

            try {
                Cursor cursor = mDatabaseHelper.
                        getEventsCategoriesByLocationId(location_id);
                window = new CategoryPopup(ctx, cursor);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onDismiss() {

                        if (window != null) {

                            try {
                                // A dismissal without a chosen category leaves the list unchanged.
                                String category_name = window.getCategory();

                                if (Utils.isNotEmpty(category_name)) {

                                    // The "all categories" entry becomes an empty name, which the
                                    // database query receives as is.
                                    if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
                                        category_name = "";
                                        current_category_id = "";
                                    }
                                    Logger.onChannel(Channel.DEBUG, "# CATEGORY NAME : "+category_name);

                                    Cursor c = mDatabaseHelper.getEventsByLocationIdAndCategoryName(location_id, category_name);
                                    Logger.onChannel(Channel.DEBUG, "# FOUND "+c.getCount()+" ELEMENTS.");
                                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempData = converter(c);
                                    // An empty result leaves the current list and category
                                    // selection untouched.
                                    if (tempData != null && tempData.size() > 0) {
                                        mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) tempData.clone();
                                        // The category id is taken from the first returned row.
                                        String category_id = tempData.get(0).get("category_id");
                                        current_category_id = category_id;
                                        // The task object is created only to reuse
                                        // onPrePostExecute; it is never run.
                                        eventAsyncTask = new EventsRestAsyncTask(category_id, true);
                                        // Set before the call so the adapter is replaced and the
                                        // list scrolls to the top.
                                        genericLoad = true;
                                        eventAsyncTask.onPrePostExecute(tempData);
                                        mDatabaseHelper.createOrUpdate(mOnlineDataSet,
                                                null, "app_events", "no");
                                        mDatabaseHelper.deleteData(mDeleteSet, "app_events");
                                    }

                                    Utils.manageCursor(c);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }
                });
                Utils.manageCursor(cursor);
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
    }
}

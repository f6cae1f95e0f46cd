/*
 * Shows a list of staff entries fetched from a REST endpoint, and falls back to rows stored in the
 * local database when there is no connection or the request fails. onCreateContentView wires the
 * retry, pull-to-refresh, row-click and scroll listeners, then starts the first
 * StaffsRestAsyncTask. Each task builds its URL with setupRequest, or takes nextDataUrl when
 * paging, parses the response off the UI thread, hands the rows to onPrePostExecute on the UI
 * thread and then writes them to the app_staff table. Flags inherited from the base class
 * (genericLoad, ptrTriggered, loadMore, isDataLoading, haveNet) decide whether a result replaces
 * the adapter or is added to it. Tapping a row opens a detail controller and forwards argument
 * strings taken from the current intent or from saved preferences.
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

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class StaffsListActivity extends ZenteTixListActivity {
    /**
     * Adapter bound to mListView. resetParams and onPrePostExecute set it to null so that the next
     * result builds a fresh adapter instead of adding to the old rows.
     */
    private StaffsArrayAdapter staffArrayAdapter;
    /**
     * Task for the first load, retry and pull-to-refresh. It is cancelled before being replaced,
     * so at most one of these tasks started here delivers rows.
     */
    private StaffsRestAsyncTask staffsTask;
    /**
     * Separate task for next-page loads started by the scroll listener, so paging can be cancelled
     * apart from a full reload.
     */
    private StaffsRestAsyncTask loadMoreTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All listeners and the first request are set up here, right after the base class has
        // created its views.
        this.onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        try {
            // The row layout id is kept for the adapters built later in the online, offline and
            // category-filter paths.
            this.row = this.getRowLayout();
            // The custom background is loaded only when the app settings contain the key;
            // otherwise the container keeps its default.
            if (IPConstants.app_settings.containsKey("app_custom_staff_bg")) {
                this.bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"), true, null);
            }

            // The map button appears only when GPS is wanted and the layout actually has the view.
            if (this.wantGPS && (this.mappa != null)) {
                this.mappa.setVisibility(View.VISIBLE);
                this.mappa.setOnClickListener(this.mapListener);
            }
            // The category picker is offered only when the list is not already limited to a
            // category; a click opens showPopup.
            if ((this.spinner != null) && (!this.isCategorised)) {
                this.spinner.setVisibility(View.VISIBLE);
                this.spinner.setOnClickListener(this.changeCategoryListener);
            }
            // Retry does something only when a connection exists; otherwise it just marks haveNet
            // false and the offline body stays on screen.
            this.tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (StaffsListActivity.this.haveNetConnection()) {
                            StaffsListActivity.this.haveNet = true;
                            StaffsListActivity.this.genericLoad = true;
                            StaffsListActivity.this.ptrTriggered = false;
                            if (StaffsListActivity.this.offlineBody != null) {
                                StaffsListActivity.this.offlineBody.setVisibility(View.GONE);
                            }
                            if (StaffsListActivity.this.loadingDialog != null) {
                                StaffsListActivity.this.showProgressDialog();
                            }
                            // Cancelling the old task first keeps two full loads from both pushing
                            // rows into the adapter.
                            if (StaffsListActivity.this.staffsTask != null) {
                                StaffsListActivity.this.staffsTask.cancel(true);
                            }
                            // genericLoad is true here, so onPrePostExecute drops any existing
                            // adapter and scrolls the new list to the top.
                            StaffsListActivity.this.staffsTask = new StaffsRestAsyncTask(StaffsListActivity.this.category_id, StaffsListActivity.this.genericLoad);
                            StaffsListActivity.this.staffsTask.run(StaffsListActivity.this.staffsTask.setupRequest());
                        } else {
                            StaffsListActivity.this.haveNet = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.setTableHeaderTitle("staffs");

            this.mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    try {
                        // Label shows the current date and time in abbreviated form, shown as the
                        // last-updated text of the pull-to-refresh header.
                        String label = DateUtils.formatDateTime(StaffsListActivity.this.getApplicationContext(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        StaffsListActivity.this.ptrTriggered = true;
                        // resetParams clears genericLoad and loadMore and, when online, drops the
                        // adapter; with ptrTriggered set, the refreshed result then builds a new
                        // adapter.
                        StaffsListActivity.this.resetParams();
                        if (StaffsListActivity.this.staffsTask != null) {
                            StaffsListActivity.this.staffsTask.cancel(true);
                        }
                        StaffsListActivity.this.staffsTask = new StaffsRestAsyncTask(StaffsListActivity.this.category_id, StaffsListActivity.this.genericLoad);
                        StaffsListActivity.this.staffsTask.run(StaffsListActivity.this.staffsTask.setupRequest());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // The row id is narrowed to int before lookup; an unknown id lands in the
                        // ItemNotFoundException catch below, and an empty id means no navigation
                        // at all.
                        String uniqueId = StaffsListActivity.this.getUniqueId(NumberUtils.safeLongToInt(id));
                        if (StringUtils.isNotEmpty(uniqueId) == false) {
                            return;
                        }
                        // The detail screen class is resolved by controller name through the
                        // Controller factory rather than referenced directly.
                        Intent intent = new Intent(StaffsListActivity.this.getActivity(), Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
                        intent.putExtra("uniqueid", uniqueId);
                        intent.putExtra("adMap", StaffsListActivity.this.adMap);
                        intent.putExtra("isChild", true);
                    
                        // Copy intent values
                        {
                            // Resolution order: values on the current intent first; if
                            // controller_args exists, its parsed JSON map supplies context_args
                            // and legacy_args; anything still null is read from AppPreference.
                            // Each resolved value is then put on the new intent and saved back to
                            // preferences.
                            Object controller_args = null;
                            Object context_args = null;
                            Object legacy_args = null;
                            
                            try
                            {
                                controller_args = Utils.getBundleValue(StaffsListActivity.this.getActivity().getIntent(), "controller_args");
                                context_args = Utils.getBundleValue(StaffsListActivity.this.getActivity().getIntent(), "context_args");
                                legacy_args = Utils.getBundleValue(StaffsListActivity.this.getActivity().getIntent(), "legacy_args");
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (null != controller_args ? controller_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (null != context_args ? context_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (null != legacy_args ? legacy_args.toString() : "<null>"));
                            }
                            catch(Exception exIn)
                            {
                                exIn.printStackTrace();
                            }
                            
                            if(null != controller_args)
                            {
                                LinkedTreeMap<String, Object> controller_args_map = null;

                                try
                                {
                                    // If parsing fails the map stays null, the two get calls below
                                    // throw and are caught, and context_args and legacy_args keep
                                    // the values read from the intent.
                                    controller_args_map = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);
                                }
                                catch(Exception exIn)
                                {
                                    exIn.printStackTrace();
                                }
                                
                                try
                                {
                                    // When the parsed map has no such key, get returns null and
                                    // replaces the intent value, which then falls back to the
                                    // stored preference below.
                                    context_args = controller_args_map.get("context_args");
                                }
                                catch(Exception exIn)
                                {
                                    exIn.printStackTrace();
                                }
                                
                                try
                                {
                                    legacy_args = controller_args_map.get("legacy_args");
                                }
                                catch(Exception exIn)
                                {
                                    exIn.printStackTrace();
                                }
                            }
                            
                            try
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (null != controller_args ? controller_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (null != context_args ? context_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (null != legacy_args ? legacy_args.toString() : "<null>"));
                            }
                            catch(Exception exIn)
                            {
                                exIn.printStackTrace();
                            }

                            // Preferences fill only the values still null after the intent and the
                            // parsed map, so a value passed in always wins over a stored one.
                            if(null == controller_args)
                            {
                                controller_args = AppPreference.getInstance(StaffsListActivity.this).getString("controller_args");
                            }
                            if(null == context_args)
                            {
                                context_args = AppPreference.getInstance(StaffsListActivity.this).getString("context_args");
                            }
                            if(null == legacy_args)
                            {
                                legacy_args = AppPreference.getInstance(StaffsListActivity.this).getString("legacy_args");
                            }
                            
                            // Values are forwarded as their toString form, so a map taken from
                            // controller_args travels as a string, not as a structured extra.
                            if(null != controller_args)
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args.toString());
                                Utils.copyBundleValue("controller_args", controller_args.toString(), intent);
                                // Saving the value lets a later screen that starts without these
                                // extras still find it through the preference fallback above.
                                AppPreference.getInstance(StaffsListActivity.this).putString("controller_args", controller_args.toString());
                            }
                            if(null != context_args)
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args.toString());
                                Utils.copyBundleValue("context_args", context_args.toString(), intent);
                                AppPreference.getInstance(StaffsListActivity.this).putString("context_args", context_args.toString());
                            }
                            if(null != legacy_args)
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args.toString());
                                Utils.copyBundleValue("legacy_args", legacy_args.toString(), intent);
                                AppPreference.getInstance(StaffsListActivity.this).putString("legacy_args", legacy_args.toString());
                            }
                        }
                        
                        // The detail screen starts before the ad request, so the ad step cannot
                        // block navigation.
                        StaffsListActivity.this.startActivity(intent);
                        // An ad is requested only when the third ad flag is set and an ad manager
                        // exists.
                        if ((StaffsListActivity.this.adBools[2]) && (StaffsListActivity.this.mManager != null)) {
                            StaffsListActivity.this.mManager.requestAdAndShow(2000L);
                        }
                    } catch (ItemNotFoundException inf) {
                        inf.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    boolean reachedListEnd = false;

                    // When every row fits on screen there is nothing to page to, so the loading
                    // footer is hidden.
                    if (visibleItemCount == totalItemCount) {
                        StaffsListActivity.this.tableFooter.setVisibility(View.GONE);
                    }

                    // End test: first=10, visible=5, total=15 gives 16 > 15, true, so row 14, the
                    // last, is on screen; with total=16 it gives 16 > 16, false.
                    if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount)
                        reachedListEnd = true;

                    // Paging starts only when no load is running and the list is not idle, so
                    // layout passes without a user scroll do not fire requests.
                    if (reachedListEnd && !StaffsListActivity.this.isDataLoading
                            && StaffsListActivity.this.mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Clearing genericLoad makes onPrePostExecute keep the current adapter and
                        // add rows when loadMore is set, instead of replacing the list.
                        StaffsListActivity.this.genericLoad = false;
                        try {
                            if ((StaffsListActivity.this.loadMore) && (StaffsListActivity.this.haveNetConnection())) {
                                StaffsListActivity.this.haveNet = true;
                                try {
                                    Calendar cal = Calendar.getInstance(StaffsListActivity.this.getApplication().getResources().getConfiguration().locale);
                                    // Footer date is the current time in the app's configured
                                    // locale.
                                    StaffsListActivity.this.tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
                                    // An empty nextDataUrl or the value "EOF" means there is no
                                    // further page, so no task starts.
                                    if (Utils.isNotEmpty(StaffsListActivity.this.nextDataUrl) && !StaffsListActivity.this.nextDataUrl.equalsIgnoreCase("EOF")) {
                                        // isDataLoading blocks further end-of-list triggers until
                                        // onPrePostExecute clears it.
                                        StaffsListActivity.this.isDataLoading = true;
                                        StaffsListActivity.this.ptrTriggered = false;
                                        if (StaffsListActivity.this.loadMoreTask != null) {
                                            StaffsListActivity.this.loadMoreTask.cancel(true);
                                        }
                                        StaffsListActivity.this.loadMoreTask = new StaffsRestAsyncTask(StaffsListActivity.this.category_id, StaffsListActivity.this.genericLoad);
                                        // Paging uses nextDataUrl as given and does not go through
                                        // setupRequest, so the lat, lng and category parameters
                                        // are not rebuilt here.
                                        StaffsListActivity.this.loadMoreTask.run(StaffsListActivity.this.nextDataUrl);
                                    }
                                    StaffsListActivity.this.tableFooter.setVisibility(View.VISIBLE);
                                } catch (RejectedExecutionException rex) {
                                    StaffsListActivity.this.tableFooter.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    StaffsListActivity.this.tableFooter.setVisibility(View.GONE);
                                }
                            } else {
                                StaffsListActivity.this.haveNet = false;
                                StaffsListActivity.this.tableFooter.setVisibility(View.GONE);
                            }
                        } catch (IllegalStateException ill) {
                            ill.printStackTrace();
                            StaffsListActivity.this.tableFooter.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The latest scroll state is kept for the idle check in onScroll.
                    StaffsListActivity.this.mCurrentScrollState = scrollState;
                }
            });
            // The first load counts as a generic load, so its result replaces anything shown and
            // scrolls to the top.
            this.genericLoad = true;
            this.ptrTriggered = false;
            // Both tasks are cancelled before the first request, so a pending request from an
            // earlier call of this method cannot add rows to the new list.
            if (this.staffsTask != null) {
                this.staffsTask.cancel(true);
            }
            if (this.loadMoreTask != null) {
                this.loadMoreTask.cancel(true);
            }
            if (this.haveNetConnection() && this.genericLoad && !this.isDataLoading) {
                this.haveNet = true;
                // The list stays hidden until onPrePostExecute or offlineListView makes it visible
                // again.
                this.mListView.setVisibility(View.GONE);
                this.staffsTask = new StaffsRestAsyncTask(this.category_id, this.genericLoad);
                this.staffsTask.run(this.staffsTask.setupRequest());
            } else {
                // Without a connection, or while a load is in progress, the list is filled from
                // the local database.
                this.offlineListView();
            }
        } catch (NumberFormatException nex) {
            nex.printStackTrace();
            this.handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Resources.NotFoundException rnf) {
            rnf.printStackTrace();
            this.handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Exception e) {
            e.printStackTrace();
            this.handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
    }

    @Override
    public void resetParams() {
        // Clearing both flags leaves ptrTriggered as the only reason for onPrePostExecute to
        // replace the adapter.
        this.genericLoad = false;
        this.loadMore = false;
        // The adapter is dropped only when online; offline, the rows on screen stay, since nothing
        // new could replace them.
        if ((this.staffArrayAdapter != null) && (this.haveNetConnection())) {
            this.haveNet = true;
            this.staffArrayAdapter.clear();
            this.staffArrayAdapter = null;
        } else {
            this.haveNet = this.haveNetConnection();
        }
        this.removePushExtras();
        // Clearing nextDataUrl keeps the scroll listener from requesting a page that belongs to
        // the previous result set.
        this.nextDataUrl = "";
    }

    @Override
    public void offlineListView() {
        this.haveNet = false;
        // Staff rows come from the local database; the cursor is handed to Utils.manageCursor
        // after both branches below.
        Cursor c = this.mDatabaseHelper.getStaff();

        try {
            if (c.getCount() > 0) {
                this.offlineBody.setVisibility(View.GONE);
                this.mOfflineDataSet = this.converter(c);

                // haveNet is false at this point, so the adapter is built in offline mode.
                this.staffArrayAdapter = new StaffsArrayAdapter(this.getActivity(), this.row, this.mOfflineDataSet, this.wantGPS, this.haveNet, this.gps);
                this.mListView.setAdapter(this.staffArrayAdapter);
                // The footer is removed when hidden and no more pages are expected; a failure to
                // remove it is ignored.
                if ((this.tableFooter.getVisibility() == View.GONE) && (!this.loadMore)) {
                    try {
                        this.mListView.removeFooterView(this.tableFooter);
                    } catch (Exception e) {
                    }
                }
                this.mListView.setVisibility(View.VISIBLE);
                // The offline toast appears only when the user pulled to refresh, not on the first
                // load.
                if (this.ptrTriggered)
                    this.showOfflineToast();
            } else {
                // An empty local table shows "nodata" when a connection exists and "nonet" when it
                // does not.
                if (this.haveNetConnection()) {
                    this.handleExceptions(this.mListView, this.offlineBody, this.loadingDialog, "nodata");
                } else {
                    this.handleExceptions(this.mListView, this.offlineBody, this.loadingDialog, "nonet");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.hideProgressDialog();
            this.handleExceptions(this.mListView, this.offlineBody, this.loadingDialog, "nonet");
        }
        // Cursor handling, closing the dialog and ending the refresh animation run on every path,
        // including after an exception.
        Utils.manageCursor(c);
        this.hideProgressDialog();
        this.mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public int getRowLayout() {
        return R.layout.staffs_list_row;
    }

    @Override
    public float getDensity() {
        // Density comes from the display metrics of the hosting activity.
        return getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * Rows are bound in onPrePostExecute and offlineListView, so this hook has no body.
     */
    @Override
    public void populateListView(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
    }

    @Override
    public void setVariablesForDataSets() {
    }

    /**
     * Runs one staff request: the network fetch and database write happen off the UI thread, and
     * the list update is posted to the UI thread.
     */
    private class StaffsRestAsyncTask extends AsyncTask {
        /**
         * Holds the value given to the constructor, which every caller here sets to category_id;
         * only the one-tier branch of setupRequest reads it.
         */
        String categoryName = "";

        StaffsRestAsyncTask(String categoryName, boolean genericLoad) {
            super(StaffsListActivity.this.getActivity(), false);
            this.categoryName = categoryName;
        }

        @Override
        protected Void doInBackground(String... urls) {
            StaffsListActivity.this.Log("URL CALLED: " + urls[0]);
            boolean isException = false;

            // The request is made only if haveNet was set; otherwise the code goes straight to the
            // local fallback below.
            if (StaffsListActivity.this.haveNet) {
                try {
                    // Parsing happens on the background thread so that only the finished data set
                    // is passed to the UI thread.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = StaffsListActivity.this.parseJSON(this.queryRESTurl(StaffsListActivity.this.getActivity(), urls[0], StaffsListActivity.this.offlineBody, StaffsListActivity.this.loadingDialog));
                    // The UI update is posted and not awaited, so the list may show new rows
                    // before the database write below has finished.
                    StaffsListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StaffsRestAsyncTask.this.onPrePostExecute(mDataSet);
                        }
                    });
                    // Fetched rows are stored in app_staff for offline use; then the rows gathered
                    // in mDeleteSet are removed from that table.
                    StaffsListActivity.this.mDatabaseHelper.createOrUpdate(mDataSet, null, "app_staff", "NO");
                    StaffsListActivity.this.mDatabaseHelper.deleteData(StaffsListActivity.this.mDeleteSet, "app_staff");
                } catch (Exception e) {
                    e.printStackTrace();
                    isException = true;
                }
            }
            // The local list is shown both when there was no connection and when fetching, parsing
            // or storing failed.
            if ((!StaffsListActivity.this.haveNet) || (isException)) {
                try {
                    StaffsListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StaffsListActivity.this.offlineListView();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // If posting the fallback fails, the "nodata" state is shown instead.
                    StaffsListActivity.this.handleExceptions(StaffsListActivity.this.mListView, StaffsListActivity.this.offlineBody, StaffsListActivity.this.loadingDialog, "nodata");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            try {
                if (result != null) {
                    // A refresh or generic load throws away the old adapter, so the new result
                    // replaces the list instead of adding to it.
                    if (((StaffsListActivity.this.ptrTriggered) || (StaffsListActivity.this.genericLoad)) && (StaffsListActivity.this.staffArrayAdapter != null)) {
                        StaffsListActivity.this.staffArrayAdapter.clear();
                        StaffsListActivity.this.staffArrayAdapter = null;
                    }

                    // No adapter means a new one from this result; with an adapter and loadMore
                    // set, rows are added one by one; otherwise the current rows stay and this
                    // result is not shown.
                    if (StaffsListActivity.this.staffArrayAdapter == null) {
                        StaffsListActivity.this.staffArrayAdapter = new StaffsArrayAdapter(StaffsListActivity.this.getActivity(), StaffsListActivity.this.row, result, StaffsListActivity.this.wantGPS, StaffsListActivity.this.haveNet, StaffsListActivity.this.gps);
                    } else if (StaffsListActivity.this.loadMore) {
                        for (ConcurrentHashMap<String, String> item : result) {
                            StaffsListActivity.this.staffArrayAdapter.add(item);
                        }
                    }
                    if (StaffsListActivity.this.genericLoad)
                        StaffsListActivity.this.offlineBody.setVisibility(View.GONE);
                    // The adapter is bound again even after adding rows, so the list always shows
                    // the current adapter.
                    StaffsListActivity.this.mListView.setAdapter(StaffsListActivity.this.staffArrayAdapter);
                    // With no more pages expected, the footer is hidden; a generic load also jumps
                    // back to the first row.
                    if (!StaffsListActivity.this.loadMore) {
                        StaffsListActivity.this.tableFooter.setVisibility(View.GONE);
                        if (StaffsListActivity.this.genericLoad)
                            StaffsListActivity.this.mListView.setSelection(0);
                    }
                } else {
                    // A null result from parsing counts as a failed fetch and shows the stored
                    // rows.
                    StaffsListActivity.this.offlineListView();
                }
                StaffsListActivity.this.hideProgressDialog();
                StaffsListActivity.this.mPullRefreshListView.onRefreshComplete();
                // Footer removal as in offlineListView; errors such as a footer that is already
                // gone are ignored.
                if ((StaffsListActivity.this.tableFooter.getVisibility() == View.GONE) && (!StaffsListActivity.this.loadMore)) {
                    try {
                        StaffsListActivity.this.mListView.removeFooterView(StaffsListActivity.this.tableFooter);
                    } catch (Exception e) {
                    }
                }
                // The "nodata" state is shown only when the list has no rows at all.
                if ((StaffsListActivity.this.staffArrayAdapter != null) && (StaffsListActivity.this.staffArrayAdapter.getCount() > 0))
                    StaffsListActivity.this.mListView.setVisibility(View.VISIBLE);
                else
                    StaffsListActivity.this.handleExceptions(StaffsListActivity.this.mListView, StaffsListActivity.this.offlineBody, StaffsListActivity.this.loadingDialog, "nodata");
            } catch (Exception e) {
                e.printStackTrace();
                StaffsListActivity.this.isDataLoading = false;
            }
            // Cleared at the end on every path, so scroll paging can fire again after this result.
            StaffsListActivity.this.isDataLoading = false;
        }

        @Override
        public String setupRequest() {
            try {
                // Coordinates stay 0.0 unless the intent's has_distance extra is "yes", in either
                // case.
                double lat = 0.0D;
                double lng = 0.0D;
                if ((Utils.isNotEmpty(StaffsListActivity.this.getIntent().getStringExtra("has_distance"))) && (StaffsListActivity.this.getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes"))) {
                    lat = StaffsListActivity.this.gps.getLatitude();
                    lng = StaffsListActivity.this.gps.getLongitude();
                }

                // With no distance this gives "&lat=0.0&lng=0.0".
                String URL_EXT = "&lat=" + lat + "&lng=" + lng;

                // location_id is added only when the intent has that extra and it is not null.
                if ((Utils.hasBundleValue(StaffsListActivity.this.getIntent(), "location_id")) && (Utils.getBundleValue(StaffsListActivity.this.getIntent(), "location_id") != null))
                    URL_EXT = URL_EXT + "&location_id=" + Utils.getBundleValue(StaffsListActivity.this.getIntent(), "location_id").toString();
                String URL;
                // Two-tier mode tries a category filter, then a children-of-parent filter when
                // break_tree is "yes", and otherwise requests all staff with just the shared
                // suffix.
                if (StaffsListActivity.this.isOneTier == false) {
                    if (Utils.isNotEmpty(StaffsListActivity.this.category_id)) {
                        String categoryId = URLEncoder.encode(StaffsListActivity.this.category_id, "UTF-8");
                        // Example: category_id "a b" becomes "&category_id=a+b" before the lat and
                        // lng suffix.
                        URL = this.getBaseUrl("getstaff") + "&category_id=" + categoryId + URL_EXT;
                    } else {
                        if ((Utils.isNotEmpty(StaffsListActivity.this.break_tree)) && (StaffsListActivity.this.break_tree.equalsIgnoreCase("yes")) && (Utils.isNotEmpty(StaffsListActivity.this.parent_id))) {
                            String parentId = "";
                            try {
                                // If encoding fails, parentId stays empty and the URL carries an
                                // empty "&childrens_of=".
                                parentId = URLEncoder.encode(StaffsListActivity.this.parent_id, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            URL = this.getBaseUrl("getstaff") + "&childrens_of=" + parentId + URL_EXT;
                        } else {
                            URL = this.getBaseUrl("getstaff") + URL_EXT;
                        }
                    }
                } else {
                    // In one-tier mode the "all categories" label becomes an empty category
                    // parameter, so no category filter is applied.
                    if (this.categoryName.equalsIgnoreCase(StaffsListActivity.this.getString(R.string.all_categories))) {
                        this.categoryName = "";
                    }
                    URL_EXT = URL_EXT + "&category=" + URLEncoder.encode(this.categoryName, "UTF-8");
                    URL = this.getBaseUrl("getstaff") + URL_EXT;
                }
                return URL;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Any failure while building the URL returns "EMPTY", which run receives as the URL.
            return "EMPTY";
        }
    }

    /**
     * Opens the category popup from the category picker set up in onCreateContentView.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StaffsListActivity.this.showPopup(StaffsListActivity.this);
        }
    };

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled before the activity is torn down, so a late result is not
        // applied to destroyed views.
        if (this.staffsTask != null) {
            this.staffsTask.cancel(true);
        }
        if (this.loadMoreTask != null) {
            this.loadMoreTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The Flurry session ended here is the one registered in onStart, so the two calls come in
        // pairs over the visible lifetime.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    private void showPopup(StaffsListActivity ctx) {
        if (ctx != null) {
            try {
                // The category cursor goes to the popup and is handed to Utils.manageCursor right
                // after the popup is built, not when it is dismissed.
                Cursor cursor = this.mDatabaseHelper.getStaffsCategory();
                this.window = new CategoryPopup(ctx, cursor);

                this.window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // On dismiss, the chosen category filters the local database rather than
                        // making a network request; the "all categories" label becomes an empty
                        // filter.
                        if (StaffsListActivity.this.window != null) {
                            try {
                                String category_name = StaffsListActivity.this.window.getCategory();
                                // Dismissing without a choice leaves the current list unchanged.
                                if (Utils.isNotEmpty(category_name)) {
                                    if (category_name.equalsIgnoreCase(StaffsListActivity.this.getString(R.string.all_categories))) {
                                        category_name = "";
                                    }
                                    Cursor c = StaffsListActivity.this.mDatabaseHelper.getFilteredStaffs(category_name);
                                    // The filtered rows replace the current adapter; flags and
                                    // nextDataUrl are not reset, so paging still uses the last
                                    // network state.
                                    StaffsListActivity.this.staffArrayAdapter = new StaffsArrayAdapter(StaffsListActivity.this.getActivity(), StaffsListActivity.this.row, StaffsListActivity.this.converter(c), StaffsListActivity.this.wantGPS, StaffsListActivity.this.haveNet, StaffsListActivity.this.gps);
                                    StaffsListActivity.this.mListView.setAdapter(StaffsListActivity.this.staffArrayAdapter);
                                    Utils.manageCursor(c);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Utils.manageCursor(cursor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

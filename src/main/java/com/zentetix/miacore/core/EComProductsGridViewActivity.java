/*
 * Shows a product catalog in a pull-to-refresh grid, fetched from a REST endpoint with paging and
 * also kept in a local product table for offline use. onCreate reads an optional location_id and
 * calls onCreateContentView, which wires the retry, pull-down, scroll and item-click listeners and
 * starts the first ProductsRestAsyncTask. That task builds its URL in setupRequest, parses the
 * response in the background, hands the rows to onPrePostExecute on the UI thread and writes them
 * to the database. Without a connection, offlineListView fills the grid from the database instead.
 * The fields productsTask and loadMoreTask, with the inherited genericLoad, ptrTriggered,
 * isDataLoading, loadMore and nextDataUrl flags, decide whether a result replaces or extends the
 * grid and whether it is still wanted.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class EComProductsGridViewActivity extends ZenteTixListActivity
{
    /**
     * Adapter behind the grid; it is set to null whenever a full reload should rebuild it rather
     * than append to it, because onPrePostExecute creates a new one whenever it finds null.
     */
    private ProductsGridViewAdapter mProductsGridViewAdapter;
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGridView;
    /**
     * Content container passed to handleExceptions when the no-data or no-network state has to be
     * shown.
     */
    private View mView;

    /**
     * Task for the first page, retries and pull-down refreshes, while loadMoreTask carries
     * next-page requests. A task's UI callbacks act only while it is still held in one of these
     * two fields, so replacing or nulling a field drops that task's pending result.
     */
    private ProductsRestAsyncTask productsTask;
    private ProductsRestAsyncTask loadMoreTask;
    /**
     * Empty means no location filter; when set, it takes precedence over category filtering in
     * both setupRequest and offlineListView.
     */
    private String location_id = "";
    /**
     * After setupRequest these hold ready-made query fragments such as &relation_type=... rather
     * than raw values, or stay empty when the intent supplies nothing.
     */
    private String relation_type = "";
    private String relation_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra leaves the location filter empty; getBundleValue is read once for the
        // null check and again for the value.
        location_id = (Utils.getBundleValue(getIntent(), "location_id") != null) ? Utils.getBundleValue(getIntent(), "location_id").toString() : "";
        setContentView(R.layout.products_grid_view, R.id.grid_view_container);
        mView = findViewById(R.id.grid_view_container);
        onCreateContentView();
        // The dialog is hidden right after setup; the retry handler shows it again before its own
        // load, and onPrePostExecute and offlineListView hide it when rows arrive.
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView()
    {
        try
        {
            // The row layout id is kept in row and passed to every ProductsGridViewAdapter created
            // on this screen.
            row = getRowLayout();

            if (IPConstants.app_settings.containsKey("app_custom_product_bg"))
            {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
            }

            if(wantGPS && mappa != null)
            {
                mappa.setVisibility(View.GONE);
                mappa.setOnClickListener(mapListener);
            }

            // Map and category controls start hidden; setCategoryIconVisibility later shows the
            // spinner only when more than one category exists.
            if(spinner != null && !isCategorised)
            {
                spinner.setVisibility(View.GONE);
                spinner.setOnClickListener(changeCategoryListener);
            }


            // The back button is shown only for a categorised view.
            if (isCategorised && mBackButton != null)
            {
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.setOnClickListener(backListener);
            }

            tvRetry.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        try
                        {
                            // While still offline, retry only records haveNet = false, so the
                            // offline panel stays in place.
                            if (haveNetConnection())
                            {
                                haveNet = true;
                                // genericLoad true marks a full reload, so onPrePostExecute
                                // rebuilds the adapter, hides the offline panel and scrolls back
                                // to the top.
                                genericLoad = true;
                                ptrTriggered = false;

                                if (offlineBody != null)
                                {
                                    offlineBody.setVisibility(View.GONE);
                                }

                                if (loadingDialog != null)
                                {
                                    showProgressDialog();
                                }

                                // The previous first-page task is cancelled and replaced; once it
                                // is no longer held in productsTask, any result it still posts is
                                // ignored by isLatestTask.
                                if(productsTask != null)
                                {
                                    productsTask.cancel(true);
                                }

                                productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                                final String productsUrl = productsTask.setupRequest();
                                Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + productsUrl);
                                productsTask.run(productsUrl);
                            }
                            else
                            {
                                haveNet = false;
                            }

                        }
                        catch(Exception re)
                        {
                            re.printStackTrace();
                        }
                    }
                }
            );

            mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
            mGridView = mPullRefreshGridView.getRefreshableView();
            mGridView.setPadding(8,8,5,8);
            //Set a listener to be invoked when the list should be refreshed.
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                    // Do work to refresh the list here.
                    final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // ptrTriggered makes onPrePostExecute rebuild the adapter even though
                    // resetParams has just cleared genericLoad. It also makes offlineListView show
                    // its offline toast if the fetch falls back to cached rows.
                    ptrTriggered = true;
                    // resetParams empties nextDataUrl and clears loadMore, so no paging starts
                    // until a fresh response sets them again.
                    resetParams();

                    if (productsTask != null)
                    {
                        productsTask.cancel(true);
                    }

                    // A pending next-page request is cancelled and its field nulled, so its rows
                    // cannot be appended to the refreshed grid.
                    if (loadMoreTask != null)
                    {
                        loadMoreTask.cancel(true);
                        loadMoreTask = null;
                    }

                    productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                    final String productsUrl = productsTask.setupRequest();
                    Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + productsUrl);
                    productsTask.run(productsUrl);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

                }
            });

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id)
                    {
                        try
                        {
                            // The row id is narrowed to int to look up the product's unique id;
                            // rows without one do nothing when tapped.
                            final String uniqueid = getUniqueId(NumberUtils.safeLongToInt(id));

                            if (!StringUtils.isNotEmpty(uniqueid))
                            {
                                return;
                            }

                            // The detail screen class is resolved by name through the controller
                            // factory, and the product is passed to it only as uniqueid.
                            Intent productsIntent = new Intent(EComProductsGridViewActivity.this, Factory.of(Controller.class).getControllerClass("ProductDetailAdvancedViewController"));
                            productsIntent.putExtra("uniqueid", uniqueid);
                            productsIntent.putExtra("adMap", adMap);
                            productsIntent.putExtra("isChild", true);

                            Object controller_args_obj = null;
                            Object context_args_obj = null;
                            Object legacy_args_obj = null;

                            //Let's check if the provided args aren't null and fallback to defaults otherwise
                            try
                            {
                                // The three argument strings are read first from this screen's own
                                // intent extras.
                                controller_args_obj = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                                context_args_obj = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                                legacy_args_obj = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");

                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + ((controller_args_obj != null) ? controller_args_obj.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + ((context_args_obj != null) ? context_args_obj.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + ((legacy_args_obj != null) ? legacy_args_obj.toString() : "<null>"));
                            }
                            catch (Exception pe)
                            {
                                pe.printStackTrace();
                            }

                            try
                            {
                                // When controller_args is present, it is parsed as a JSON map, and
                                // its nested context_args and legacy_args override the intent
                                // values. A key missing from the map yields null, which the
                                // preference fallback below then fills. If parsing fails, argsTree
                                // stays null, the get calls throw and are caught, and the intent
                                // values remain.
                                if (controller_args_obj != null)
                                {
                                    LinkedTreeMap<String, Object> argsTree = null;
                                    try {argsTree = (LinkedTreeMap)JSONParser.getInstance().parse(controller_args_obj.toString(), LinkedTreeMap.class);}catch (Exception e){e.printStackTrace();}
                                    try {context_args_obj = argsTree.get("context_args");}catch (Exception e){e.printStackTrace();}
                                    try {legacy_args_obj = argsTree.get("legacy_args");}catch (Exception e){e.printStackTrace();}
                                }
                            }catch (Exception e){e.printStackTrace();}

                            try
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + ((controller_args_obj != null) ? controller_args_obj.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + ((context_args_obj != null) ? context_args_obj.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + ((legacy_args_obj != null) ? legacy_args_obj.toString() : "<null>"));
                            }
                            catch (Exception pe)
                            {
                                pe.printStackTrace();
                            }

                            // Any argument still null falls back to the copy stored in
                            // AppPreference by an earlier click.
                            if (controller_args_obj == null)
                            {
                                controller_args_obj = AppPreference.getInstance(EComProductsGridViewActivity.this).getString("controller_args");
                            }

                            if (context_args_obj == null)
                            {
                                context_args_obj = AppPreference.getInstance(EComProductsGridViewActivity.this).getString("context_args");
                            }

                            if (legacy_args_obj == null)
                            {
                                legacy_args_obj = AppPreference.getInstance(EComProductsGridViewActivity.this).getString("legacy_args");
                            }

                            // Each non-null argument is copied into the outgoing intent and also
                            // written back to AppPreference, so the next screen and later clicks
                            // see the same values.
                            if (controller_args_obj != null)
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args_obj.toString());
                                Utils.copyBundleValue("controller_args", controller_args_obj.toString(), productsIntent);
                                AppPreference.getInstance(EComProductsGridViewActivity.this).putString("controller_args", controller_args_obj.toString());
                            }

                            if (context_args_obj != null)
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args_obj.toString());
                                Utils.copyBundleValue("context_args", context_args_obj.toString(), productsIntent);
                                AppPreference.getInstance(EComProductsGridViewActivity.this).putString("context_args", context_args_obj.toString());
                            }

                            if (legacy_args_obj != null)
                            {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args_obj.toString());
                                Utils.copyBundleValue("legacy_args", legacy_args_obj.toString(), productsIntent);
                                AppPreference.getInstance(EComProductsGridViewActivity.this).putString("legacy_args", legacy_args_obj.toString());
                            }

                            startActivity(productsIntent);

                            // adBools[2] decides whether an ad is requested after the detail
                            // screen is started.
                            if (adBools[2])
                            {
                               if (mManager != null) mManager.requestAdAndShow(2000);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            );

            //Should we pop a List Header View?
            if (IPConstants.app_settings.containsKey("product_gridview_has_header") && IPConstants.getKeySafely("product_gridview_has_header").equalsIgnoreCase("yes"))
            {
                // The header is added only when the app setting product_gridview_has_header equals
                // yes, in any letter case.
                addGridViewHeader(R.id.header);
                setTableHeaderTitle("products");
            }

            LinearLayout footer = (LinearLayout)findViewById(R.id.footer);
            mRotateAnimation = CustomProgressBar.getAnimation();
            // The footer holds a spinning progress image shown while a next page loads; onScroll
            // and onPrePostExecute switch its visibility.
            tableFooter = (LinearLayout)getLayoutInflater().inflate(R.layout.gridview_footer, null, false);
            mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
            tableFooter.setGravity(Gravity.CENTER);
            footer.addView(tableFooter);
            mPBarImageView.startAnimation(mRotateAnimation);

            mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
                {
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                        try
                        {
                            // When every item fits on screen there is nothing to scroll to, so the
                            // footer is hidden.
                            if (visibleItemCount == totalItemCount)
                            {
                                tableFooter.setVisibility(View.GONE);
                            }

                            // reachedEnd is true once the last item is on screen. With 20 items, 6
                            // visible and firstVisibleItem 14, 14 + 1 + 6 = 21 > 20, so it is
                            // true. With firstVisibleItem 13 the sum is 20, which is not greater,
                            // so no page is requested.
                            final boolean reachedEnd = (firstVisibleItem + 1 + visibleItemCount) > totalItemCount;

                            // Paging starts only while no load is in progress and the list is not
                            // idle, so layout passes on a resting list do not trigger it.
                            if (reachedEnd && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE)
                            {
                                // genericLoad false makes the coming result append to the current
                                // adapter instead of replacing it.
                                genericLoad = false;

                                try
                                {
                                    if (EComProductsGridViewActivity.this.loadMore && haveNetConnection())
                                    {
                                        haveNet = true;

                                        try
                                        {
                                            // nextDataUrl comes from the previous response; an
                                            // empty value or EOF means no request is sent.
                                            if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
                                            {
                                                // isDataLoading is set before the task starts and
                                                // cleared only at the end of onPrePostExecute, so
                                                // scroll events in between cannot launch a second
                                                // page request.
                                                isDataLoading = true;
                                                ptrTriggered = false;
                                                //check before
                                                if(loadMoreTask != null)
                                                {
                                                    loadMoreTask.cancel(true);
                                                }
                                                loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
                                                loadMoreTask.run(nextDataUrl);
                                            }
                                            tableFooter.setVisibility(View.VISIBLE);
                                        }
                                        catch (RejectedExecutionException e)
                                        {
                                            //pool might be exhausted
                                            tableFooter.setVisibility(View.GONE);
                                        }
                                        catch(Exception e)
                                        {
                                            tableFooter.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                    {
                                        haveNet = false;
                                        tableFooter.setVisibility(View.GONE);
                                    }
                                }
                                catch (IllegalStateException e)
                                {
                                    e.printStackTrace();
                                    tableFooter.setVisibility(View.GONE);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {
                        // The last reported scroll state is kept for the idle check in onScroll.
                        mCurrentScrollState = scrollState;
                    }
                }
            );

            // And finally trigger load if there is an initial catalog req.
            genericLoad = true;
            ptrTriggered = false;

            // Any task left from an earlier call is cancelled before the first load is decided.
            if(productsTask != null)
            {
                productsTask.cancel(true);
            }

            if(loadMoreTask != null)
            {
                loadMoreTask.cancel(true);
            }

            // When haveNet is false or a load is already running, cached rows are shown through
            // offlineListView instead.
            if (haveNet && genericLoad && !isDataLoading)
            {
                haveNet = true;
                // The grid stays hidden until onPrePostExecute shows it with rows, or leaves it
                // hidden when the result is empty.
                mGridView.setVisibility(View.GONE);
                productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
                final String productsUrl = productsTask.setupRequest();
                Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + productsUrl);
                productsTask.run(productsUrl);

            }
            else
            {
                offlineListView();
            }
        }
        catch(NumberFormatException nfe)
        {
            nfe.printStackTrace();
            hideProgressDialog();
            // All three catches end the same way: the dialog is hidden and the no-data state is
            // shown in mView.
            handleExceptions(mView, offlineBody, loadingDialog, "nodata");
        }
        catch(Resources.NotFoundException re)
        {
            re.printStackTrace();
            hideProgressDialog();
            handleExceptions(mView, offlineBody, loadingDialog, "nodata");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            hideProgressDialog();
            handleExceptions(mView, offlineBody, loadingDialog, "nodata");
        }
    }

    @Override
    public void setVariablesForDataSets()
    {

    }

    @Override
    public void resetParams()
    {
        // Used by the pull-down refresh: it clears the paging state so only a fresh first page can
        // fill the grid again.
        genericLoad = false;
        loadMore = false;

        // The adapter is dropped only when online; offline it is kept, so the grid keeps its rows
        // while haveNet records the current connectivity.
        if(mProductsGridViewAdapter != null && haveNetConnection())
        {
            haveNet = true;
            mProductsGridViewAdapter.clear();
            mProductsGridViewAdapter = null;
        }
        else
        {
            haveNet = haveNetConnection();
        }

        removePushExtras();

        // An empty nextDataUrl stops onScroll from paging until a response supplies a new one.
        nextDataUrl = "";
    }

    /**
     * Runs one products request. The same class serves first pages, retries, refreshes and next
     * pages, and run receives either the URL from setupRequest or nextDataUrl.
     */
    private class ProductsRestAsyncTask extends AsyncTask
    {
        /**
         * The task's own copy of the category filter given at construction; inside this class,
         * setupRequest reads this field, not the activity's category_id.
         */
        String category_id = "";

        ProductsRestAsyncTask(String category, boolean generic)
        {
            super(getActivity(), false);
            this.category_id = category;
        }

        /**
         * A task counts as current only while it is still held in productsTask or loadMoreTask;
         * cancelled-and-replaced or destroyed tasks fail this test, so their results never reach
         * the grid.
         */
        private boolean isLatestTask()
        {
            return this == productsTask || this == loadMoreTask;
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            Log("URL CALLED: " +  urls[0]);

            try
            {
                // haveNet is read on the background thread as it stands when the task runs.
                if (haveNet)
                {
                    // queryRESTurl receives offlineBody and loadingDialog along with the URL;
                    // parseJSON turns the response into a list of string maps that becomes the
                    // grid's rows.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

                    // The grid update is posted to the UI thread while this thread goes on to
                    // store the same rows in app_products and delete the rows in mDeleteSet.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isLatestTask())
                            {
                                onPrePostExecute(mDataSet);
                            }
                        }
                    });

                    // The database write happens whether or not the task is still current, so the
                    // cached table follows every finished response.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products","NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_products");
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isLatestTask())
                            {
                                offlineListView();
                            }
                        }
                    });
                }
            }
            catch(Exception e)
            {
                 e.printStackTrace();
                 // Any failure in fetching, parsing or storing ends in the no-network state.
                 handleExceptions(mView, offlineBody, loadingDialog, "nonet");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult)
        {
            // After the background work, the category spinner is checked again against the updated
            // product table; failures there are ignored.
            super.onPostExecute(unusedresult);

            try
            {
                //spinner init
                setCategoryIconVisibility();
            }
            catch(Exception pe)
            {
            }
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
        {
            try
            {
                if(result != null)
                {
                    // A refresh or full load replaces the adapter, while a next-page result
                    // appends its rows to the existing one.
                    if ((ptrTriggered || genericLoad) && mProductsGridViewAdapter != null)
                    {
                        mProductsGridViewAdapter.clear();
                        mProductsGridViewAdapter = null;
                    }

                    if (mProductsGridViewAdapter == null)
                    {
                        mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
                    }
                    else
                    {
                        // Rows from a later page are appended.
                        if(!result.isEmpty())
                        {
                            for(ConcurrentHashMap<String, String> row : result)
                            {
                                mProductsGridViewAdapter.add(row);
                            }
                        }
                    }

                    // On a full load the offline panel is hidden.
                    if(genericLoad)
                    {
                        offlineBody.setVisibility(View.GONE);
                    }

                    // setAdapter is called only when the adapter changed, so appending rows does
                    // not reset the grid.
                    if (mGridView.getAdapter() != mProductsGridViewAdapter)
                    {
                        mGridView.setAdapter(mProductsGridViewAdapter);
                    }

                    // When loadMore is false, the footer is hidden, and a full load also scrolls
                    // back to the first item.
                    if(!loadMore)
                    {
                        tableFooter.setVisibility(View.GONE);

                        if(genericLoad)
                        {
                            mGridView.setSelection(0);
                        }
                    }
                }

                //Must be called before (possible) handleExceptions
                mPullRefreshGridView.onRefreshComplete();

                hideProgressDialog();

                // An empty list hides the grid and shows the no-data state; a non-empty or null
                // result makes the grid visible.
                if(result != null && result.size() == 0)
                {
                    mGridView.setVisibility(View.GONE);
                    handleExceptions(mView, offlineBody, loadingDialog, "nodata");
                }
                else
                {
                    mGridView.setVisibility(View.VISIBLE);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                isDataLoading = false;
            }

            // isDataLoading is cleared on every path, so that scrolling can request the next page
            // again.
            isDataLoading = false;
        }

        @Override
        public String setupRequest()
        {
            try
            {
                try
                {
                    // Both extras are converted with toString, so a missing one throws; the
                    // exception is caught, and the field keeps what it held before.
                    relation_id = Utils.getBundleValue(getIntent(), "relation_id").toString();
                    relation_type = Utils.getBundleValue(getIntent(), "relation_type").toString();
                }
                catch (Exception npe)
                {
                    npe.printStackTrace();
                }

                // Only non-empty values become query fragments, so empty ones add nothing to the
                // URL.
                if(relation_id != null && relation_id.length() > 0)
                {
                    relation_id = "&relation_id=" + relation_id;
                }

                if(relation_type != null && relation_type.length() > 0)
                {
                    relation_type = "&relation_type=" + relation_type;
                }

                // Coordinates are sent as 0 unless the intent's has_distance extra is yes; string
                // concatenation renders a double 0 as 0.0, giving &lat=0.0&lng=0.0.
                double lat = 0;
                double lng = 0;
                if (getIntent().hasExtra("has_distance") && Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes"))
                {
                    lat = gps.getLatitude();
                    lng = gps.getLongitude();
                }

                // Filter precedence is location_id first, then the task's category, then the
                // parent_id subtree when break_tree is yes, and otherwise no filter. For
                // location_id 7 with no relation values, the URL ends in
                // &lat=0.0&lng=0.0&location_id=7.
                if (location_id.length() > 0)
                {
                    return getBaseUrl("getproductsext") + "&lat=" + lat + "&lng=" + lng +"&location_id=" + location_id + relation_id + relation_type;
                }
                else
                {
                    if(Utils.isNotEmpty(category_id))
                    {
                        // The category value is URL-encoded as UTF-8 before it goes into the
                        // query, while the location and relation values are appended as they are.
                        final String categoryOrName = URLEncoder.encode(category_id, "UTF-8");
                        return getBaseUrl("getproductsext") + "&category_id=" + categoryOrName + "&lat=" + lat + "&lng=" + lng + relation_id + relation_type;
                    }
                    else
                    {
                        //Do we have a break_tree set?
                        if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id))
                        {
                            String parent_id_encoded = "";

                            try
                            {
                                parent_id_encoded = URLEncoder.encode(parent_id, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }

                            return getBaseUrl("getproductsext") + "&childrens_of=" + parent_id_encoded + "&lat=" + lat + "&lng=" + lng + relation_id + relation_type;
                        }
                        else
                        {
                            return getBaseUrl("getproductsext") + "&lat=" + lat + "&lng=" + lng + relation_id + relation_type;
                        }
                    }
                }
            }
            catch(UnsupportedEncodingException uee)
            {
                uee.printStackTrace();
                // An encoding failure yields an empty URL string.
                return "";
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Both tasks are cancelled and their fields nulled, so isLatestTask fails for them and no
        // late result reaches this screen's views.
        if(productsTask != null)
        {
            productsTask.cancel(true);
            productsTask = null;
        }

        if(loadMoreTask != null)
        {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        // Ends the analytics session that onStart opens, so the two calls stay paired.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    private View.OnClickListener changeCategoryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //Call popup
            showPopup(EComProductsGridViewActivity.this);
        }

    };

    private void showPopup(final EComProductsGridViewActivity ctx)
    {
        if(ctx != null)
        {
           try
           {
                // The popup is filled from the category cursor of the local product table.
                Cursor c = mDatabaseHelper.getProductsExtCategory();
                window = new CategoryPopup(ctx, c);
                window.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        if (window != null)
                        {
                            try
                            {
                                // The chosen label is read when the popup closes; the localized
                                // all-categories label becomes an empty filter.
                                String category_name = window.getCategory();

                                if (Utils.isNotEmpty(category_name))
                                {
                                    if (category_name.equalsIgnoreCase(getString(R.string.all_categories)))
                                    {
                                        category_name = "";
                                    }

                                    // Filtering queries only the local table, combined with this
                                    // screen's location_id, and leaves the paging state untouched.
                                    Cursor c = mDatabaseHelper.getFilteredProductsExt(category_name, location_id);

                                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineData = converter(c);

                                    // A null conversion keeps the previous mOnlineDataSet, so the
                                    // grid is rebuilt with those rows.
                                    if (mOfflineData != null)
                                    {
                                        mOnlineDataSet = mOfflineData;
                                    }

                                    mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
                                    mGridView.setAdapter(mProductsGridViewAdapter);
                                    Utils.manageCursor(c);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                         }
                    }
                });

                // The category cursor is passed to manageCursor once the popup has been built from
                // it.
                Utils.manageCursor(c);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getRowLayout()
    {
        // Row layout used by every ProductsGridViewAdapter this screen creates.
        return R.layout.product_grid_item;
    }

    private void setCategoryIconVisibility()
    {
        if(mDatabaseHelper != null)
        {
            // The spinner appears only when the table holds more than one category and the screen
            // is not already inside one; with a single category there is nothing to switch to.
            final Cursor c = mDatabaseHelper.getProductsExtCategory("");
            Log("COUNT: " + c.getCount());

            if(c != null && c.getCount() > 1 && spinner != null && !isCategorised)
            {
                spinner.setVisibility(View.VISIBLE);
            }

            Utils.manageCursor(c);
        }
    }
    @Override
    public void offlineListView()
    {
        // Marks the screen as offline, so the adapter built here gets haveNet false.
        haveNet = false;

        try
        {
            Cursor c;
            //Are we being passed a location_id?
            if(Utils.isNotEmpty(location_id))
            {
                if(Utils.isNotEmpty(category_id))
                {
                    c = mDatabaseHelper.getFilteredProductsExt(category_id, location_id);
                }
                else
                {
                    c = mDatabaseHelper.getFilteredProductsExt("", location_id);
                }
            }
            else
            {
                if(Utils.isNotEmpty(category_id))
                {
                    c = mDatabaseHelper.getFilteredProductsExt(category_id);
                }
                else
                {
                    c = mDatabaseHelper.getFilteredProductsExt("");
                }
            }

            if (c.getCount() > 0)
            {
                offlineBody.setVisibility(View.GONE);
                mOfflineDataSet = converter(c);
                mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
                mGridView.setAdapter(mProductsGridViewAdapter);
                mGridView.setVisibility(View.VISIBLE);
                // The offline toast appears only when a pull-down led here, not on the first load.
                if(ptrTriggered)
                {
                    showOfflineToast();
                }
            }
            else
            {
                // With no cached rows, the empty state separates an empty catalog (connection
                // available) from missing connectivity.
                if (haveNetConnection())
                {
                    handleExceptions(mView, offlineBody, loadingDialog, "nodata");
                }
                else
                {
                    handleExceptions(mView, offlineBody, loadingDialog, "nonet");
                }
            }

            Utils.manageCursor(c);
            setCategoryIconVisibility();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            handleExceptions(mView, offlineBody, loadingDialog, "nodata");
        }

        // Runs after both the success and failure paths, so the dialog and the pull-to-refresh
        // indicator stop after an offline fill.
        hideProgressDialog();
        mPullRefreshGridView.onRefreshComplete();
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
    {
    }
}

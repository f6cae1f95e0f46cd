/*
 * Shows the courses offered at one location, with a header row that describes that location.
 * Loading always runs as a chain. LocationsRestAsyncTask fetches the nearby locations and caches
 * them in the app_locations table. On the UI thread it fills the header and picks a default
 * location if none is set, then starts CoursesRestAsyncTask, which lists that location's courses
 * and caches them in app_courses. Scrolling to the bottom fetches nextDataUrl, and offline the
 * list falls back to the cached rows. The inherited flags genericLoad, ptrTriggered, loadMore,
 * isDataLoading and haveNet are shared by the listeners and tasks, and they decide whether a
 * response replaces the list or is appended to it.
 */
package com.zentetix.miacore.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as haveNet, genericLoad, loadMore, nextDataUrl, mListView, tableFooter, offlineBody
 * and mDatabaseHelper are not declared here, so they come from ZenteTixListActivity.
 */
public final class CoursesListActivity extends ZenteTixListActivity
{
  /**
   * Fetches the first page of courses. It is started only from
   * LocationsRestAsyncTask.onPrePostExecute, so courses always load after the header location is
   * settled.
   */
  private CoursesRestAsyncTask coursesTask;
  private LocationsRestAsyncTask locationsTask;
  private LogoutTask taskLogout;
  /**
   * Non-null while the change-location popup is open. changeClubListener checks it so that a
   * second popup cannot be opened, and onDismiss sets it back to null.
   */
  private ChangeLocationPopup popup;
  /**
   * Fetches the following pages while the user scrolls. It is kept apart from coursesTask so that
   * cancelling a page fetch leaves the first load alone.
   */
  private CoursesRestAsyncTask loadMoreTask;
  private LinearLayout locationDetailLayout, changeClubLayout, locationDetailPBar;
  private SpinnerView pBarOnLocationDetail;
  private TextView tvTitle, tvSubtitle, tvCity;
  private AwesomeTextView cityIcon;
  private CourseSelectionArrayAdapter courseArrayAdapter;
  private static CoursesListActivity instance;
  /**
   * The uniqueid of the location whose courses are listed. It comes from the default_location_id
   * preference, from the intent extra "Id" for internal links, or from the cached location flagged
   * as default.
   */
  private String defaultLocation;
  /**
   * When true, the header shows the location passed in the intent and the change-club control is
   * never wired up. The retry button then only redraws the header from the cache instead of
   * fetching again.
   */
  private boolean isInternalLink;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      // The intent value read below takes precedence over this preference when the screen is
      // opened as an internal link.
      defaultLocation = mAppPreference.getString("default_location_id");

      isInternalLink = getIntent().getBooleanExtra("isInternalLink", false);

      if(isInternalLink)
      {
        defaultLocation = getIntent().getStringExtra("Id");
      }

      // The GPS tracker has to exist before onCreateContentView runs, because
      // LocationsRestAsyncTask.setupRequest reads its latitude and longitude.
      gps = new GPSTracker(getActivity());
      
      onCreateContentView();

    }
    catch (Exception e)
    {
      // Any failure during setup is only printed, and the activity stays open with whatever views
      // were built.
      e.printStackTrace();
    }
  }

  /**
   * Public so that other screens can force a full reload. It re-reads default_location_id because
   * the location may have been changed elsewhere, then restarts the locations-then-courses chain.
   */
  public void onFakeRestart()
  {
    haveNet = haveNetConnection();

    if(haveNet)
    {
      haveNet = true;
    }else{
      haveNet = false;
    }

    // With genericLoad true and ptrTriggered false, the next course response replaces the adapter,
    // hides the offline body and scrolls back to the top.
    genericLoad = true;
    ptrTriggered    = false;

    if(offlineBody!=null)
    {
      offlineBody.setVisibility(View.GONE);
    }

    if(loadingDialog!=null)
    {
      showProgressDialog();
    }

    defaultLocation = mAppPreference.getString("default_location_id");
    if(locationsTask!=null)
    {
      // The previous locations request is cancelled so that two responses cannot both fill the
      // header and start two course fetches.
      locationsTask.cancel(true); 
    }
    locationsTask = new LocationsRestAsyncTask(false);
    locationsTask.run(locationsTask.setupRequest());
  }

  /**
   * Builds the header and list views from SettingsManager values, registers the retry,
   * pull-to-refresh, item-click and scroll listeners, and then starts the first load. A
   * NumberFormatException from a malformed font-size setting skips everything after it, including
   * the first fetch.
   */
  public void onCreateContentView()
  {
    try
    {

      row = getRowLayout();

      if(!NavigationHelper.isDashboardMainContainer(getIntent()))
      {
      }
      else
      {
        if(mBackButton != null)
        {
          mBackButton.setVisibility(View.VISIBLE);
          mBackButton.setOnClickListener(backListener);

          if(NavigationHelper.isDashboardMainContainer(getIntent()))
          {
            mBackButton.setIcon("f00a");
          }
        }
      }

      // The background image is optional and is loaded only when the setting exists.
      if(SettingsManager.getInstance().containsKey("app_custom_booking_activities_bg"))
      {
        bgContainer.loadImage(SettingsManager.getInstance().get("app_custom_booking_activities_bg"), true, null);
      }

      // The retry button checks connectivity again and does nothing while offline. For internal
      // links it only redraws the header from app_locations and starts no fetch; otherwise it
      // restarts the whole locations-then-courses chain.
      tvRetry.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          haveNet = haveNetConnection();
          if (haveNet)
          {
            haveNet = true;
            genericLoad = true;
            ptrTriggered    = false;

            if(offlineBody!=null)
            {
              offlineBody.setVisibility(View.GONE);
            }

            if(loadingDialog!=null)
            {
              showProgressDialog();
            }

            if(isInternalLink)
            {
              displayLocationDetail();
            }
            else
            {
              if(locationsTask != null)
                locationsTask.cancel(true);
              locationsTask = new LocationsRestAsyncTask(genericLoad);
              locationsTask.run(locationsTask.setupRequest());
            }

          }
          else
          {
            haveNet = false;
          }
        }
      });

      setTableHeaderTitle("activities");

      // Sizes fall back to 16, 14 and 9 when their keys are missing. A value that is present but
      // malformed makes Float.parseFloat throw, which the NumberFormatException handler of this
      // method catches.
      float title_font_size    = SettingsManager.getInstance().containsKey("app_std_title_box_size") ? Float.parseFloat(SettingsManager.getInstance().get("app_std_title_box_size")) : 16;
      float subtitle_font_size = SettingsManager.getInstance().containsKey("app_std_subtitle_box_size") ? Float.parseFloat(SettingsManager.getInstance().get("app_std_subtitle_box_size")) : 14;
      float label_font_size    = SettingsManager.getInstance().containsKey("app_std_label_box_size") ? Float.parseFloat(SettingsManager.getInstance().get("app_std_label_box_size")) : 9;

      // The setting is a fraction scaled to the 0–255 alpha range, for example "0.5" gives 0.5 ×
      // 255 = 127.5, rounded to 128.
      int alpha                  = Math.round(Float.parseFloat(SettingsManager.getInstance().get("app_std_box_bg_alpha")) * 255);
      // The colour value "clear", in any case, maps to a transparent colour; any other value goes
      // through ColorParser.
      int locationDetailBgColor  = SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg"));
      int locationDetailOnPressBgColor  = SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg_onpress").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg_onpress"));

      int locationDetailTitleColor   = SettingsManager.getInstance().get("app_std_booking_choose_location_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_title_color"));
      int locationDetailSubTitleColor   = SettingsManager.getInstance().get("app_std_booking_choose_location_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_subtitle_color"));

      int title_color = SettingsManager.getInstance().get("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_title_color"));

      View placeDetailView = mLayoutInflater.inflate(R.layout.booking_day_selection_view_layout2, null);


      try
      {
        // The header is added as not selectable, so taps on it are not treated as course rows.
        // Item clicks look courses up by row id rather than position, so the header's offset in
        // the list does not matter to them.
        mListView.addHeaderView(placeDetailView, null, false);
      }
      catch (Exception e)
      {
        // A failure to add the header is printed and setup continues.
        e.printStackTrace();
      }

      locationDetailPBar    = (LinearLayout) findViewById(R.id.progressBar);
      pBarOnLocationDetail = (SpinnerView) findViewById(R.id.pBarOnLocation);
      pBarOnLocationDetail.setIconColor(title_color);
      TextView tvLoadingLocation  = (TextView) findViewById(R.id.idLocationLoad);
      tvLoadingLocation.setText(getString(R.string.location_loading_text));
      locationDetailLayout = (LinearLayout) findViewById(R.id.display_location_detail);

      // The spinner stays visible until the locations response, or displayLocationDetail, fills in
      // the header text.
      locationDetailPBar.setVisibility(View.VISIBLE);
      locationDetailLayout.setVisibility(View.GONE);

      // The same drawable backs both the detail row and its loading row, so the two look identical
      // when they swap.
      GradientDrawable locationDetailBg     = CustomGradientDrawable.getShapedDrawable(0, locationDetailBgColor, locationDetailBgColor, alpha, alpha, 0, null);
      
      locationDetailLayout.setBackgroundDrawable(locationDetailBg);
      locationDetailPBar.setBackgroundDrawable(locationDetailBg);

      final RelativeLayout placeDetailContainer = (RelativeLayout) findViewById(R.id.placeDetail);
      LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams) placeDetailContainer.getLayoutParams();
      // LayoutParams margins are in pixels, so this spacing does not scale with screen density.
      mainLayoutParams.setMargins(10, 5, 0, 5);
      placeDetailContainer.setLayoutParams(mainLayoutParams);

      tvTitle = (TextView) findViewById(R.id.tvPlaceName);
      tvTitle.setTextSize(title_font_size);
      tvTitle.setTextColor(locationDetailTitleColor);

      tvSubtitle = (TextView) findViewById(R.id.tvAddress);
      tvSubtitle.setTextSize(subtitle_font_size);
      tvSubtitle.setTextColor(locationDetailSubTitleColor);

      cityIcon = (AwesomeTextView) findViewById(R.id.tvIconPlace);
      cityIcon.setIconColor(locationDetailSubTitleColor);

      tvCity = (TextView) findViewById(R.id.tvCityName);
      tvCity.setTextSize(label_font_size);
      tvCity.setTextColor(locationDetailSubTitleColor);

      // For internal links changeClubLayout stays null. That is why LocationsRestAsyncTask checks
      // it for null before changing its visibility.
      if(!isInternalLink)
      {
        changeClubLayout = (LinearLayout) placeDetailContainer.findViewById(R.id.changePlace);

        View view = (View) placeDetailContainer.findViewById(R.id.bar);
        view.setBackgroundColor(Color.GRAY);

        AwesomeTextView iconClub = (AwesomeTextView) placeDetailContainer.findViewById(R.id.tvIconMarker);
        iconClub.setIcon(SettingsManager.getInstance().get("icon_marker_location"));
        iconClub.setIconColor(locationDetailTitleColor);
        iconClub.setIconSize(16);

        TextView tvChangeClub = (TextView) placeDetailContainer.findViewById(R.id.tvChangeClub);
        tvChangeClub.setText(getString(R.string.choose) + "\n" + getString(R.string.club));
        tvChangeClub.setTextSize(subtitle_font_size);
        tvChangeClub.setTextColor(locationDetailTitleColor);

        // Pressed rows get the press colour with the right side rounded. The empty state set has
        // to be added last: StateListDrawable uses the first state that matches, and an empty set
        // matches every state.
        GradientDrawable gdPressed = CustomGradientDrawable.getShapedDrawable(0, locationDetailOnPressBgColor, locationDetailOnPressBgColor, alpha, alpha, 0 ,"round_right");
        StateListDrawable stateList= new StateListDrawable();
        stateList.addState(new int[] {android.R.attr.state_pressed}, gdPressed);
        stateList.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));

        changeClubLayout.setBackgroundDrawable(stateList);
        changeClubLayout.setOnClickListener(changeClubListener);
      }

      // A pull-to-refresh stamps the last-updated label, then resetParams clears the list and sets
      // genericLoad to false, so the new locations task is built with false.
      mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
      {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView)
        {
          String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

          resetParams();

          if(locationsTask!=null)
          {
            locationsTask.cancel(true);
          }

          locationsTask = new LocationsRestAsyncTask(genericLoad);
          locationsTask.run(locationsTask.setupRequest());
        }
      });

      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @SuppressWarnings("unused")
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
          try
          {
            // The row id is narrowed to an int before getUniqueId resolves the course. A course
            // with an empty uniqueid opens nothing.
            int iid  = NumberUtils.safeLongToInt(id);

            String uniqueID = getUniqueId(iid);
            if (StringUtils.isNotEmpty(uniqueID))
            {
              // The detail screen's class is looked up by name through the Controller factory
              // rather than referenced directly.
              Intent intent = new Intent(CoursesListActivity.this, Factory.of(Controller.class).getControllerClass("CourseDetailViewController"));
              intent.putExtra("uniqueid", uniqueID);
              intent.putExtra("full_detail", false);
              intent.putExtra("defaultLocation", defaultLocation);
              intent.putExtra("adMap", adMap);
              intent.putExtra("isChild", true);

              startActivity(intent);

              // When the third ad flag is set and an ad manager exists, an ad is requested after
              // the detail screen starts.
              if (adBools[2])
              {
                if (mManager != null)
                  mManager.requestAdAndShow(2000L);
              }
            }
          }
          catch (ItemNotFoundException e)
          {
            e.printStackTrace();
          }
          catch (NumberFormatException e)
          {
            e.printStackTrace();
          }
          catch (Exception e)
          {

          }

        }
      });

      // Paginates the list. When the last row scrolls into view during a user scroll, the page at
      // nextDataUrl is requested and appended.
      mListView.setOnScrollListener(new AbsListView.OnScrollListener()
      {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
          if (visibleItemCount == totalItemCount)
          {
            // When every row fits on screen there is nothing to page through, so the footer is
            // hidden.
            tableFooter.setVisibility(View.GONE);
          }

          // true once the list is scrolled to its last row
          boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

          // Example with 20 rows and 5 visible: at firstVisibleItem 15 the sum 15 + 1 + 5 = 21
          // exceeds 20, so a load starts; at 14 it is 20 and does not. The isDataLoading check
          // blocks repeat triggers while a page is in flight. The idle check limits triggers to
          // moments when the list is being scrolled rather than to layout passes.
          if (isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE)
          {
            // genericLoad is set to false so that onPrePostExecute appends the page instead of
            // replacing the list.
            genericLoad = false;

            try
            {
              // loadMore is true only when the last parse found more than 9 rows and a next-page
              // URL.
              if (loadMore && haveNetConnection())
              {
                haveNet = true;

                try
                {
                  Calendar cal = Calendar.getInstance(LocaleUtils.getInstance().getLocale(CoursesListActivity.this));
                  tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

                  // "EOF" marks that there is no further page. isDataLoading is set before the
                  // request starts and is cleared in onPrePostExecute.
                  if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
                  {
                    isDataLoading = true;

                    if (loadMoreTask != null)
                    {
                      loadMoreTask.cancel(true);
                    }

                    loadMoreTask = new CoursesRestAsyncTask(SettingsManager.getInstance().get("userid"), false);
                    // Later pages use the server-supplied nextDataUrl as it is, not setupRequest.
                    loadMoreTask.run(nextDataUrl);
                  }

                  tableFooter.setVisibility(View.VISIBLE);

                }
                catch (RejectedExecutionException e)
                {

                  // A task the executor will not accept leaves only the footer hidden.
                  tableFooter.setVisibility(View.GONE);

                }
                catch (Exception e)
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

        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
          // Saved so that onScroll can tell a user scroll from a layout pass.
          mCurrentScrollState = scrollState;
        }
      });

      // These are the first-load flags. All three tasks are cancelled in case this method runs
      // again, and only the locations task is started because the courses fetch follows from its
      // result.
      genericLoad = true;
      ptrTriggered    = false;

      if(locationsTask!=null)
      {
        locationsTask.cancel(true); 
      }

      if(coursesTask!=null)
      {
        coursesTask.cancel(true); 
      }

      if(loadMoreTask!=null)
      {
        loadMoreTask.cancel(true); 
      }

      locationsTask = new LocationsRestAsyncTask(genericLoad);
      locationsTask.run(locationsTask.setupRequest());

    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
    }
    catch (Resources.NotFoundException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Called before a pull-to-refresh. It drops the adapter only when online, so offline the current
   * rows stay until offlineListView replaces them. Clearing nextDataUrl and loadMore restarts
   * paging from the first page.
   */
  @Override
  public void resetParams()
  {
    ptrTriggered = true;
    genericLoad = false;
    loadMore    = false;

    if (courseArrayAdapter != null && haveNetConnection())
    {
      haveNet = true;
      courseArrayAdapter.clear();
      courseArrayAdapter = null;
    }
    else
    {
      haveNet = haveNetConnection();
    }

    removePushExtras();
    nextDataUrl = "";
  }

  /**
   * Offline fallback that shows the cached app_courses rows for defaultLocation. With no cached
   * rows it shows the list empty rather than the offline body. In every case it closes the
   * progress dialog, releases the cursor and ends the refresh animation.
   */
  @Override
  public void offlineListView()
  {
    haveNet = false;

    Cursor c = mDatabaseHelper.getCoursesByLocation(defaultLocation);
    if (c.getCount() > 0)
    {
      offlineBody.setVisibility(View.GONE);
      mOfflineDataSet = converter(c);

      courseArrayAdapter = new CourseSelectionArrayAdapter(getActivity(), row, converter(c));

      mListView.setAdapter(courseArrayAdapter);

      // The footer is removed only when it is hidden and no further page is expected; an error
      // when it is not attached is ignored.
      if (tableFooter.getVisibility() == View.GONE && !loadMore)
      {
        try
        {
          mListView.removeFooterView(tableFooter);
        }
        catch (Exception ignore)
        {

        }
      }

      mListView.setVisibility(View.VISIBLE);
      // The offline toast appears only when the user pulled to refresh, not on a silent fallback.
      if (ptrTriggered)
      {
        showOfflineToast();
      }

    }
    else
    {
      mListView.setVisibility(View.VISIBLE);
      offlineBody.setVisibility(View.GONE);
    }

    hideProgressDialog();
    Utils.manageCursor(c);
    mPullRefreshListView.onRefreshComplete();
  }

  @Override
  public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
  {
    
  }

  @Override
  public void setVariablesForDataSets()
  {

  }

  @Override
  public int getRowLayout()
  {
    return R.layout.courses_list_row;
  }

  @Override
  protected void onDestroy()
  {
    // Cancels the course, page and logout tasks before the activity is torn down.
    if (coursesTask != null)
    {
      coursesTask.cancel(true);
    }
    if (loadMoreTask != null)
    {
      loadMoreTask.cancel(true);
    }
    if (taskLogout != null)
    {
      taskLogout.cancel(true);
    }

    super.onDestroy();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Ends the Flurry session that onStart registered, so the two calls stay paired.
    FlurryAgent.onEndSession(this);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    Utils.registerFlurryAgent(this);
  }

  /**
   * Fetches one page of courses on a worker thread. The result is handed to onPrePostExecute on
   * the UI thread; when offline it shows the cached courses instead.
   */
  private class CoursesRestAsyncTask extends AsyncTask
  {
    private ProgressDialog mPDialog;

    CoursesRestAsyncTask(String userId, boolean genericLoad)
    {
      super(getActivity(), false);
    }

    CoursesRestAsyncTask(String userId, ProgressDialog dialog)
    {
      super(getActivity(), dialog);
      // Keeps a progress dialog supplied by the caller; the other constructor uses none.
      mPDialog = dialog;
    }

    @Override
    protected Void doInBackground(String... urls)
    {
      Logger.onChannel(Channel.DEBUG, "# URL CALLED: " + urls[0]);

      if(haveNet)
      {
        // The UI update is posted before the database write, so the list appears without waiting
        // for the cache to be stored. The rows are then upserted into app_courses, and any ids in
        // mDeleteSet are removed.
        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCourseDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

        runOnUiThread(new Runnable()
        {
          public void run()
          {
            onPrePostExecute(mCourseDataSet);
        
          }
        });

        // Store in database
        mDatabaseHelper.createOrUpdate(mCourseDataSet, null, "app_courses", "no");
        mDatabaseHelper.deleteData(mDeleteSet, "app_courses");

      }
      else
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            offlineListView();
          }
        });
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void unusedresult)
    {
      super.onPostExecute(unusedresult);
    }

    /**
     * Runs on the UI thread. A full reload or a pull-to-refresh discards the old adapter. A
     * missing adapter is then created from the page. Otherwise, when loadMore is set, each row is
     * appended. Example: with genericLoad and ptrTriggered false, an existing adapter and loadMore
     * true, a 10-row page adds 10 rows. A null result falls back to the offline list.
     */
    public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
    {
      try
      {
        if (result != null)
        {
          Logger.onChannel(Channel.DEBUG, "# RESPONSES...");

          for(ConcurrentHashMap<String, String> entry : result)
          {
            HashMapUtils.printStringMap(entry);
          }

          if ((ptrTriggered || genericLoad) && courseArrayAdapter != null)
          {
            courseArrayAdapter.clear();
            courseArrayAdapter = null;
          }

          if (courseArrayAdapter == null)
          {
            courseArrayAdapter = new CourseSelectionArrayAdapter(getActivity(), row, result);
          }
          else if (loadMore)
          {
            for (ConcurrentHashMap<String, String> item : result)
              courseArrayAdapter.add(item);
          }

          if (genericLoad)
          {
            offlineBody.setVisibility(View.GONE);
          }

          mListView.setAdapter(courseArrayAdapter);

          if (!loadMore)
          {
            tableFooter.setVisibility(View.GONE);

            if (genericLoad)
            {
              // Only a full reload jumps back to the first row; appended pages keep the scroll
              // position.
              mListView.setSelection(0);
            }
          }

        }
        else
        {
          offlineListView();
        }

        mPullRefreshListView.onRefreshComplete();

        hideProgressDialog();

        if (tableFooter.getVisibility() == View.GONE && !loadMore)
        {
          try
          {
            mListView.removeFooterView(tableFooter);
          }
          catch (Exception ignore)
          {

          }
        }

        mListView.setVisibility(View.VISIBLE);

        if(mDatabaseHelper.rowCounterMethod("app_locations",null, "")>1)
        {
        }

      }
      catch (Exception e)
      {
        e.printStackTrace();
        // isDataLoading is cleared on both paths so that a failed page does not block later scroll
        // loads.
        isDataLoading = false;
      }

      isDataLoading = false;
    }

    /**
     * Builds the first-page URL, for example "<base>&location_id=12&customerid=7". The customer id
     * is added only when the customerid preference is non-null.
     */
    public String setupRequest()
    {
      String url = getBaseUrl("getcourses");
      url+="&location_id="+defaultLocation;

      String customerid = mAppPreference.getString("customerid");
      if(customerid!=null)
      {

        if(!url.endsWith("?"))
        {
          url+="&";
        }

        url+="customerid="+customerid;
      }

      return url;
    }

  }


  /**
   * Fetches the nearby locations and stores them before it posts the UI update. The header code
   * reads app_locations back from the database, so the write has to come first. When offline it
   * only reports the missing connection and never reaches the courses fetch.
   */
  private class LocationsRestAsyncTask extends AsyncTask
  {
    LocationsRestAsyncTask(boolean loadStatus)
    {
      super(getActivity(), false);
    }

    @Override
    protected Void doInBackground(String... urls)
    {
      Log("URL CALLED: " + urls[0]);

      try
      {
        if(haveNet)
        {
          // A null result from parseLocationJSON still reaches onPrePostExecute, which relies on
          // the cached locations.
          final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseLocationJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

          // Store in database
          mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "NO");
          mDatabaseHelper.deleteData(mDeleteSet, "app_locations");

          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              onPrePostExecute(mDataSet);
            }
          });

        }
        else
        {
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
            }
          });
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return null;
    }

    /**
     * Runs on the UI thread. Without a default location it scans the cached locations for rows
     * whose default_location is "1" and saves that row's uniqueid to both the preference and the
     * field. If several rows are flagged, the last one wins. Otherwise it draws the header for the
     * known location. It finishes by starting the courses fetch, or, when no location is known and
     * the device is offline, shows a toast and returns.
     */
    public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
    {
      try
      {
          if(Utils.isEmpty(defaultLocation))
          {
            Cursor location_cursor  = mDatabaseHelper.getLocations();
            location_cursor.moveToFirst();
            while (!location_cursor.isAfterLast())
            {
              if(location_cursor.getString(location_cursor.getColumnIndex("default_location")).equals("1"))
              {
                mAppPreference.putString("default_location_id", location_cursor.getString(location_cursor.getColumnIndex("uniqueid")));
                defaultLocation = location_cursor.getString(location_cursor.getColumnIndex("uniqueid"));

                String placeName    = location_cursor.getString(location_cursor.getColumnIndex("name"));
                String placeAddress = Utils.capitalizeFirstLetters(location_cursor.getString(location_cursor.getColumnIndex("address")));
                String cityName     = location_cursor.getString(location_cursor.getColumnIndex("city"));

                tvTitle.setText(placeName);
                tvSubtitle.setText(WordUtils.capitalize(placeAddress));

                if(StringUtils.isNotEmpty(cityName))
                {
                  cityIcon.setIconByKey("icon_marker_location");
                  tvCity.setText(WordUtils.capitalize(cityName));
                  cityIcon.setVisibility(View.VISIBLE);
                  tvCity.setVisibility(View.VISIBLE);
                }
                else
                {
                  cityIcon.setVisibility(View.INVISIBLE);
                  tvCity.setVisibility(View.INVISIBLE);
                }

                locationDetailLayout.setVisibility(View.VISIBLE);
                locationDetailPBar.setVisibility(View.GONE);
              }
              location_cursor.moveToNext();
            }

            // The cache toast appears only when the data really came from the cache: no response,
            // no network, not a first load, and at least one cached location.
            if(result == null && !haveNet && !genericLoad && location_cursor.getCount() > 0)
            {
              showOfflineToast();
            }

            if(genericLoad && haveNet)
            {
              offlineBody.setVisibility(View.GONE);
            }

            Utils.manageCursor(location_cursor);
          }
          else
          {
            displayLocationDetail();
          }

        // The change-club control is shown only when there is more than one cached location to
        // choose from.
        if(mDatabaseHelper.rowCounterMethod("app_locations",null, "")>1)
        {
          if(changeClubLayout!=null)
          {
            changeClubLayout.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(changeClubLayout!=null)
          {
            changeClubLayout.setVisibility(View.GONE);
          }
        }

        locationDetailPBar.setVisibility(View.GONE);
        locationDetailLayout.setVisibility(View.VISIBLE);

        isDataLoading = false;

        // Returning here skips the courses fetch, which would have had no location_id to send.
        if(Utils.isEmpty(defaultLocation) && result == null && !haveNet)
        {
          showOfflineToastForDefaultLocation();

          return;
        }

      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      coursesTask = new CoursesRestAsyncTask(SettingsManager.getInstance().get("userid"), false);
      coursesTask.run(coursesTask.setupRequest());

      isDataLoading = false;

    }

    /**
     * Example: "<base>&lat=45.1&lng=7.6&limit=300". It asks for up to 300 locations around the
     * device's last GPS fix.
     */
    public String setupRequest()
    {
      return getBaseUrl("getlocations")+"&lat="+gps.getLatitude()+"&lng="+gps.getLongitude()+"&limit=300";
    }
  }

  /**
   * Fills the header from the cached row whose uniqueid equals defaultLocation. If no row matches,
   * the text is left unchanged but the spinner is still swapped out for the detail row. An empty
   * table shows the missing-default-location toast instead.
   */
  private void displayLocationDetail()
  {
    Cursor location_cursor  = mDatabaseHelper.getLocations();
    location_cursor.moveToFirst();

    if(location_cursor.getCount() > 0)
    {
      while (!location_cursor.isAfterLast())
      {
        if(location_cursor.getString(location_cursor.getColumnIndex("uniqueid")).equals(defaultLocation))
        {
          tvTitle.setText(location_cursor.getString(location_cursor.getColumnIndex("name")));
          String placeAddress = Utils.capitalizeFirstLetters(location_cursor.getString(location_cursor.getColumnIndex("address")));
          tvSubtitle.setText(WordUtils.capitalize(placeAddress));

          String cityName     = location_cursor.getString(location_cursor.getColumnIndex("city"));

          if(StringUtils.isNotEmpty(cityName))
          {
            cityIcon.setIconByKey("icon_marker_location");
            tvCity.setText(WordUtils.capitalize(cityName));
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

        location_cursor.moveToNext();
      }
    }
    else
    {
      showOfflineToastForDefaultLocation();
    }

    Utils.manageCursor(location_cursor);
  }

  /**
   * Opens the location picker only when no load is running, no popup is already open, the activity
   * is available and more than one location is cached.
   */
  private View.OnClickListener changeClubListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if(!isDataLoading && popup==null && getActivity() != null)
      {
        if(mDatabaseHelper.rowCounterMethod("app_locations",null, "")>1)
        {
          showPopup(CoursesListActivity.this);
        }
      }
    }
  };

  /**
   * The location cursor is converted to a list and released before the popup opens. When the popup
   * closes, the listener picks up whatever default_location_id then holds, reloads the header and
   * courses, asks the other booking screens to reload, and sets popup to null so it can open
   * again.
   */
  private void showPopup(CoursesListActivity ctx)
  {
    if(ctx!=null)
    {
      Cursor location_cursor  = mDatabaseHelper.getLocations();
      popup = new ChangeLocationPopup(ctx, converter(location_cursor));
      Utils.manageCursor(location_cursor);
      popup.setOnDismissListener(new PopupWindow.OnDismissListener()
      {
        @Override
        public void onDismiss()
        {
          defaultLocation = mAppPreference.getString("default_location_id");

          if(locationsTask!=null)
          {
            locationsTask.cancel(true); 
          }

          locationsTask = new LocationsRestAsyncTask(false);
          locationsTask.run(locationsTask.setupRequest());

          new Logout().onLogout();
          popup = null;
        }
      });
      popup.show();
    }
  }

  /**
   * Turns a locations response into a list of string maps. "data" rows become one map each, "next"
   * sets nextDataUrl, and "deleted" ids are added to mDeleteSet; other keys are ignored. Any parse
   * error returns null. loadMore is assigned only after the loop, so the "deleted" check sees its
   * value from the previous parse.
   */
  public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseLocationJSON(String json)
  {
    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    try
    {
      JSONObject jObject  = new JSONObject(json);
      Iterator<?> keys    = jObject.keys();

      while( keys.hasNext() )
      {
        String currentKey = (String)keys.next();
        if(currentKey.equals("data"))
        {
          JSONArray mJSONData = jObject.getJSONArray("data");

          for (int i = 0; i < mJSONData.length(); i++)
          {
            JSONObject innerJObject = mJSONData.getJSONObject(i);
            Iterator<?> innerKeys = innerJObject.keys();
            ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();

            while( innerKeys.hasNext() )
            {
              String currentInnerKey = (String)innerKeys.next();
              // Every value is stored through optString, so nested objects and numbers become
              // their string form.
              dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
            }
            mDataSetJSON.add(dataMap);
          }
        }
        else if(currentKey.equals("next"))
        {
          nextDataUrl = jObject.get("next").toString();
        }
        else if(!loadMore && currentKey.equals("deleted"))
        {
          final JSONArray mJSONDelete = jObject.getJSONArray("deleted");

          String innerItem;
          for (int d = 0; d < mJSONDelete.length(); d++)
          {
            innerItem = mJSONDelete.optString(d);
            mDeleteSet.add(innerItem);
          }
        }
      }

      sizeLimit = mDataSetJSON.size();

      // Example: 10 rows with a usable next URL turn paging on and clear ptrTriggered; 9 rows, an
      // empty URL or "EOF" turn it off.
      if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
      {
        loadMore    = true;
        ptrTriggered = false;
      }
      else
      {
        loadMore = false;
      }

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      mDataSetJSON = null;
    }

    return mDataSetJSON;
  }

  /**
   * Starts a logout request only when online, cancelling any earlier request first. It runs a
   * fixed endpoint rather than the task's setupRequest URL.
   */
  private void executeInforyouLogout()
  {
    if(haveNetConnection())
    {
      if(taskLogout!=null)
      {
        taskLogout.cancel(true);
      }

      taskLogout  = new LogoutTask(mContext, true);
      taskLogout.run("http://api.app-vendor.example/auth/doin4ulogout.php?");
    }
  }

  /**
   * Sends a logout request on a worker thread and clears the stored login details when the server
   * answers with code 200.
   */
  private class LogoutTask extends AsyncTask
  {

    public LogoutTask(Context context, boolean genericLoad)
    {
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
      // Uses the static BaseAppActivity.activity as the request context instead of this screen.
      String logoutResult = queryRESTurl(BaseAppActivity.activity, ulrs[0], offlineBody, loadingDialog);
      parseJson(logoutResult);
      return null;
    }

    @Override
    protected void onPostExecute(Void unusedresult)
    {
      super.onPostExecute(unusedresult);
    }

    public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
    {

    }

    public String setupRequest()
    {
      return getBaseUrl("authin4u");
    }

    /**
     * Only a "code" key, compared without case, triggers any action. optInt yields 0 for a missing
     * or non-numeric value, so only an explicit 200 clears the session, on the UI thread.
     */
    private void parseJson(String json)
    {
      try
      {
        JSONObject jObject = new JSONObject(json);
        Iterator<?> keys = jObject.keys();

        while (keys.hasNext())
        {
          String currentKey = (String) keys.next();
          if (currentKey.equalsIgnoreCase("code"))
          {
            int code = jObject.optInt(currentKey);
            if (code==200)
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
   * Blanks the stored username and password, then removes them through resetSession. Nothing
   * happens when the preference store is null.
   */
  private void logoutFromInforYou()
  {
    if(mAppPreference!=null)
    {    
      mAppPreference.putString("inforu_username", "");
      mAppPreference.putString("inforu_passwrod", "");
      
      resetSession();
    }
  }


  /**
   * Removes five session keys and logs whether each removal succeeded. Once customerid is gone,
   * later course requests may be built without it.
   */
  private void resetSession()
  {
    if(mAppPreference!=null)
    {    
      
      boolean tokenremoved        = mAppPreference.removeString("auth_success");
      boolean usernameremoved     = mAppPreference.removeString("inforu_username");
      boolean passwordremoved     = mAppPreference.removeString("inforu_passwrod");
      boolean loginstatusremoved  = mAppPreference.removeString("in4u_login_status");
      boolean customeridremoved   = mAppPreference.removeString("customerid");
      
      Logger.onChannel(Channel.DEBUG, "# tokenremoved = "+tokenremoved);
      Logger.onChannel(Channel.DEBUG, "# usernameremoved = "+usernameremoved);
      Logger.onChannel(Channel.DEBUG, "# passwordremoved = "+passwordremoved);
      Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = "+loginstatusremoved);
      Logger.onChannel(Channel.DEBUG, "# customeridremoved = "+customeridremoved);
      
    }
  }

  /**
   * Tells the booking-day and locations screens to reload if instances of them exist, so they
   * follow the newly chosen location.
   */
  private class Logout implements LogoutListener
  {
    @Override
    public void onLogout()
    {
      if(BookingDaySelectionActivity.getBookingDaySelectionActivity()!=null)
      {
        BookingDaySelectionActivity.getBookingDaySelectionActivity().onFakeRestart();
      }

      if(LocationsHomeActivity.getLocationsHomeActivity()!=null)
      {
        LocationsHomeActivity.getLocationsHomeActivity().onFakeRestart();
      }
    }

  }

  private interface LogoutListener
  {
    public void onLogout();

  }

  /**
   * Static access to the instance field for other screens.
   */
  public static CoursesListActivity getCoursesListActivity()
  {
    return instance;
  }

}

/*
 * Builds the app's home dashboard from NavigationFactory's controller list and starts the
 * configured startup controller. setGrid picks one of three layouts: a paged pager with a circle
 * indicator, a single flat grid, or one header and grid per mainCategory group inside a scroll
 * view. Tile taps and push notifications both end in onClickStartActivity, which builds the
 * controller intent, requests its permissions and hands it to the bound UIService. The service may
 * bind after onCreate, so a pending push (pushDetailParams) and a pending startup id
 * (show_at_startup_instance_id) are kept in fields and replayed in onServiceConnected, and each is
 * cleared once it has been started.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.push.PushNotificationManager;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class DashBoardActivity extends ZenteTixListActivity implements PackageComponents, ISectionedList, IPush, ServiceConnection {

    /**
     * Latest instance whose onCreate ran; getDashBoardActivity returns it, and
     * onClickStartActivity passes it to ClassUtils.getController.
     */
    private static DashBoardActivity dashActivity;
    private DashBoardGridViewAdapter mDashBoardGridViewAdapter;
    /**
     * Set only in paged mode, so setDashIntentTo does nothing in the other two layouts.
     */
    private DashBoardPagerAdapter dashBoardPagerAdapter;
    /**
     * Intent of the controller chosen in onClickStartActivity. It stays null when the class lookup
     * throws, and the permission callback reads it once the answer arrives.
     */
    private Intent controller;
    //USE FOR PUSH
    private HashMap<String,String> pushDetailParams;
    /**
     * Set just before a push-driven onClickStartActivity call, which reads and resets it, so it
     * affects that one call only.
     */
    private boolean clickFromPush;
    private ScrollView mScrollView;
    private PushNotificationManager pushNotificationManager;
    /**
     * Startup controller instance id. onCreateContentView sets it, and startFirstActivity clears
     * it only after that controller has been started.
     */
    private String show_at_startup_instance_id = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pushDetailParams=null;
        show_at_startup_instance_id = null;
        dashActivity=this;

        // Created before onCreateContentView, which installs its callback and asks for the
        // notification permission.
        pushNotificationManager = new PushNotificationManager(this,null);

        headerContainer.setVisibility(View.GONE);
        hideProgressDialog();

        setDashBoardBg();

        setContentView(R.layout.main_tab_tools, R.id.gvTools);

        gps = new GPSTracker(getActivity());

        // Stores the current version code under "dbversion" on every creation.
        mAppPreference.putInt("dbversion", Utils.getVersionCode(mContext));

        // Looked up before onCreateContentView because setGrid shows or hides this scroll view
        // depending on the layout mode.
        mScrollView = ((ScrollView)findViewById(R.id.gvScrollTools));

        // Order matters: onCreateContentView fills show_at_startup_instance_id, which
        // startFirstActivity then needs.
        onCreateContentView();
        startFirstActivity();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {

        Logger.onChannel(Channel.DEBUG, "# ON SERVICE CONNECTED");

        // Other binders are ignored. Once the service is stored, work that arrived before binding
        // is replayed: a push still held in pushDetailParams, and a startup id that
        // startFirstActivity left set because it threw or was skipped.
        if(iBinder instanceof UIService.LocalUIServiceBinder) {
            UIService.LocalUIServiceBinder binder = (UIService.LocalUIServiceBinder) iBinder;
            uiservice=binder.getService();
            uiServiceBound=true;


            if(pushDetailParams!=null)
                launchPushNotificationActivity();

            if(show_at_startup_instance_id!=null)
                startFirstActivity();

        }
    }

    public boolean isUiServiceBound() {
        return uiServiceBound;
    }

    public UIService getUIService() {
        return uiservice;
    }

    /**
     * Needs a bound uiservice and non-null pushDetailParams. The "c" entry names the section
     * passed to UIService.addPushToStack with all params. Clearing the field afterwards keeps
     * onServiceConnected and the permission callback from showing the same push twice.
     */
    private void launchPushNotificationActivity() {

        Logger.onChannel(Channel.DEBUG, "# SERVICE IS ALREADY BOUND IN TABBAR ! LAUNCHING PUSH CONTROLLER.");

        UIService.addPushToStack(this, pushDetailParams.get("c"),pushDetailParams);
        uiservice.showPushFromStack();

        pushDetailParams=null;

    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.removeStoredData(getActivity());

    }

    @Override
    public void onCreateContentView() {

        String sectionName=null;
        String sectionId=null;

        // Creates the settings singleton on first use, because the startup id and the controller
        // lookups below depend on it.
        if(SettingsManager.getInstance() == null)
            SettingsManager.createInstance(mContext);

        @SuppressWarnings("rawtypes")
        CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet = NavigationFactory.getInstance().getControllers(this);

        show_at_startup_instance_id= ConfigurationUtils.getStartUpControllerInstanceId(this,SettingsManager.getInstance().getAllControllers());

        // Only an intent carrying pushDetailParams as a JSON object sets up a push launch. For
        // example {"c":"news","id":"12"} gives sectionName news and sectionId 12. curTabIndex is
        // only logged.
        if(Utils.hasBundleValue(getIntent(), "pushDetailParams")) {

            pushDetailParams=(HashMap) JSONParser.getInstance().parse(Utils.getBundleValue(getIntent(), "pushDetailParams").toString(), HashMap.class);

            sectionName = pushDetailParams.get("c");
            sectionId = pushDetailParams.get("id");

            int curTabIndex = Utils.getControllerIndexInArray(mDataSet,sectionName);

            Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: I'M TRYING TO SHOW A NOTIFICATION : sectionName : "+sectionName+", sectionId : "+sectionId+", curTabIndex : "+curTabIndex);
        }


        setGrid(mDataSet);

        // Final copies for the anonymous callback, which reads them after this method has
        // returned.
        final String sectionNameCopy = sectionName;
        final String sectionIdCopy = sectionId;

        // Fires when the push manager's request ends. The result is only logged, so the pushed
        // section opens whether or not the request succeeded.
        pushNotificationManager.setCallback(new PushNotificationManager.PushNotificationManagerCallback() {

            @Override
            public void onRequestDone(boolean result) {

                Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: DONE, RESULT IS " + result);
                Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: DONE, LAUNCHING " + sectionNameCopy);

                // open the pushed section only while the activity is still alive
                if (getActivity() != null && sectionNameCopy != null && sectionIdCopy != null && pushDetailParams != null) {
                    clickFromPush = true;
                    onClickStartActivity(sectionNameCopy);
                }

            }

        });

        // Starts the request whose end triggers the callback above.
        pushNotificationManager.requirePermission();

    }

    private void setGrid(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet)
    {
        // Paged when NavigationHelper reports pagination, a single grid when the data is not
        // grouped, otherwise one header and grid per group inside mScrollView.
        GridView gridView = (GridView) findViewById(R.id.gvTool);
        RelativeLayout pagerLayout=(RelativeLayout) findViewById(R.id.pager_dashboard_layout);
        if(NavigationHelper.isPaginatedDashBoard()) {
            pagerLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            if(mScrollView!=null)
                mScrollView.setVisibility(View.GONE);

            RelativeLayout pagerContainer=(RelativeLayout)findViewById(R.id.pager_layout);

            pagerContainer.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_pager_view_bg_color")));

            HackyViewPager pager=(HackyViewPager) findViewById(R.id.dash_board_pager);
            dashBoardPagerAdapter=new DashBoardPagerAdapter(this, mContext, mDataSet, getRowLayout());
            pager.setAdapter(dashBoardPagerAdapter);

            CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.dashboard_indicator);
            mIndicator.setViewPager(pager);

            // The radius setting is in dp. The default 4, or a parsable value such as "6", is
            // multiplied by density, giving 12 px at density 2. An unparsable value is printed and
            // the default is kept.
            float radius=4;
            if(IPConstants.app_settings.containsKey("dashboard_indicator_circle_radius")) {
                String r = IPConstants.getKeySafely("dashboard_indicator_circle_radius");
                if(StringUtils.isNotEmpty(r)) {
                    try {
                        radius = Float.valueOf(r);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            mIndicator.setRadius(radius * density);

            // Parsed the same way as the radius but passed on without the density factor, so "2"
            // stays 2.
            float strokeWidth=1;
            if(IPConstants.app_settings.containsKey("dashboard_indicator_stroke_width")){
                String w = IPConstants.getKeySafely("dashboard_indicator_stroke_width");
                if(StringUtils.isNotEmpty(w)) {
                    try {
                        strokeWidth = Float.valueOf(w);
                    }catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            }

            mIndicator.setStrokeWidth(strokeWidth);
            mIndicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_bg_color")));
            mIndicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_page_color")));
            mIndicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_fill_color")));
            mIndicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_stroke_color")));

            // With one page or none there is nothing to switch between, so the indicator is
            // hidden.
            if(dashBoardPagerAdapter.getCount()<=1)
                mIndicator.setVisibility(View.GONE);

        } else if(!NavigationHelper.isGrouped()) {

            gridView.setVisibility(View.VISIBLE);
            if(mScrollView!=null)
                mScrollView.setVisibility(View.GONE);

            gridView.setFadingEdgeLength(0);
            gridView.setScrollingCacheEnabled(false);
            gridView.setCacheColorHint(Color.TRANSPARENT);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setHorizontalScrollBarEnabled(false);

            mDashBoardGridViewAdapter = new DashBoardGridViewAdapter(getActivity(),getRowLayout(),mDataSet);
            gridView.setAdapter(mDashBoardGridViewAdapter);

            //click listener on gridview
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                    // DashBoardGridViewAdapter tags each cell with its item's "id"; a cell with an
                    // empty tag starts nothing.
                    String controller_id = (String) view.getTag(R.id.uniqueid);

                    if(StringUtils.isNotEmpty(controller_id))
                        onClickStartActivity(controller_id);

                }
            });
        }else {
            gridView.setVisibility(View.GONE);
            if(mScrollView!=null)
                mScrollView.setVisibility(View.VISIBLE);
            populateGridView(mDataSet);
        }
    }

    public void setDashBoardBg() {
        // Nothing is loaded unless the setting exists and bgContainer is present.
        if(IPConstants.app_settings.containsKey("app_std_dashboard_bg")){
            if(bgContainer!=null)
                bgContainer.loadImage(IPConstants.getKeySafely("app_std_dashboard_bg"), true, null);
        }

    }

    /**
     * start the startup controller unless the app was opened from a push
     */

    private void startFirstActivity() {

        // Proceeds when the intent has no "isPushOpened" value, the value is null, or it is
        // anything other than "YES" in any letter case.
        if(!Utils.hasBundleValue(this.getIntent(), "isPushOpened") ||
                Utils.getBundleValue(this.getIntent(), "isPushOpened") == null ||
                !Utils.getBundleValue(this.getIntent(), "isPushOpened").toString().equalsIgnoreCase("YES")) {

            // Any exception is printed. Because the id is cleared only after a successful start,
            // it stays set and onServiceConnected tries again.
            try {
                Intent intentByInstance = NavigationFactory.getInstance().getIntentByInstance(mContext, show_at_startup_instance_id);
                // Marked as the dashboard's main controller, the same as a tile launch.
                Utils.copyBundleValue("isDashboardMain", true, intentByInstance);
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intentByInstance);
                show_at_startup_instance_id = null;
           } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * start dashboard activity
     */
    private void onClickStartActivity(String viewName) {
        controller=null;
        Map<String,String> controllerForPermissions = null;
        // Copying and then resetting the flag means a later tile tap is never treated as a push.
        final boolean fromPush = clickFromPush;
        clickFromPush = false;

        try {

            // A push names its section; a dashboard cell hands over its controller's id.
            controllerForPermissions = fromPush ? SettingsManager.getInstance().getControllerByNameFromDB(viewName) : SettingsManager.getInstance().getControllerById(viewName);
            controller = ClassUtils.getController(controllerForPermissions, dashActivity);

            // A push intent carries every push parameter plus isChild; a tile intent carries
            // isDashboardMain instead.
            if(fromPush){
                //copy params to the new intent
                for (Map.Entry<String, String> entry : this.pushDetailParams.entrySet()) {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), controller);

                }
                Utils.copyBundleValue("isChild", true, controller);

            }
            else{

                Utils.copyBundleValue("isDashboardMain", true , controller);

            }

            // The controller's settings map travels as JSON inside the intent under
            // CONTROLLER_FOR_PERMISSIONS.
            String encoded=JSONParser.getInstance().encode(controllerForPermissions);

            Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS,encoded,controller);

        } catch (ClassNotFoundException e1) {
            // A missing controller class leaves controller null, and the permission request below
            // still runs.
            e1.printStackTrace();
        }

        PermissionManager.getInstance().buildRequest(this, NavigationFactory.getInstance().getPermissionsFromObject(controller), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {

                // Launches when at least one permission was granted, or when granted and denied
                // have the same size (0 and 0 when nothing was asked), or when the location group
                // was requested, whatever its outcome. For example, 0 granted and 2 denied from
                // another group blocks the launch.
                if(granted.size()>0 || granted.size()==denied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION)) {
                    // Without a bound service there is nothing to show the push or the section
                    // with. A push waits for onServiceConnected instead.
                    if (uiServiceBound && uiservice != null) {
                        // A push also needs its params still pending, since
                        // launchPushNotificationActivity clears them after one show. A tile tap
                        // made while the service is unbound is dropped and not retried.
                        if(fromPush && pushDetailParams!=null)
                            launchPushNotificationActivity();
                        else if(!fromPush && controller!=null)
                            uiservice.launchActivity(controller);
                    }
                }

            }
        });
    }

    /*
	 * getSectionedHeaderGridViewData() groups the data set by the value of the given key,
	 * each group holding the id, title, icon and controller of its items
	 */

    public ConcurrentHashMap<String,CopyOnWriteArrayList<ConcurrentHashMap<String,String>>>  getSectionedHeaderGridViewData(@SuppressWarnings("rawtypes") CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet, String key) {

        // Result maps each distinct value of key to its items. Each item keeps only id, title_key,
        // icon_key and android_controller.
        ConcurrentHashMap<String,CopyOnWriteArrayList<ConcurrentHashMap<String,String>>> gridDataSet=new ConcurrentHashMap<String,CopyOnWriteArrayList<ConcurrentHashMap<String,String>>> ();

        //Getting unique key
        @SuppressWarnings("rawtypes")
        HashMap<String, String> groupItemMap = new HashMap();
        // Key and value are the same group value, so this map only removes duplicates: A, B, A
        // gives {A, B}.
        for (@SuppressWarnings("rawtypes") ConcurrentHashMap map : mDataSet) {
            groupItemMap.put((String) map.get(key),(String) map.get(key) );
        }

        //Sorting key with sorting order 
        @SuppressWarnings("unchecked")
        Map<String, String> sortedMap = ManipulateDataSets.sortMap(groupItemMap, "byValue");
        // Each sorted group collects, in list order, the items whose value matches it ignoring
        // case. For A, B, A, group A holds items one and three and group B holds item two.
        for (Map.Entry<String, String> entry : sortedMap.entrySet())
        {
            CopyOnWriteArrayList<ConcurrentHashMap<String,String>> oneGridData=new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
            String id=entry.getKey();

            for (Map<String, String> map : mDataSet)
            {

                if (map.get(key).equalsIgnoreCase(id)){
                    ConcurrentHashMap<String, String> newmap=new ConcurrentHashMap<String, String>();
                    // ConcurrentHashMap rejects null values, so "id" is copied only when present.
                    if (map.get("id") != null)
                        newmap.put("id", map.get("id"));
                    newmap.put("title_key", map.get("title_key"));
                    newmap.put("icon_key", map.get("icon_key"));
                    newmap.put("android_controller", map.get("android_controller"));
                    oneGridData.add(newmap);
                }
            }  
            gridDataSet.put(id,oneGridData);
        }
        return gridDataSet;
    }
    
    /*
	 * populateGridView() method create gridView for items using search key
	 */

    @SuppressWarnings("rawtypes")
	private void populateGridView(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet) {
      
        // A null or empty list adds no views.
        if (dataSet != null && dataSet.size() > 0) {

            // The value "center" centres the header text. Any other value, or an empty setting,
            // keeps it left-aligned and vertically centred.
            String gravity="left";
            if(IPConstants.app_settings.containsKey("app_std_dashboard_section_header_gravity")){
                gravity=IPConstants.getKeySafely("app_std_dashboard_section_header_gravity");
                //fall back if the application strings have an empty gravity
                if(Utils.isEmpty(gravity))
                    gravity = "left";
            }

            LinearLayout gridViewContaner = ((LinearLayout)findViewById(R.id.gvGroupTools));

            ConcurrentHashMap<String,CopyOnWriteArrayList<ConcurrentHashMap<String,String>>> gridData=getSectionedHeaderGridViewData(dataSet, "mainCategory");
            //for each section create a category view in the scrollview
            for(Map.Entry<String, CopyOnWriteArrayList<ConcurrentHashMap<String,String>>> entry : gridData.entrySet())
            {

                //Create section header

                TextView tvSection = new TextView(mContext);

                // Header height is 80 raw pixels and is not scaled by density.
                LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80);

                tvSection.setLayoutParams(tvparams);
                gridViewContaner.addView(tvSection);
                tvSection.setText(WordUtils.capitalize(com.zentetix.miacore.utils.StringUtils.localizeRaw(getContext(),entry.getKey())));
                if(gravity.equalsIgnoreCase("center"))
                    tvSection.setGravity(Gravity.CENTER);
                else
                    tvSection.setGravity(Gravity.CENTER_VERTICAL);
                tvSection.setTypeface(null,Typeface.BOLD);
                if(IPConstants.app_settings.containsKey("app_std_dashboard_section_header_text_size"))
                    tvSection.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_dashboard_section_header_text_size")));
                if(IPConstants.app_settings.containsKey("app_std_dashboard_title_table_font_color"))
                    tvSection.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_dashboard_title_table_font_color")));



                //Create Grid view
                int columnNumber=4;

                GridView gridView = new GridView(mContext);
                gridViewContaner.addView(gridView);
                // Four columns per section; the same number drives the row count below.
                gridView.setNumColumns(columnNumber);
                gridView.setHorizontalSpacing(10);
                gridView.setVerticalSpacing(15);
                gridView.setSelector(R.drawable.main_ae_btn_item);
                gridView.setFadingEdgeLength(0);
                gridView.setScrollingCacheEnabled(false);
                gridView.setCacheColorHint(Color.TRANSPARENT);
                gridView.setVerticalScrollBarEnabled(false);
                gridView.setHorizontalScrollBarEnabled(false);

                // After the loop, the field holds the last section's adapter.
                mDashBoardGridViewAdapter = new DashBoardGridViewAdapter(mContext,getRowLayout(),entry.getValue());
                gridView.setAdapter(mDashBoardGridViewAdapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                        String controller_id = (String) view.getTag(R.id.uniqueid);

                        if(StringUtils.isNotEmpty(controller_id))
                            onClickStartActivity(controller_id);
                    }
                });

                // The row count comes from NumberUtils on the item count and columns. It is forced
                // to at least 1, so an empty group still gets one row.
                int rowCount=NumberUtils.roundToNextInteger(entry.getValue().size(),columnNumber);
                if(rowCount==0)
                    rowCount = 1;

                // Each grid gets a fixed height of rows times 115 dp so all its rows are laid out
                // inside the outer scroll view; 3 rows at density 2 gives 690 px.
                LinearLayout.LayoutParams gvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(rowCount*115*density));
                gridView.setLayoutParams(gvparams);
                // Returning false leaves every touch unconsumed, so normal handling continues.
                gridView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

            }

        }

    }

    @Override
    public void offlineListView() {

    }

    @Override
    public void setVariablesForDataSets() {
    }

    /**
     * Row layout shared by the pager, flat and grouped adapters.
     */
    @Override
    public int getRowLayout() {
        return R.layout.main_tab_tools_item;
    }

    @Override
    public void resetParams() {

    }

    @Override
    public View getSectionHeaderView(String gravity) {
        return null;
    }

    @Override
    public int getHeaderRowLayout() {
        return R.layout.section_view;
    }

    @Override
    protected void onDestroy() {

        // GPS tracking and the GPSTracker service are stopped before the activity is torn down.
        if (gps!=null) {
            gps.stopUsingGPS();
        }
        stopService(new Intent(this, GPSTracker.class));

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        //flurry session
        Utils.registerFlurryAgent(this);
    }

    @Override
    protected void onStop()
    {
        // Any exception is printed, so super.onStop still runs.
        try {

            if(gps!=null) {
                // Location is switched off before tracking stops.
                gps.setCanGetLocation(false);
                gps.stopUsingGPS();
            }
            SilentGPSOnOff.quitGPS(getApplicationContext());
            FlurryAgent.onEndSession(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Null until the first onCreate; after that, the latest instance.
     */
    public static DashBoardActivity getDashBoardActivity()
    {
        return dashActivity;
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet) {
        
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        
    }

    public void setDashIntentTo()
    {

        // Both stored values are removed once read, so the last pager click is replayed at most
        // once.
        ObjectStore objectStore = new ObjectStore(this);
        int lastTabIndex=-1;
        String lastTag=null;
        if(objectStore.contains("LAST_TAB_INDEX"))
        {
            lastTabIndex = objectStore.get("LAST_TAB_INDEX",Integer.class);
           objectStore.remove("LAST_TAB_INDEX");
        }
        if(objectStore.contains("LAST_DASH_TAG"))
        {
            lastTag = objectStore.get("LAST_DASH_TAG",String.class);
            objectStore.remove("LAST_DASH_TAG");
        }
        // Replays only when it has a tab index, a tag and a pager adapter. For example, index 2
        // with tag "news" calls the pager adapter's onClickStartActivity("news", 2).
        if(lastTabIndex!=-1 && lastTag!=null && dashBoardPagerAdapter!=null)
                dashBoardPagerAdapter.onClickStartActivity(lastTag,lastTabIndex);

    }
}

/*
 * Hosts the app's bottom tab bar and routes navigation through a bound UIService. onCreate reads
 * tab colours and flags from the app settings, sets the background, and builds one tab per
 * configured controller intent; it also reads any push payload passed in the launch intent. Tab
 * switches are intercepted before they happen, so login and runtime permissions can be checked
 * first. The pending push and the startup controller are launched only after onServiceConnected
 * reports the service bound. startActivity is overridden so every launch goes through that
 * service. NFC text records received while in the foreground are parsed as JSON and run as
 * actions.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.push.PushNotificationManager;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * this class extends the GenericTabActivity
 * here you can edit your tab bar, in particular the
 * setTabs() and setBackground() methods.
 */
@SuppressLint("InflateParams")
public final class AppTabBarActivity extends GenericTabActivity implements IPush, PackageComponents, ServiceConnection {

    /**
     * the tab bar object
     */
    private MIATabHost tabHost;

    /**
     * One intent per tab, in the same order the tabs are added, so a tab index from
     * onBeforeTabChanged indexes straight into this list.
     */
    private ArrayList<Intent> appIntents;

    /**
     * background bitmap
     */
    private Bitmap background;


    /**
     * the device width
     */
    private int width;

    /**
     * the display width
     */
    private int displayWidth;


    /**
     * color of the tabbar unselected icons
     */
    private int iconColorNormal = 0xFF999999;

    /**
     * color of the tabbar selected icons
     */
    private int iconColorSelected = 0xFFFFFFFF;

    /**
     * color of the tabbar unselected text
     */
    private int textColorNormal = 0xFF999999;

    /**
     * color of the tabbar selected text
     */
    private int textColorSelected = 0xFFFFFFFF;


    /**
     * "YES" if the tabbar icons come as separate normal and selected images
     */
    private String app_tabbar_ico_are_selected = "";


    /**
     * instance of the activity
     */
    public static Activity instance;

    /**
     * intent of the first activity launched
     */
    private String show_at_startup_instance_id = null;

    /**
     * parameters of the push notification that opened the tab bar
     */
    private HashMap<String, String> pushDetailParams;

    /*
     * the Push Notification manager
     */
    private PushNotificationManager pushNotificationManager;

    /**
     * the background container
     */
    private MemCacheableImageView bgContainer;


    /**
     * the activity instance
     */
    private static AppTabBarActivity mTabActivity;

    /**
     * ObjectStore keys. LAST_TAB_INDEX holds the tab shown before a switch. TAB_INTENT_TO holds
     * the tab a switch was aiming for when a login was required, and setTabIntentTo consumes it.
     */
    public static final String LAST_TAB_INDEX = "LAST_TAB_INDEX";
    public static final String TAB_INTENT_TO = "TAB_INTENT_TO";


    /**
     * Persistent key/value store shared by the tab-change listener; created once in onCreate.
     */
    private ObjectStore objectStore;

    /* NFC TEST */
    private NfcAdapter mNfcAdapter;
    /**
     * Foreground-dispatch configuration, filled in onCreate only when NFC is present and the
     * activity was not opened with the fromTabBar extra; otherwise mNfcAdapter stays null and
     * onResume/onPause skip dispatch.
     */
    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFilters;
    private String[][] mNFCTechLists;

    /**
     * Re-entrancy guard for onNewIntent: it is set while one NFC intent is processed, and a second
     * call arriving meanwhile is ignored.
     */
    private boolean onLoad;

    /**
     * Static, so the bound state and service reference are shared by every instance of this
     * activity and survive a new instance until onServiceDisconnected clears them.
     */
    public static boolean uiServiceBound;
    public static UIService uiservice;
    /**
     * Overwritten for every tab in setTabSettings, so after setTabs it only refers to the last
     * tab's indicator view.
     */
    private View tabIndicator;
    private ImageManager imageManager;
    /**
     * Controller intent resolved by onClickStartActivity; it stays null if the controller class
     * cannot be loaded.
     */
    private Intent controller;

    private HorizontalScrollView hScrollView;

    /**
     * On create
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first because mContext, density, gps and mAppPreference used
        // below are its fields.
        super.onCreate(savedInstanceState);

        appIntents = null;
        pushDetailParams = null;
        show_at_startup_instance_id = null;
        // Created before the layout and tabs so onCreateContentView can register its callback and
        // request permission on it.
        pushNotificationManager = new PushNotificationManager(this, null);
        imageManager = new ImageManager(this);
        instance = this;

        setContentView(R.layout.tab_host);

        displayWidth = Utils.getDisplayWidth(this);

        mTabActivity = this;
        width = getDeviceWidth();
        // Density scales the tab heights in updateTabSettings, and width sets their widths, so
        // both must be set before setTabs runs.
        density = Utils.getDensity(mContext);

        // initialize the tab bar
        tabHost = (MIATabHost) findViewById(android.R.id.tabhost);
        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);

        gps = new GPSTracker(getActivity());
        mAppPreference = AppPreference.getInstance(mContext);
        objectStore = new ObjectStore(this);

        //NFC

        if (Utils.haveNFC(this)) {

            // A launch with the extra fromTabBar equal to "fromTabBar" (any case) skips all NFC
            // setup.
            String fromTabBar = "";
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromTabBar"))
                fromTabBar = getIntent().getExtras().getString("fromTabBar");

            boolean isFromTabBar = fromTabBar != null && fromTabBar.equalsIgnoreCase("fromTabBar") ? true : false;

            if (!isFromTabBar) {

                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // SINGLE_TOP with CLEAR_TOP makes a scanned tag reuse this instance and arrive
                // through onNewIntent. FLAG_MUTABLE lets the system add the tag extras to the
                // intent.
                mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                        , PendingIntent.FLAG_MUTABLE);
                IntentFilter ndefIntent = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                // addDataType throws on a malformed MIME type. If it does, mIntentFilters stays
                // null and enableForegroundDispatch receives no filters.
                try {
                    ndefIntent.addDataType("*/*");
                    mIntentFilters = new IntentFilter[]{ndefIntent};
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Setup a tech list for NfcV, NfcF, NfcA and NfcB tags
                mNFCTechLists = new String[][]{new String[]{NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(),
                        NfcB.class.getName(), NfcF.class.getName()}};
            }

        }

        // Colours parsed from the settings replace the field defaults. The normal icon colour and
        // the normal text colour are read from the same key.
        String iconColorNormalS = IPConstants.getKeySafely("app_tabbar_text_color");
        String iconColorSelectedS = IPConstants.getKeySafely("app_tabbar_selected_icon_color");

        String textColorNormalS = IPConstants.getKeySafely("app_tabbar_text_color");
        String textColorSelectedS = IPConstants.getKeySafely("app_tabbar_selected_text_color");

        iconColorNormal = ColorParser.parseColor(iconColorNormalS);
        iconColorSelected = ColorParser.parseColor(iconColorSelectedS);

        textColorNormal = ColorParser.parseColor(textColorNormalS);
        textColorSelected = ColorParser.parseColor(textColorSelectedS);

        app_tabbar_ico_are_selected = IPConstants
                .getKeySafely("app_tabbar_ico_are_selected");

        // The background and tab bar colours are applied before the tabs are built. checkLogin(0)
        // then runs last, and it acts only if the static service flag is already true.
        setBackground();

        onCreateContentView();
        checkLogin(0);
    }

    private void onCreateContentView() {
        // Creates the SettingsManager singleton lazily, since the calls below dereference
        // getInstance() directly.
        if (SettingsManager.getInstance() == null)
            SettingsManager.createInstance(mContext);

        // setting up the tabs
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = NavigationFactory.getInstance().getControllers(mContext);

        String sectionName = null, sectionId = null;
        int curTabIndex = 0;

        // Remembered here and consumed by startFirstActivity once the UI service connects.
        show_at_startup_instance_id = ConfigurationUtils.getStartUpControllerInstanceId(AppTabBarActivity.this,
                SettingsManager.getInstance().getAllControllers());

        // A push payload arrives as a JSON string extra. Its "c" entry names the target section
        // and "id" its item, and the section name is mapped to a tab index in the controller list.
        if (Utils.hasBundleValue(getIntent(), "pushDetailParams")) {
            pushDetailParams = (HashMap<String, String>) JSONParser.getInstance().parse(Utils.getBundleValue(getIntent(), "pushDetailParams").toString(),
                    HashMap.class);
            sectionName = pushDetailParams.get("c");
            sectionId = pushDetailParams.get("id");

            curTabIndex = Utils.getControllerIndexInArray(mDataSet, sectionName);

            Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: I'M TRYING TO SHOW A NOTIFICATION : sectionName : " + sectionName
                    + ", sectionId : " + sectionId + ", curTabIndex : " + curTabIndex);
        }

        setTabs();
        addTabHostListeners();

        // The size check keeps get() in range. The callback is registered only when both push
        // fields are present and the controller map names an android_controller.
        if (mDataSet != null && mDataSet.size() > curTabIndex) {
            ConcurrentHashMap<String, String> appMap = mDataSet.get(curTabIndex);

            if (sectionId != null && sectionName != null && mDataSet != null && mDataSet.size() > 0 && appMap != null && appMap.size() > 0 && appMap.containsKey("android_controller")) {

                final String viewName = appMap.get("android_controller");

                Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CHECKING " + viewName);

                if (StringUtils.isNotEmpty(viewName)) {

                    Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CREATING DIALOG " + viewName);

                    // When the push permission request finishes, whatever its result, the named
                    // controller is started, provided the static tab activity still exists.
                    pushNotificationManager.setCallback(new PushNotificationManager.PushNotificationManagerCallback() {
                        @Override
                        public void onRequestDone(boolean result) {
                            Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: DONE, RESULT IS " + result);
                            Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: DONE, LAUNCHING " + viewName);
                            if (AppTabBarActivity.getActivity() != null)
                                onClickStartActivity(viewName);
                        }
                    });
                }
            }
        }
        // The permission request runs whether or not a push callback was registered above.
        pushNotificationManager.requirePermission();
    }



    /**
     * Loads the named controller's config from the database, builds its intent, and attaches the
     * JSON-encoded config so its permissions can be read. It then asks for those permissions
     * before showing the pending push.
     */
    private void onClickStartActivity(final String viewName) {

        controller = null;

        try {
            ConcurrentHashMap<String, String> controllerByName = SettingsManager.getInstance().getControllerByNameFromDB(viewName);
            controller = ClassUtils.getController(controllerByName, mTabActivity);

            String encoded = JSONParser.getInstance().encode(controllerByName);
            Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, encoded, controller);

        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                boolean callPush = false;
                // The push proceeds if any permission was granted, or if the granted and denied
                // counts match (for example 0 and 0 when nothing needed asking), or if the
                // location group was requested. Zero granted with one denied and no location group
                // stops here.
                if (granted.size() > 0 || granted.size() == denied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION))
                    callPush = true;

                if (callPush) {
                    if (uiServiceBound) {
                        if(uiservice!=null) {
                            // launchPushNotificationActivity clears pushDetailParams, so a push
                            // launched here or in onServiceConnected is shown only once.
                            if (pushDetailParams != null)
                                launchPushNotificationActivity();
                        }
                    }
                }
            }
        };

        PermissionManager manager = PermissionManager.getInstance();
        String[] permissions = NavigationFactory.getInstance().getPermissionsFromObject(controller);

        manager.buildRequest(AppTabBarActivity.this, permissions, callback);

    }

    /**
     * set the tabs according to the configured controllers
     */
    private void setTabs() {

        // Each intent's extras must contain android_controller, icon_key, selected_icon_key and
        // title_key; intent.getExtras() is dereferenced without a null check.
        appIntents = NavigationFactory.getInstance().getAppIntents(this);

        if (appIntents != null && appIntents.size() != 0) {

            for (int i = 0; i < appIntents.size(); i++) {

                Intent intent = appIntents.get(i);
                /**
                 * get the current controller main target
                 */
                String className = intent.getExtras().getString("android_controller");

                /**
                 * get the controller icon and text,
                 * look for the values in the cached app_settings
                 */
                String iconKey = intent.getExtras().getString("icon_key");
                String selectedIconKey = intent.getExtras().getString("selected_icon_key");

                // The title is first looked up in app_settings, normalised, and resolved as a
                // string resource. getIdentifier returns 0 for an unknown name, getString(0) then
                // throws, and the catch falls back to the raw setting value.
                String titleKey = IPConstants.app_settings.get(intent.getExtras().getString("title_key"));

                int resId = 0;

                try {
                    resId = getActivity().getApplicationContext().getResources().getIdentifier(com.zentetix.miacore.utils.StringUtils.normalizeForLocalization(titleKey), "string", getActivity().getPackageName());
                    titleKey = getActivity().getApplicationContext().getResources().getString(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                    titleKey = IPConstants.app_settings.get(intent.getExtras().getString("title_key"));
                }

                // Appending the index keeps tab tags unique even when two tabs use the same
                // controller class.
                final TabHost.TabSpec tabSpec = tabHost.newTabSpec(className + i);

                setTabSettings(tabSpec, iconKey, selectedIconKey, titleKey, intent);
                tabHost.getTabWidget().setDividerDrawable(null);
            }

            // Sizes every tab, with tab 0 given the taller selected height, matching the tab the
            // host shows first.
            updateTabSettings(0);
        }

    }

    /**
     * Marks the intent as a tab, inflates a new indicator with the title, and adds the tab. It
     * then styles the text and icon with state lists. Any failure is printed and the tab may be
     * left partly styled.
     */
    private void setTabSettings(TabHost.TabSpec tabSpec, String iconKey, String selectedIconKey, String titleKey, Intent intent) {

        if (intent != null) {
            try {
                Utils.copyBundleValue("isTab", true, intent);
                BitmapDrawable iconNormal = null;
                BitmapDrawable iconSelected = null;

                tabIndicator = getLayoutInflater().inflate(R.layout.tab_item_view, null);

                TextView textView = (TextView) tabIndicator.findViewById(R.id.tab_title);

                textView.setText(titleKey);

                ImageView imageView = (ImageView) tabIndicator.findViewById(R.id.tab_image);

                Bitmap icon_bitmap = null;

                try {
                    icon_bitmap = iconKey == null ? null : imageManager.getImageF(iconKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Two separate drawables wrap the same bitmap so each can carry its own colour
                    // filter in the tinted branch below.
                    iconNormal = icon_bitmap == null ? null : new BitmapDrawable(icon_bitmap);
                    iconSelected = icon_bitmap == null ? null : new BitmapDrawable(icon_bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                tabSpec.setIndicator(tabIndicator);
                tabSpec.setContent(intent);
                // The selection background below is applied to the last child of the tab widget,
                // so it has to come after addTab; otherwise it would style the previous tab.
                tabHost.addTab(tabSpec);


                try {

                    if (IPConstants.app_settings.containsKey("app_std_tabbar_selection_indicator_image")) {

                        View child = tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getTabCount() - 1);

                        Drawable selectedTabImage = BitmapLoader.getImage(
                                IPConstants.getKeySafely("app_std_tabbar_selection_indicator_image"), mContext);

                        // Only the selected state is defined, so unselected tabs get no background
                        // image.
                        StateListDrawable states = new StateListDrawable();

                        states.addState(
                                new int[]{android.R.attr.state_selected}
                                , selectedTabImage
                        );

                        child.setBackgroundDrawable(states);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A ColorStateList uses the first matching row, so order matters: selected wins
                // over pressed, and the empty array is the default. A pressed tab that is not
                // selected therefore shows the normal colour.
                int[][] states1 = new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                };

                int colors1[] = new int[]{textColorSelected, textColorNormal, textColorNormal};

                ColorStateList tabTextList = new ColorStateList(states1, colors1);
                textView.setTextColor(tabTextList);

                // With "YES" (any case), icon_key and selected_icon_key load two distinct images,
                // used untinted. Otherwise the single icon is tinted with the two icon colours.
                if (app_tabbar_ico_are_selected != null && app_tabbar_ico_are_selected.equalsIgnoreCase("YES")) {

                    //there are two images of the icons in standard
                    icon_bitmap=null;
                    Bitmap icon_bitmap_selected=null;
                    iconNormal=null;
                    iconSelected=null;

                    try {
                        icon_bitmap = iconKey == null ? null : imageManager.getImageF(iconKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        iconNormal = icon_bitmap == null ? null : new BitmapDrawable(icon_bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        icon_bitmap_selected = selectedIconKey == null ? null : imageManager.getImageF(selectedIconKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        iconSelected = icon_bitmap_selected == null ? null : new BitmapDrawable(icon_bitmap_selected);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    StateListDrawable stateListDrawable1 = new StateListDrawable();
                    stateListDrawable1.addState(new int[]{android.R.attr.state_selected}, iconSelected);
                    stateListDrawable1.addState(new int[]{android.R.attr.state_pressed}, iconNormal);
                    stateListDrawable1.addState(new int[]{}, iconNormal);

                    imageView.setImageDrawable(stateListDrawable1);

                } else {

                    try {
                        // SRC_IN keeps the icon's alpha shape and replaces its pixels with the
                        // given colour. If no icon loaded, the drawables are null, the call
                        // throws, and the catch leaves the ImageView without an image.
                        iconNormal.setColorFilter(new PorterDuffColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN));
                        iconSelected.setColorFilter(new PorterDuffColorFilter(iconColorSelected, PorterDuff.Mode.SRC_IN));

                        StateListDrawable stateListDrawable1 = new StateListDrawable();
                        stateListDrawable1.addState(new int[]{android.R.attr.state_selected}, iconSelected);
                        stateListDrawable1.addState(new int[]{android.R.attr.state_pressed}, iconNormal);
                        stateListDrawable1.addState(new int[]{}, iconNormal);

                        imageView.setImageDrawable(stateListDrawable1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * update the tab settings
     *
     * @param pos
     */
    private void updateTabSettings(final int pos) {
        // Tabs are 56dp high and the selected one 64dp, each width/5.5 wide. With density 2 and
        // width 1080, each tab is 196 px wide (1080/5.5 = 196.36, truncated), 112 px high, and 128
        // px when selected.
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            int i_height = (int) (56 * density);

            if (pos == i) {
                i_height = (int) (64 * density);
            }
            tabHost.getTabWidget().getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams((int) (width / 5.5F), i_height));
        }
    }

    @Override
    protected void onDestroy() {

        // GPS tracking is stopped and its service ended before the superclass tears down.
        if (gps != null)
            gps.stopUsingGPS();
        stopService(new Intent(this, GPSTracker.class));

        super.onDestroy();
    }

    /**
     * on pause override method
     */
    @Override
    protected void onPause() {

        // Foreground dispatch must be turned off while paused and on again in onResume; both are
        // skipped when NFC setup did not run.
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);

        super.onPause();
    }

    @Override
    protected void onResume() {

        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mNFCTechLists);

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity with UIService, then binds (so onServiceConnected delivers the
        // binder) and starts it. BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this
        // activity's visibility.
        try{
            UIService.registerActivity(this);
            Intent intent = new Intent(this, UIService.class);
            bindService(intent, this, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
            startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The GPS and analytics shutdown and the service shutdown sit in separate try blocks, so a
        // failure in the first does not skip the unbind.
        try{
            if (gps != null) {
                gps.setCanGetLocation(false);
                gps.stopUsingGPS();
            }
            FlurryAgent.onEndSession(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            stopService(new Intent(this, UIService.class));
            unbindService(this);
            UIService.unregisterActivity(this);

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * get the tab activity
     *
     * @return
     */
    public static TabActivity getActivity() {
        // Returns the static activity field declared on GenericTabActivity, which is distinct from
        // mTabActivity returned below.
        return activity;
    }

    public static AppTabBarActivity getAppTabBarActivity() {
        return mTabActivity;
    }

    /**
     * check it the login is needed
     *
     * @param tab
     */
    private void checkLogin(int tab) {
        // Login is checked only when the service is bound. Before that the call does nothing,
        // because the service is what launches the login screen.
        if (uiServiceBound) {
            Intent intent = NavigationFactory.getInstance().getIntent(this, tab);
            uiservice.launchLoginIfNeeded(intent);
        }
    }


    /**
     * set the background
     */
    private void setBackground() {

        hScrollView = (HorizontalScrollView) findViewById(R.id.scroll_tabs);

        // If both keys are set, the image background replaces the colour set just before it.
        if (IPConstants.app_settings.containsKey("app_tabbar_color"))
            hScrollView.setBackgroundColor(ColorParser.parseColor(
                    IPConstants.getKeySafely("app_tabbar_color")));

        if (IPConstants.app_settings.containsKey("app_std_tabbar_android_image_bg")) {
            hScrollView.setBackgroundDrawable(BitmapLoader.getImage(IPConstants.getKeySafely(
                    "app_std_tabbar_android_image_bg"), mContext));
        }

        int id;


        // Picks the splash drawable whose aspect ratio matches the screen. For example, 1.78 gives
        // splash_16_9, 1.6 gives splash_5_3, and 1.33 or anything above 1.9 gives splash_4_3.
        double display_ratio = Utils.getDisplayRatio(this);

        // Splash ratio should be the same with bg

        //16:9
        if (display_ratio > 1.7F && display_ratio <= 1.9F) {

            id = getResources().getIdentifier("splash_16_9", "drawable", getPackageName());
            bgContainer.setImageResource(id);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }
        //5:3
        else if (display_ratio >= 1.50 && display_ratio <= 1.7F) {

            id = getResources().getIdentifier("splash_5_3", "drawable", getPackageName());
            bgContainer.setImageResource(id);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {

            id = getResources().getIdentifier("splash_4_3", "drawable", getPackageName());
            bgContainer.setImageResource(id);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }


    }


    /**
     * start the first activity
     */
    private void startFirstActivity() {

        // Skipped when the launch intent carries isPushOpened equal to "YES" (any case), so a
        // push-opened start does not also open the startup controller.
        if (!Utils.hasBundleValue(getIntent(), "isPushOpened") ||
                Utils.getBundleValue(getIntent(), "isPushOpened") == null ||
                !Utils.getBundleValue(getIntent(), "isPushOpened").toString().equalsIgnoreCase("YES")) {
            try {

                Intent intent = null;

                intent = NavigationFactory.getInstance().getIntentByInstance(mContext, show_at_startup_instance_id);
                Utils.copyBundleValue("isChild", true, intent);
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(AppTabBarActivity.getActivity(), intent);
                // Cleared after launching so a later reconnect of the service does not open it
                // again. If the launch throws, the id stays set.
                show_at_startup_instance_id = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * on tab changed listener
     */
    private void addTabHostListeners() {
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The current tab is read from the host rather than from tabId; it resizes the
                // tabs and re-checks login for the new tab.
                int pos = getTabHost().getCurrentTab();
                updateTabSettings(pos);
                // if the user needs login and it is not logged, launch the Login Activity
                checkLogin(pos);

            }
        });

        // Runs before the host switches tabs. The switch happens only through setCurrentTabForced,
        // which is called here once login and permissions allow it, or later through
        // setTabIntentTo.
        tabHost.setOnBeforeTabChangedListener(new MIATabHost.OnBeforeTabChangedListener() {

            @Override
            public void onBeforeTabChanged(final int index) {


                Utils.removeStoredData(getApplicationContext());


                // The tab being left is saved under LAST_TAB_INDEX before any decision is made.
                objectStore.store(LAST_TAB_INDEX, tabHost.getCurrentTab());

                Intent intent = null;
                // An out-of-range index gives a null intent. isLoginNeeded then returns false and
                // the permission lookup receives null.
                if (appIntents != null && appIntents.size() > index)
                    intent = appIntents.get(index);

                if (AppTabBarActivity.this.isLoginNeeded(intent)) {
                    // The target tab is remembered so setTabIntentTo can switch to it after login.
                    objectStore.store(TAB_INTENT_TO, index);
                    launchLoginActivity(false);
                } else {
                    Logger.onChannel(Channel.DEBUG, "# CALLED onBeforeTabChanged ON TAB INDEX " + index);

                    String[] permissions = NavigationFactory.getInstance().getPermissionsFromObject(intent);
                    if (permissions == null || permissions.length == 0) {
                        Logger.onChannel(Channel.DEBUG, "# NO PERMISSIONS REQUIRED ON THIS TABBAR Controller");
                        tabHost.setCurrentTabForced(index);
                    } else {

                        for (String permission : permissions)
                            Logger.onChannel(Channel.DEBUG, "# PERMISSION ON TABBAR : " + permission);

                        try {
                            PermissionManager.getInstance().buildRequest(GenericTabActivity.activity, permissions, new ResponseCallback() {
                                @Override
                                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {

                                    Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : REQUESTED : " + groupsRequested.size());

                                    Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : GRANTED : " + granted.size());

                                    Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : DENIED : " + denied.size());


                                    // Uses the same rule as the push callback: any grant, equal
                                    // granted and denied counts, or a requested location group
                                    // lets the switch go through. Otherwise the current tab stays.
                                    if (granted.size() > 0 || granted.size() == denied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION))
                                        tabHost.setCurrentTabForced(index);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /* TEST NFC */
    @Override
    public void onNewIntent(Intent intent) {
        // Only NDEF records with the well-known TNF and the text RTD are decoded. For any other
        // record data_s stays empty, the blank check skips it, and no action runs.
        if (!onLoad) {
            onLoad = true;
            String data_s = "";

            Parcelable[] data = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    NdefRecord[] recs = ((NdefMessage) data[i]).getRecords();
                    for (int j = 0; j < recs.length; j++) {
                        data_s = "";
                        if (recs[j].getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                                Arrays.equals(recs[j].getType(),
                                        NdefRecord.RTD_TEXT)) {

                            byte[] rec_id = recs[j].getId();
                            String test_id = new String(rec_id);

                            byte[] payload = recs[j].getPayload();
                            // The first payload byte is the text record status. Its high bit (0200
                            // octal) selects UTF-16 over UTF-8, and its low six bits (0077) give
                            // the language code length. For example, 0x02 means UTF-8 with a
                            // 2-byte language code, so the text starts at index 3.
                            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8"
                                    : "UTF-16";
                            int langCodeLen = payload[0] & 0077;

                            try {
                                // An unsupported encoding or bad offsets are caught, leaving
                                // data_s empty so the record is skipped.
                                data_s = new String(payload, langCodeLen + 1,
                                        payload.length - langCodeLen - 1, textEncoding);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (data_s == null || data_s.trim().length() == 0)
                            continue;
                        data_s = data_s.trim();
                        Gson gson = new Gson();
                        HashMap props = null;
                        try {
                            // The text must be a JSON object. Anything Gson cannot parse into a
                            // map leaves props null and the record is skipped.
                            props = gson.fromJson(data_s, HashMap.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (props == null)
                            continue;
                        // Before the map is executed, a schedule rule (type "s", value "0") is
                        // attached under SCHEDULE_NAME. An app rule holding the user_id string
                        // resource is attached under APP_POLICY_NAME. Each record with valid JSON
                        // triggers its own execution.
                        LinkedTreeMap sch = new LinkedTreeMap();
                        LinkedTreeMap rr = new LinkedTreeMap();
                        rr.put("type", "s");
                        rr.put("value", "0");
                        sch.put("repeat_rule", rr);
                        LinkedTreeMap ap = new LinkedTreeMap();
                        LinkedTreeMap ar = new LinkedTreeMap();
                        ar.put("app_id", getResources().getString(R.string.user_id));
                        ap.put("app_rule", ar);
                        props.put(ActionExecutionPolicy.SCHEDULE_NAME, sch);
                        props.put(ActionExecutionPolicy.APP_POLICY_NAME, ap);
                        ActionDataManager.executeAction(AppTabBarActivity.this, props);
                    }

                }

            }
            onLoad = false;
        }
    }
    /* END TEST NFC */

    /**
     * Puts a fixed marker entry into the saved instance state.
     *
     * @param b the bundle in which the state is saved
     */
    @Override
    protected void onSaveInstanceState(Bundle b) {
        // Writes a constant key and value before the superclass saves its state; the value holds
        // no app data.
        b.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(b);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        Logger.onChannel(Channel.DEBUG,"# ON SERVICE CONNECTED");
        // Only this service's local binder is accepted; any other binder leaves the flags
        // unchanged.
        if(iBinder instanceof UIService.LocalUIServiceBinder) {

            UIService.LocalUIServiceBinder binder = (UIService.LocalUIServiceBinder) iBinder;
            uiservice = binder.getService();
            uiServiceBound = true;

            // Deferred work from onCreate runs here, because both launches need the bound service.
            // The push goes first, then the startup controller.
            if (pushDetailParams != null)
                launchPushNotificationActivity();

            if (show_at_startup_instance_id != null)
                startFirstActivity();
        }
    }

    private void launchPushNotificationActivity() {

        Logger.onChannel(Channel.DEBUG,"# SERVICE IS ALREADY BOUND IN TABBAR ! LAUNCHING PUSH CONTROLLER.");

        // Queues the push for its "c" section and shows it through the service. Clearing
        // pushDetailParams afterwards keeps it from being shown twice. The service reference must
        // be non-null.
        UIService.addPushToStack(this, pushDetailParams.get("c"), pushDetailParams);
        uiservice.showPushFromStack();
        pushDetailParams = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Logger.onChannel(Channel.DEBUG,"# ON SERVICE DISCONNECTED");
        // Both statics are reset, so startActivity and checkLogin turn into no-ops until the
        // service reconnects.
        uiservice = null;
        uiServiceBound = false;
    }

    /**
     * launch the login activity
     */
    public void launchLoginActivity(boolean backDisabled) {

        // Resolves the login controller class through the controller factory. NEW_TASK is set
        // because the intent is started from the application context.
        Intent i = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController".toString()));
        if (backDisabled) {
            Utils.copyBundleValue("backDisabled", "YES", i);
        }

        // isNotChild is set only when navigation is menu-based and the tab activity is not a child
        // container.
        if (!NavigationHelper.isChildContainer(AppTabBarActivity.getActivity()) && NavigationHelper.isMenuNavigation())
            Utils.copyBundleValue("isNotChild", true, i);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.copyBundleValue("closePreviousActivityOnBackPressed",
                        "true", i);
        startActivity(i);
    }

    @Override
    public synchronized void startActivity(Intent intent) {
        // Every launch from this activity is routed to the UI service. When the intent is null or
        // the service is not bound, nothing is started.
        if(intent!=null && uiServiceBound && uiservice!=null)
            uiservice.launchActivity(intent);
    }

    /**
     * Returns true only when has_login or has_internal_login is "YES" (any case) and the stored
     * session token is at most one character long. Missing flags become empty strings and count as
     * not required.
     */
    public boolean isLoginNeeded(Intent i) {
        boolean login_needed = false;
        if (i != null) {
            // check if the user needs login
            Object has_login = Utils.getBundleValue(i, "has_login");

            //INTERNAL LOGIN
            Object has_internal_login = Utils.getBundleValue(i, "has_internal_login");

            String has_login_str = null, has_internal_login_str = null;

            has_login_str = has_login != null ? has_login.toString() : "";
            has_internal_login_str = has_internal_login != null ? has_internal_login.toString() : "";

            boolean null_session = SessionProvider.getSessionToken(this).length() <= 1;
            login_needed = (has_login_str.equalsIgnoreCase("YES")
                    || has_internal_login_str.equalsIgnoreCase("YES")) && null_session;
        }
        return login_needed;
    }

    /**
     * Reads the tab saved under TAB_INTENT_TO, removing it so it is used once, or uses tab 0 if
     * none was saved. It then switches there without going through the before-change checks.
     */
    public void setTabIntentTo() {

        ObjectStore st = new ObjectStore(this);
        int index = 0;

        if (st.contains(TAB_INTENT_TO)) {
            index = st.get(TAB_INTENT_TO, Integer.class);
            st.remove(TAB_INTENT_TO);
        }

        if (tabHost != null)
            tabHost.setCurrentTabForced(index);
    }

    public UIService getUiservice() {
        return uiservice;
    }
}

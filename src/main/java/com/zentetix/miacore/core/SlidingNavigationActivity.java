/*
 * Shows the startup splash screen, then moves on to the first real screen. onCreate draws a
 * background matched to the display ratio. onCreateContentView then picks the controller named by
 * the intent's "c" extra (index 0 when the extras are absent) and runs the push notification
 * permission request. After that, startFirstActivity opens the configured startup controller
 * unless the launch came from a push. The startup instance id is written by onCreateContentView
 * and read by startFirstActivity, so the two must run in that order; onStop and onDestroy shut
 * down location tracking.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.push.PushNotificationManager;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Splash activity shown at startup.
 * </p>
 *
 */
public final class SlidingNavigationActivity extends UIServiceBaseActivity implements IPush, PackageComponents {
    /**
     * Set to the most recent instance in onCreate. getMenuActivity returns it, and it is the
     * context passed when building controller intents in onClickStartActivity.
     */
    private static SlidingNavigationActivity slidingNavActivity;
    private MemCacheableImageView bgContainer;
    private Bitmap background;
    /**
     * Intent built by onClickStartActivity and read later by its permission callback; it stays
     * null when the controller class can't be resolved.
     */
    private Intent controller;
    private int displayWidth;
    protected Context mContext;
    protected SQLiteHelper mDatabaseHelper;
    protected float density;
    private PushNotificationManager pushNotificationManager;
    /**
     * Startup controller instance id, filled by onCreateContentView, then consumed and reset to
     * null by startFirstActivity.
     */
    private String show_at_startup_instance_id = null;
    private GPSTracker gps;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIService.addActivityToLevelStack(this);

        show_at_startup_instance_id = null;

        // Must exist before onCreateContentView, which sets its callback and calls
        // requirePermission on it.
        pushNotificationManager = new PushNotificationManager(this, null);

        setContentView(R.layout.splash_view_layout);

        // get display width
        displayWidth = Utils.getDisplayWidth(this);

        // hide the loading box
        findViewById(R.id.loadingBox).setVisibility(android.view.View.GONE);

        // save handler for further operations
        slidingNavActivity = this;

        mContext = this;

        // get display density
        density = Utils.getDensity(this);

        gps = new GPSTracker(mContext);

        // Stores the current app version code under "dbversion" on every launch.
        AppPreference.getInstance(mContext).putInt("dbversion", Utils.getVersionCode(mContext));

        // get display density
        density = Utils.getDensity(mContext);

        // set the initial view to background containter
        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);
        // Must follow the bgContainer lookup; setBackground reads that view's drawable and
        // displayWidth, both set above.
        setBackground();

        // now we can create other part
        onCreateContentView();

        // Runs after onCreateContentView because it needs the show_at_startup_instance_id computed
        // there.
        startFirstActivity();
    }

    /**
     * <p>
     * Set the splash background image matching the display ratio
     * </p>
     */
    private void setBackground() {
        // Nothing is done when the view already holds a drawable, so the background is decoded at
        // most once per view.
        if (bgContainer.getDrawable() == null) {

            AssetManager assets = getAssets();

            background = null;
            // The ratio chooses the asset: from 1.3 up to but not including 1.5 gives splash_4,
            // 1.5 to 1.7 gives splash_5, and above 1.7 up to 1.9 gives splash_16 (for example,
            // 1.78 picks splash_16). Any other ratio, or a failed load, leaves background null, so
            // the image manager fallback below is used.
            double displayRatio = Utils.getDisplayRatio(this);

            if (displayRatio >= 1.3f && displayRatio < 1.5f) {
                try {
                    InputStream background_is = assets.open("splash/splash_4.png");
                    background = BitmapFactory.decodeStream(background_is);
                    background_is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }

            if (displayRatio >= 1.5f && displayRatio <= 1.7f) {
                try {
                    InputStream background_is = assets.open("splash/splash_5.png");
                    background = BitmapFactory.decodeStream(background_is);
                    background_is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }

            if (displayRatio > 1.7f && displayRatio <= 1.9f) {
                try {
                    InputStream background_is = assets.open("splash/splash_16.png");
                    background = BitmapFactory.decodeStream(background_is);
                    background_is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }

            if (background != null) {
                int bitmapWith = background.getWidth();
                // Only downscales, keeping the aspect ratio: a 1440x2560 bitmap on a 1080-wide
                // screen becomes 1080 by 1080*2560/1440 = 1920. Narrower bitmaps are kept as they
                // are, and CENTER_CROP fills the view.
                if (bitmapWith > displayWidth) {
                    try {
                        int bitmapHeigth = background.getHeight();
                        int newHeight = (displayWidth * bitmapHeigth) / bitmapWith;
                        background = Bitmap.createScaledBitmap(background, displayWidth, newHeight, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bgContainer.setImageBitmap(background);
                bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // Fallback used when no ratio range matched or the asset could not be decoded.
                background = new ImageManager(this).getImageF("app_std_splash_bg");
                bgContainer.setImageBitmap(background);
                bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }


    /**
     * <p>
     * Find the controller to open and set up the push notification permission request
     * </p>
     */
    @SuppressWarnings("unchecked")
    private void onCreateContentView() {
        // first of all, check if we need to open a controller instead of splash
        // get instance
        if (SettingsManager.getInstance() == null) {
            // Created here when absent, because the getAllControllers call below needs an
            // instance.
            SettingsManager.createInstance(mContext);
        }

        // get controllers from settings manager
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = NavigationFactory.getInstance().getControllers(mContext);

        // Resolved from every known controller; startFirstActivity opens it afterwards.
        show_at_startup_instance_id = ConfigurationUtils.getStartUpControllerInstanceId(this, SettingsManager.getInstance().getAllControllers());

        int curTabIndex = 0;
        String curView = "", sectionId = "";
        Intent intent = getIntent();
        String sectionName;
        // Both extras are required. "c" is a controller name converted to its index in mDataSet,
        // while "id" is only logged. Without them curTabIndex stays 0, the first controller.
        if (intent.hasExtra("c") && intent.hasExtra("id")) {

            sectionName = intent.getStringExtra("c");
            sectionId = intent.getStringExtra("id");
            // convert the section name to its position
            curTabIndex = Utils.getControllerIndexInArray(mDataSet, sectionName);

            Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: I'M TRYING TO SHOW A NOTIFICATION : " +
                    "sectionName : " + sectionName + ", sectionId : " + sectionId + ", curTabIndex : " + curTabIndex);
        }
        // The permission request runs only when the chosen index lies inside the list. The launch
        // callback is attached only when that entry has a non-empty android_controller.
        if (mDataSet != null && mDataSet.size() > curTabIndex) {
            ConcurrentHashMap<String, String> appMap = mDataSet.get(curTabIndex);
            if (mDataSet != null && mDataSet.size() > 0 && appMap != null && appMap.size() > 0) {
                if (appMap.containsKey("android_controller")) {
                    curView = appMap.get("android_controller");
                    Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CHECKING " + curView);

                    if (StringUtils.isNotEmpty(curView)) {
                        Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CREATING DIALOG " + curView);

                        final String viewName = curView;

                        pushNotificationManager.setCallback(new PushNotificationManager.PushNotificationManagerCallback() {

                            @Override
                            public void onRequestDone(boolean result) {
                                Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: DONE, RESULT IS " + result);
                                Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: DONE, LAUNCHING " + viewName);
                                // The launch goes ahead only once the static instance has been
                                // set.
                                if (SlidingNavigationActivity.getMenuActivity() != null) {
                                    onClickStartActivity(viewName);
                                }
                            }
                        });
                    }
                }
            }
            // Runs even when no launch callback was attached above.
            pushNotificationManager.requirePermission();
        }
    }


    /**
     * Starts the startup controller unless the activity was opened from a push notification
     **/
    private void startFirstActivity() {
        // Skips the startup controller only when the intent carries isPushOpened equal to YES,
        // ignoring case; a missing or null value lets it run.
        if (!Utils.hasBundleValue(getIntent(),
                "isPushOpened") || Utils.getBundleValue(getIntent(), "isPushOpened") == null
                || !Utils.getBundleValue(getIntent(), "isPushOpened").toString().equalsIgnoreCase("YES")) {
            try {
                // Any exception while building or starting this intent is only printed.
                Intent intentByInstance = NavigationFactory.getInstance().getIntentByInstance(mContext,
                        show_at_startup_instance_id);
                // automatically add a child flag
                Utils.copyBundleValue("isChild", true, intentByInstance);
                // start activity only if all the permissions are granted
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getMenuActivity(), intentByInstance);
                // reset instance id
                show_at_startup_instance_id = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Launches the controller named viewName once its permissions are resolved. The controller map
     * is read from the database and turned into an intent, with its JSON form attached under
     * CONTROLLER_FOR_PERMISSIONS. The callback then hands the intent to the bound UI service and
     * finishes this screen.
     */
    private void onClickStartActivity(String viewName) {
        controller = null;
        try {
            ConcurrentHashMap<String, String> controllerByName = SettingsManager.getInstance().getControllerByNameFromDB(viewName);
            controller = ClassUtils.getController(controllerByName, slidingNavActivity);

            String encoded = JSONParser.getInstance().encode(controllerByName);
            Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, encoded, controller);

        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }


        // control permission here
        PermissionManager.getInstance().buildRequest(this, NavigationFactory.getInstance().getPermissionsFromObject(controller), new ResponseCallback() {

            @Override
            public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                // Proceeds when any permission was granted, when the granted and denied counts
                // match (including both being empty), or when the location group was requested,
                // whatever its outcome.
                if (granted.size() > 0 || (granted.size() == denied.size()) || groupsRequested.contains(Manifest.permission_group.LOCATION)) {
                    if (controller != null) {
                        // check for service active and bound
                        if (uiServiceBound && uiservice != null) {
                            // Launches through the UI service, then asks it to show any pushes it
                            // holds, before this screen closes.
                            uiservice.launchActivity(controller);
                            uiservice.showPushFromStack();
                            // force finish
                            finish();
                        }
                    }
                }
            }
        });


    }

    /**
     * Method called to perform cleanup before the Activity gets fully terminated
     **/
    @Override
    protected void onDestroy() {
        // Stops the tracker and its service so location work ends with the activity.
        if (gps != null) {
            gps.stopUsingGPS();
        }

        Intent gpsService = new Intent(this, GPSTracker.class);
        stopService(gpsService);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    @Override
    protected void onStop() {
        try {
            if (gps != null) {
                // Turns off location reads before stopping the tracker, then quits the silent GPS
                // helper and ends the Flurry session. Failures are printed, so super.onStop still
                // runs.
                gps.setCanGetLocation(false);
                gps.stopUsingGPS();
            }
            SilentGPSOnOff.quitGPS(getApplicationContext());


            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    public static SlidingNavigationActivity getMenuActivity() {
        return slidingNavActivity;
    }
}

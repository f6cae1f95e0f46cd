/*
 * Splash screen that loads the app settings and then decides where the app goes next. onCreate
 * closes any live root screen, logs the signing key hash, seeds the object store and picks a
 * background for the screen's aspect ratio. Each onStart runs a SettingsTaskLoader. Its callback
 * starts beacons and chooses between the smart clip screen, a Bluetooth LE notice and the main
 * navigation. The main path requests location permission when beacons exist, then push permission
 * unless login is required at startup. It then builds the navigation intent from any push extras
 * and either launches it or stores it for use after login.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.push.PushNotificationManager;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Also serves as the loader's task listener, which shows and hides the loading box, and as its
 * settings listener, which redraws the background.
 */
public class AppSplashActivity extends UIServiceBaseActivity implements BaseAsyncTask.OnBaseAsyncTaskListener, SettingsTaskLoader.OnSettingsListener{

    private MemCacheableImageView bgContainer;
    private int displayWidth;
    private LinearLayout loadingBox;
    private ProgressBar progressBar;
    private TextView loadingLabel;
    /**
     * These fields hold the push target parsed from the launch extras by
     * finalizeLoadMainNavigation; the section fields start empty and keep their value when a read
     * fails.
     */
    private HashMap<String,String> pushDetailParams;
    private String section_name="", section_type="", section_id="";
    private Intent navigationIntent = null;
    Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds an isSplash extra to the launch intent, using the same key, value and intent order
        // as the later copies into navigationIntent.
        Utils.copyBundleValue("isSplash","isSplash",getIntent());

        // Finishes the running root screen of the current navigation style, if there is one,
        // before the splash rebuilds navigation; at most one branch runs.
        if (NavigationHelper.isMenuNavigation() &&SlidingNavigationActivity.getMenuActivity()!=null)
            SlidingNavigationActivity.getMenuActivity().finish();
        else if (NavigationHelper.isDashBoardNavigation() &&  DashBoardActivity.getDashBoardActivity()!=null)
            DashBoardActivity.getDashBoardActivity().finish();
        else if (NavigationHelper.isTabBarNavigation() &&  AppTabBarActivity.getAppTabBarActivity()!=null)
            AppTabBarActivity.getAppTabBarActivity().finish();

        loadFacebookHash();


        instance=this;

        //Getting and setting views
        setContentView(R.layout.splash_view_layout);
        displayWidth = Utils.getDisplayWidth(this);
        // Created here so it exists before the loader callback in onStart reads
        // getBeaconsSettings.
        SettingsManager.createInstance(getApplicationContext());
        Config.setContext(getApplicationContext());

        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);
        loadingBox = (LinearLayout) findViewById(R.id.loadingBox);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        loadingLabel = (TextView) findViewById(R.id.loading_label);

        // Each value is written only when the key is absent, so an existing name or id is never
        // replaced.
        ObjectStore objectStore = new ObjectStore(this);
        if (!objectStore.contains("application_name"))
            objectStore.store("application_name", getResources().getString(R.string.app_name));
        if (!objectStore.contains("application_id"))
            objectStore.store("application_id", getResources().getString(R.string.user_id));

        loadingBox.setBackgroundColor(getResources().getColor(R.color.loading_box_bg_color));
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.loading_box_loading_color), PorterDuff.Mode.SRC_IN);
        loadingLabel.setTextColor(getResources().getColor(R.color.loading_box_text_color));
        setBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The activity is passed as the context and as both listeners; the anonymous callback runs
        // once the settings are in place.
        SettingsTaskLoader loader = new SettingsTaskLoader(this, this, this, new SettingsTaskLoaderCallbacks() {
            @Override
            public void onSettingsTaskLoaded() {
                // Starts the beacon manager whenever the beacon settings are non-null, even for an
                // empty array; loadMainNavigation asks for location only when the array is
                // non-empty.
                if (IPConstants.ibeacons_settings != null)
                    MIABundle.getInstance().startBeaconManager();

                if (IPConstants.app_settings != null) {
                    // This flag is set when the user confirms the Bluetooth LE notice. With
                    // beacons configured, the notice appears only when the flag is false and the
                    // device lacks Bluetooth LE. Otherwise the smart clip flag decides the route.
                    boolean just_ble_shown = AppPreference.getInstance(AppSplashActivity.this).getBoolean("ble_adv_ok");
                    if (SettingsManager.getInstance().getBeaconsSettings() == null || SettingsManager.getInstance().getBeaconsSettings().length == 0) {
                        String has_smartclip = IPConstants.getKeySafely("app_std_smart_clip_adv");
                        // The flag is compared ignoring case, so "yes" also opens the smart clip
                        // screen.
                        if (has_smartclip != null && has_smartclip.compareToIgnoreCase("YES") == 0) {
                            launchSmartClip();
                        } else
                            loadMainNavigation();
                    } else if (just_ble_shown || haveBLE()) {
                        String has_smartclip = IPConstants.getKeySafely("app_std_smart_clip_adv");
                        if (has_smartclip != null && has_smartclip.compareToIgnoreCase("YES") == 0) {
                            launchSmartClip();
                        } else
                            loadMainNavigation();
                    } else {
                        showBLEDialog();
                    }
                } else try {
                    throw new Exception("Settings null");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Tells the user, as the other screens do when the server cannot be reached.
                    new AlertDialog.Builder(AppSplashActivity.this)
                            .setTitle(R.string.std_error_title2)
                            .setMessage(R.string.std_error_connection_message2)
                            .setPositiveButton(R.string.ok, null).show();
                }
            }
        });
        // Runs on every onStart, so coming back to the splash loads the settings again.
        loader.run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the pause call in onPause, so lifecycle data is collected only while the
        // splash is in the foreground.
        Config.collectLifecycleData(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    /**
     * Chooses the background by aspect ratio bands. A ratio such as 1.78 falls in the upper band
     * and uses splash_16_9. A ratio of 1.67 uses splash_5_3, and 1.33 or anything above the upper
     * band uses splash_4_3. Every branch center-crops the image.
     */
    private void setBackground() {
        int id;
        double displayRatio = Utils.getDisplayRatio(this);

        // The shared bound belongs to the 5:3 band, because this test is strictly greater while
        // the next one is inclusive.
        if ((displayRatio > 1.7000000476837158) && (displayRatio <= 1.899999976158142)) { // 16:9 (1.7777..)
            id = getResources().getIdentifier("splash_16_9", "drawable", getPackageName());
            bgContainer.setImageResource(id);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if ((displayRatio >= 1.5) && (displayRatio <= 1.7000000476837158)) { // 5:3
            id = getResources().getIdentifier("splash_5_3", "drawable", getPackageName());
            bgContainer.setImageResource(id);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else { // 4:3
            id = getResources().getIdentifier("splash_4_3", "drawable", getPackageName());
            bgContainer.setImageResource(id);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * The listener may be called off the main thread, so the view change is posted to the UI
     * thread.
     */
    @Override
    public void onPreExecute() {
        // Show the loading box on UI
        runOnUiThread(new Runnable() {
            public void run() { loadingBox.setVisibility(View.VISIBLE); }
        });
    }

    @Override
    public void onPostExecute() {
        // Hide the loading box on UI
        runOnUiThread(new Runnable() {
            public void run() {
                loadingBox.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Location permission is requested only when there is at least one beacon setting; otherwise
     * the flow goes straight to the push step.
     */
    private void loadMainNavigation() {
        if (IPConstants.ibeacons_settings != null && IPConstants.ibeacons_settings.length > 0) {
            PermissionManager.getInstance().buildRequest(this, new String[]{"android.permission-group.LOCATION"}, new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                    // Continues when any group was granted, when the granted and denied counts are
                    // equal (including both zero), or when location was among the groups
                    // requested. For example, 0 granted, 1 denied and no location group leaves the
                    // splash open.
                    if (granted.size() > 0 || (granted.size() == denied.size()) || groupsRequested.contains("android.permission-group.LOCATION")) {
                        askForPushPermission();
                    }
                }
            });
        } else {
            askForPushPermission();
        }
    }

    private void askForPushPermission() {
        // When login is required at startup, the push prompt is skipped.
        if (IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("yes")) {
            finalizeLoadMainNavigation();
        } else {
            // The callback is set before requirePermission so the result can reach it; navigation
            // goes ahead whether or not permission was given.
            PushNotificationManager pushNotificationManager = new PushNotificationManager(this, null);
            pushNotificationManager.setCallback(new PushNotificationManager.PushNotificationManagerCallback() {
                @Override
                public void onRequestDone(boolean result) {
                    finalizeLoadMainNavigation();
                }
            });

            pushNotificationManager.requirePermission();
        }
    }

    private void finalizeLoadMainNavigation() {
        // Clear the Activity Levels Stack
        UIService.clearLevelStack();

        // Open Main Navigation
        if(uiServiceBound) {
            Set<String> keys = null;

            if (getIntent().getExtras() != null)
                keys = getIntent().getExtras().keySet();

            if (keys != null) {
                Iterator<String> keysIterator = keys.iterator();
                while (keysIterator.hasNext()) {
                    String key = (String) keysIterator.next();
                    Object value = getIntent().getExtras().get(key); //get the value
                }
            }

            try {
                navigationIntent = new Intent(this, NavigationHelper.getNavActivity());
                pushDetailParams = new HashMap<String, String>();

                // Each extra is read in its own try, so a missing bundle or a failed lookup
                // affects only that field.
                try {
                    section_name = ClassUtils.getActivity(getIntent().getExtras().getString("c"));
                    Logger.onChannel(Channel.DEBUG, "# printing section_name : " + section_name);
                } catch (Exception e) {
                }
                try {
                    section_type = ClassUtils.getSection(getIntent().getExtras().getString("ctrl"));
                    Logger.onChannel(Channel.DEBUG, "# printing section_type : " + section_type);
                } catch (Exception e) {
                }
                try {
                    section_id = getIntent().getExtras().getString("id");
                    Logger.onChannel(Channel.DEBUG, "# printing section_id : " + section_id);
                } catch (Exception e) {
                }

                // Fills a missing name or type from the other one, which must be longer than one
                // character. For example, a launch with only ctrl gets section_name from
                // getActivityFromSection.
                if ((section_name == null || section_name.length() < 1) && (section_type != null && section_type.length() > 1))
                    section_name = ClassUtils.getActivityFromSection(section_type);
                if ((section_type == null || section_type.length() < 1) && (section_name != null && section_name.length() > 1))
                    section_type = ClassUtils.getSectionFromActivity(section_name);

                if (section_name != null && section_name.length() > 0)
                    pushDetailParams.put("c", section_name);
                if (section_type != null && section_type.length() > 0)
                    pushDetailParams.put("ctrl", section_type);
                // The id is stored under three keys, each with the same value.
                if (section_id != null && section_id.length() > 0) {
                    pushDetailParams.put("id", section_id);
                    pushDetailParams.put("uniqueid", section_id);
                    pushDetailParams.put("uniqid", section_id);
                }

                for (Map.Entry<String, String> entry : pushDetailParams.entrySet()) {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), navigationIntent);
                }

                Logger.onChannel(Channel.DEBUG, "# printing values for navigation intent");
                HashMapUtils.printObjectMap(Utils.getBundleValues(navigationIntent));

                // Marks the navigation intent as opened from a push only when some push detail was
                // found.
                if (pushDetailParams.size() > 0) {
                    Utils.copyBundleValue("isPushOpened", "YES", navigationIntent);
                }

                Logger.onChannel(Channel.DEBUG, "# adding to stack ?");

                if (pushDetailParams.size() > 0 && uiServiceBound && uiservice != null) {
                    Logger.onChannel(Channel.DEBUG, "# adding to stack !!!");

                    // These keys are added after the copy loop above, so they reach the next
                    // screen only inside the encoded pushDetailParams extra.
                    pushDetailParams.put("isChild", "true");
                    pushDetailParams.put("isPush", "true");

                    Utils.copyBundleValue("pushDetailParams", JSONParser.getInstance().encode(pushDetailParams), navigationIntent);

                    // Tab-bar navigation gets the encoded extra but no stack entry.
                    if (!NavigationHelper.isTabBarNavigation())
                        UIService.addPushToStack(this, section_name, pushDetailParams);
                } else
                    Logger.onChannel(Channel.DEBUG, "# not added to stack : pushDetailParams size ? " + pushDetailParams.size() + ", uiServiceBound ? " + uiServiceBound + ", uiservice null ? " + (uiservice == null));

                Utils.removeStoredData(getApplicationContext());
                // When checkStartLogin reports true, the intent is not launched here. Its target
                // class name and extras are saved under the post-login keys instead.
                if (!uiservice.checkStartLogin("fromSplash"))
                    uiservice.launchActivity(navigationIntent);
                else {
                    ObjectStore objectStore = new ObjectStore(getApplicationContext());
                    objectStore.store("storedNavigationClassForPostLogin", NavigationHelper.getNavActivity().getName().toString());
                    objectStore.storeMap("storedNavigationBundleForPostLogin", Utils.getBundleValues(navigationIntent));
                }

                // Both branches finish the splash; an exception before this point leaves it open.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports false if the feature check throws.
     */
    private boolean haveBLE() {
        boolean haveBLE = false;

        try {
            haveBLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return haveBLE;
    }

    /**
     * The dialog has only an OK button, so the default case receives no clicks from it.
     */
    private void showBLEDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Stored so that later starts skip this notice, because onStart checks
                        // this flag.
                        AppPreference.getInstance(AppSplashActivity.this).putBoolean("ble_adv_ok", true);
                        String has_smartclip = IPConstants.getKeySafely("app_std_smart_clip_adv");

                        if(has_smartclip != null && has_smartclip.compareToIgnoreCase("YES") == 0 ) {
                            launchSmartClip();
                            // The main navigation path finishes the splash itself once its permission
                            // prompts complete; the dialog has only a positive button, so other
                            // dismissals leave the splash open.
                            finish();
                        } else
                            loadMainNavigation();
                        break;
                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getApplication().getResources().getString(R.string.no_ble_title))
                .setMessage(getApplication().getResources().getString(R.string.no_ble_message))
                .setPositiveButton(android.R.string.ok, dialogClickListener);
        builder.show();
    }

    /**
     * Does nothing unless the UI service is bound, and in that case the splash stays open.
     */
    private void launchSmartClip(){
        if(uiServiceBound){
            Intent smartClipIntent = new Intent(this, SmartClipActivity.class);
            smartClipIntent.putExtra("parent", "splash");
            startActivity(smartClipIntent);
            finish();
        }
    }

    @Override
    public void onSettingsLoadingComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBackground();
            }
        });
    }

    @Override
    public void onResourcesDescriptorLoaded() {

    }

    @Override
    public void onError() {

    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate on the DEBUG channel. A lookup
     * failure is only printed and does not stop the startup.
     */
    private void loadFacebookHash() {
        // Add code to print out the key hash
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest is made for each signature, so each logged hash covers one
                // certificate only.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Logger.onChannel(Channel.DEBUG, "# KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

}

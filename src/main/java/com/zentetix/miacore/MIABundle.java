/*
 * Application subclass that sets up app-wide services once per process and exposes itself through
 * a static instance. onCreate logs configuration strings from resources, sets a Glide view tag id
 * and Typekit fonts, initializes the factory, logger, permission and navigation singletons, resets
 * the stored menu position, starts the shop cart service, registers lifecycle callbacks and
 * creates the interstitial queue. Termination and every memory callback run finalizeAll, which
 * resets the menu position and finalizes the offline cache service. The beacon Space is built, and
 * later rebuilt, only when startBeaconManager is called, carrying the previous Space's active
 * regions into the new one.
 */
package com.zentetix.miacore;

import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.ads.InterstitialManager;
import com.zentetix.miacore.beacons.Space;
import com.zentetix.miacore.beacons.Transition;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.lifecycle.ActivitiyLifecycle;
import com.zentetix.miacore.lifecycle.ApplicationLifecycle;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopCartManager;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.services.MIAServiceLocator;
import com.zentetix.miacore.utils.ApplicationUtils;
import com.zentetix.miacore.utils.InstallationUtils;
import com.tsengvn.typekit.Typekit;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The annotation only configures crash reporting; reports start once ableCrashReport calls
 * ACRA.init.
 */
@ReportsCrashes(
        formKey = "Report",
        mailTo = "crash.reports@mailhost.example"
)
public class MIABundle extends MultiDexApplication {
    //region Fields
    private static MIABundle instance; //static singleton reference
    /**
     * Changed only through setBackgroundState; onCreate sets it to false because the app starts in
     * the foreground.
     */
    private boolean backgroundState;
    private InterstitialManager interstitialManager;
    /**
     * Stays null until startBeaconManager runs, so getSpace returns null before then.
     */
    private Space space;
    //endregion

    //region App Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment runs, so static accessors used before or
        // during early process start see no application.
        instance = this;

        Logger.onChannel(Channel.DEBUG, "# configuration: app_package          : " + getResources().getString(R.string.app_package));
        Logger.onChannel(Channel.DEBUG, "# configuration: version_code         : " + getResources().getString(R.string.version_code));
        Logger.onChannel(Channel.DEBUG, "# configuration: version_name         : " + getResources().getString(R.string.version_name));
        Logger.onChannel(Channel.DEBUG, "# configuration: app_name             : " + getResources().getString(R.string.app_name));
        Logger.onChannel(Channel.DEBUG, "# configuration: app_id               : " + getResources().getString(R.string.app_id));
        Logger.onChannel(Channel.DEBUG, "# configuration: maps_id              : " + getResources().getString(R.string.maps_id));
        Logger.onChannel(Channel.DEBUG, "# configuration: flurry_key           : " + getResources().getString(R.string.flurry_key));
        Logger.onChannel(Channel.DEBUG, "# configuration: user_id              : " + getResources().getString(R.string.user_id));
        Logger.onChannel(Channel.DEBUG, "# configuration: default_locale       : " + getResources().getString(R.string.default_locale));
        Logger.onChannel(Channel.DEBUG, "# configuration: is_fb_login_visible  : " + getResources().getString(R.string.is_fb_login_visible));
        Logger.onChannel(Channel.DEBUG, "# configuration: is_form_registration : " + getResources().getString(R.string.is_form_registration));
        Logger.onChannel(Channel.DEBUG, "# configuration: is_debug             : " + getResources().getString(R.string.is_debug));

        // note: app starts in foreground
        setBackgroundState(false);

        // Glide then keeps its request on views under this id rather than the plain view tag,
        // which leaves setTag free for app code; Glide expects this to be set before any
        // ViewTarget is used, hence its place in onCreate.
        ViewTarget.setTagId(R.id.glide_image_tag);

        // Registers one Roboto asset per style, so Typekit-styled text uses these fonts; each path
        // must exist under assets.
        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "fonts/Roboto-Regular.ttf"))
                .addBold(Typekit.createFromAsset(this, "fonts/Roboto-Bold.ttf"))
                .addItalic(Typekit.createFromAsset(this, "fonts/Roboto-Italic.ttf"))
                .addBoldItalic(Typekit.createFromAsset(this, "fonts/Roboto-BoldItalic.ttf"));

        InstallationUtils.initialize();
        ApplicationUtils.setReleaseMode(getApplicationContext());

        Factory.initialize();
        Logger.initialize(this.getApplicationContext());
        PermissionManager.setInstance(new PermissionManager());
        NavigationFactory.setInstance(new NavigationFactory());

        // reset last position of menu
        AppPreference.getInstance(this).putInt("menu_last_pos", 0);

        // start shopcart background service
        MIAShopCartManager.startService(getApplicationContext());

        // Both callbacks get this application, so the lifecycle classes can reach it directly
        // without going through getInstance.
        registerComponentCallbacks(new ApplicationLifecycle(this));
        registerActivityLifecycleCallbacks(new ActivitiyLifecycle(this));

        interstitialManager = new InterstitialManager();
    }

    /**
     * On a repeat call the old Space's active regions are copied into the Transition as a shallow
     * clone before the old Space is destroyed, so the list survives the destroy and the new Space
     * starts with the same regions; on the first call the regions are whatever Transition(null)
     * holds.
     */
    public void startBeaconManager(){
        Transition transition = new Transition(null);
        if (space != null){
            transition.setActiveRegions((ArrayList)space.getActiveRegions().clone());
            space.destroy();
        }
        space = Space.createFromMap(MIABundle.getInstance().getApplicationContext(), IPConstants.ibeacons_settings, transition.getActiveRegions());
    }

    @Override
    public void onTerminate() {
        Logger.onChannel(Channel.DEBUG, "# MIABundle.onTerminate()");
        finalizeAll();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Logger.onChannel(Channel.DEBUG, "# MIABundle.onLowMemory()");
        // Runs the same cleanup as onTerminate, so the menu position resets and the offline cache
        // is finalized under memory pressure.
        finalizeAll();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.onChannel(Channel.DEBUG, "# MIABundle.onTrimMemory(" + level + ")");
        // finalizeAll runs for every trim level, including mild ones such as the UI simply being
        // hidden.
        finalizeAll();
        super.onTrimMemory(level);
    }
    //endregion

    //region Singleton Methods
    public static MIABundle getInstance() {
        return instance;
    }

    private Space getSpaceP(){
        return this.space;
    }

    /**
     * Throws NullPointerException if called before onCreate has set the instance.
     */
    public static Space getSpace() {
        return MIABundle.getInstance().getSpaceP();
    }

    public InterstitialManager getInterstitialManager(){
        return interstitialManager;
    }
    //endregion

    //region Crash Report
    public static void ableCrashReport() {
        ACRA.init(MIABundle.getInstance());
    }
    //endregion

    //region CacheManagement
    private void finalizeAll() {
        finalizePreferences();
        finalizeCache();
    }

    private void finalizePreferences() {
        // Repeats the reset done in onCreate, so a later start or resume shows the menu at
        // position 0.
        AppPreference.getInstance(this).putInt("menu_last_pos", 0);
    }

    private void finalizeCache() {
        // Any exception from the service locator or the cache is printed and swallowed, so the
        // memory and terminate callbacks still reach their super calls.
        try {
            MIAServiceLocator.getInstance(this).getMIAOfflineCacheService().finalizeService();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Background State
    public void setBackgroundState(boolean backgroundState) {
        this.backgroundState = backgroundState;
    }

    public boolean getBackgroundState() {
        return backgroundState;
    }
    //endregion
}

/*
 * Runs the app's startup settings sequence. It initializes the settings manager and offline cache,
 * checks the local database and font files, and loads saved settings into
 * IPConstants.app_settings, reseeding them from CacheManager when the stored version code differs
 * from the built one. It then asks the server for updates; on success it reloads the settings and
 * downloads the image and font packs. OnSettingsListener is called from within doInBackground,
 * while SettingsTaskLoaderCallbacks is told only in onPostExecute. IPConstants and SettingsManager
 * are static state that other code reads after this task finishes.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.MIAServiceLocator;
import com.zentetix.miacore.utils.ApplicationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class SettingsTaskLoader extends BaseAsyncTask {

    private Context context;
    private OnSettingsListener onSettingsListener;
    private SettingsTaskLoaderCallbacks settingsTaskLoaderCallbacks;

    public SettingsTaskLoader(Context context, BaseAsyncTask.OnBaseAsyncTaskListener onBaseAsyncTaskListener, OnSettingsListener onSettingsListener, SettingsTaskLoaderCallbacks settingsTaskLoaderCallbacks) {
        super(onBaseAsyncTaskListener);
        // Keeps only the application context, so the task holds no reference to an Activity that
        // may be passed in.
        this.context = context.getApplicationContext();
        this.onSettingsListener = onSettingsListener;
        this.settingsTaskLoaderCallbacks = settingsTaskLoaderCallbacks;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!ApplicationUtils.isReleaseMode()) {
            MIABundle.ableCrashReport();
        }

        // Initialize SettingsManager
        SettingsManager.createInstance(context);
        // createInstance must run before getInstance; every later SettingsManager call in this
        // method works on this same instance.
        SettingsManager appSettings = SettingsManager.getInstance();

        // The offline cache service is first requested with the user id from resources, then
        // fetched with no argument and initialized.
        MIAServiceLocator.getInstance(context).getMIAOfflineCacheService(context.getResources().getString(R.string.user_id));
        MIAServiceLocator.getInstance(context).getMIAOfflineCacheService().initialize();


        //ONBOARDING LOADED
        if (onSettingsListener != null) {
            onSettingsListener.onResourcesDescriptorLoaded();
        }

        DbManager.getInstance(context).checkDBFiles();
        FontManager.getInstance(context).checkLocalFont();

        ObjectStore objectStore = new ObjectStore(context);

        // A matching stored version code reuses the saved settings; otherwise the new code is
        // stored and the settings are rebuilt from CacheManager. For example, a stored "11"
        // against a built "12", or no stored value, takes the else branch, and the next launch
        // with "12" takes this one.
        if (objectStore.contains("app_version_code") && (objectStore.get("app_version_code", String.class) != null && objectStore.get("app_version_code", String.class).equalsIgnoreCase(context.getResources().getString(R.string.version_code)))) {
            IPConstants.app_settings = appSettings.getAllSavedSettings();
        } else {
            objectStore.store("app_version_code", context.getResources().getString(R.string.version_code));

            ArrayList<Hashtable<String, String>> sett_app = CacheManager.getSettings();
            SettingsManager.getInstance().saveAllSettings(sett_app);

            IPConstants.app_settings = SettingsManager.getInstance().getAllSavedSettings();
        }

       // Build the settings update URL and fetch updated settings
        String density_param = Utils.getDensityName(context);
        int versionCode = Utils.getVersionCode(context);


        // The request carries the user id, the last-update value kept by SettingsManager, the
        // screen density name and the version code as text.
        String url = UrlsFactory.getSettingsUpdateUrl(context.getResources().getString(R.string.user_id), appSettings.getLastUpdate(), density_param, String.valueOf(versionCode));


        Logger.onChannel(Channel.DEBUG, "# INITIAL PAYLOAD : " + url);
        SettingsLoader settingsLoader = new SettingsLoader(context, url);
        boolean result = settingsLoader.updateSettings();
        // Only a successful update reloads settings and fetches the packs; otherwise the settings
        // loaded above stay in IPConstants.app_settings.
        if (result) {
            // Reload the saved settings
            IPConstants.app_settings = appSettings.getAllSavedSettings();
            appSettings.removeDeletedSettings(IPConstants.app_settings_deleted);

            // Get images pack URL
            String packUrl = appSettings.getImagePackUrl();

            // Download and unpack images pack and fonts
            ZipManager downloader = new ZipManager();
            downloader.downloadAndUnpackZIP(packUrl, PathManager.getInstance(context).getImgDir());
            downloader.downloadAndUnpackZIP(UrlsFactory.getFontsUrl(), PathManager.getInstance(context).getFontsDir());
        }

        // Fall back to the saved iBeacons settings if none are set
        if (IPConstants.ibeacons_settings == null || IPConstants.ibeacons_settings.length == 0) {
            IPConstants.ibeacons_settings = SettingsManager.getInstance().getBeaconsSettings();
        }

        NavigationFactory.getInstance().prepare(this.context);

        if (onSettingsListener != null) {
            // This call is made inside doInBackground, before onPostExecute notifies
            // settingsTaskLoaderCallbacks.
            onSettingsListener.onSettingsLoadingComplete();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        //ONBOARDING COMPLETE
        if (settingsTaskLoaderCallbacks != null) {
            settingsTaskLoaderCallbacks.onSettingsTaskLoaded();
        }
    }

    public static interface OnSettingsListener {
        void onSettingsLoadingComplete();
        void onResourcesDescriptorLoaded();
        void onError();
    }
}

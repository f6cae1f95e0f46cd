package com.zentetix.miacore.core;

/**
 * Told by SettingsTaskLoader, on the UI thread, when the whole settings load has finished.
 */
public interface SettingsTaskLoaderCallbacks {

    /**
     * Carries no data, only the fact that the load is done.
     */
    void onSettingsTaskLoaded();
}

/*
 * Marks the shared bundle as backgrounded and triggers a beacon log upload when the system reports
 * the UI hidden. Configuration changes, low-memory calls and every other trim level are ignored.
 */
package com.zentetix.miacore.lifecycle;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.logger.channels.BeaconChannel;

public class ApplicationLifecycle implements ComponentCallbacks2 {
    private MIABundle bundle;

    public ApplicationLifecycle(MIABundle bundle){
        this.bundle = bundle;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: // Go to background
                bundle.setBackgroundState(true);
                // Uploads even a partly filled pool, so lines logged before backgrounding do not
                // wait for the size threshold.
                BeaconChannel.getInstance().send(); // Sending pending beacon logs
                break;
        }
    }
}

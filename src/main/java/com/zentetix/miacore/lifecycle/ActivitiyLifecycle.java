package com.zentetix.miacore.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.core.UIService;

/**
 * Marks the bundle as in the foreground whenever one of its activities resumes; going to the
 * background is reported by ApplicationLifecycle. The resumed activity is the visible one
 * (UIService) until it stops.
 */
public class ActivitiyLifecycle implements Application.ActivityLifecycleCallbacks {
    private MIABundle bundle;

    public ActivitiyLifecycle(MIABundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any resumed activity means the app is in front again.
        bundle.setBackgroundState(false);
        UIService.setVisibleActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Cleared only while the stopping activity is still the visible one. When one activity
        // opens another, the new one resumes before the old one stops, so clearing every time
        // would drop the new activity.
        if (UIService.getVisibleActivity() == activity) {
            UIService.setVisibleActivity(null);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}

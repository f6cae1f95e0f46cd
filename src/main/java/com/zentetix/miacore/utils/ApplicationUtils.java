package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the running application.
 */
public class ApplicationUtils {
    /**
     * False until setReleaseMode runs, so a process that never calls it acts as a debug build.
     */
    private static boolean releaseMode = false;

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Release mode is a build that is not debuggable.
     */
    public static void setReleaseMode(Context context) {
        releaseMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static boolean isReleaseMode() {
        return releaseMode;
    }
}

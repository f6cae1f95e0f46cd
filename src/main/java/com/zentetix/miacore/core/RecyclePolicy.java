package com.zentetix.miacore.core;

import android.os.Build;

public enum RecyclePolicy {

    /**
     * Don't recycle recyclable data on any platform
     */
    DISABLED,

    /**
     * Attempt to recycle recyclable data only on version of Android prior to
     * Honeycomb (3.0)
     */
    PRE_HONEYCOMB_ONLY,

    /**
     * Attempt to recycle recyclable data on all platforms
     */
    ALWAYS;

    /**
     * Returns true only for DISABLED and PRE_HONEYCOMB_ONLY on Honeycomb or later; ALWAYS always
     * yields false here.
     */
    boolean canInBitmap() {
        boolean result = false;
        switch (this) {
            case PRE_HONEYCOMB_ONLY:
            case DISABLED:
                result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        ? true
                        : false;
                break;
        }

        return result;
    }

    /**
     * True for ALWAYS on every platform, for PRE_HONEYCOMB_ONLY only below Honeycomb, and never
     * for DISABLED.
     */
    boolean canRecycle() {
        boolean result = false;
        switch (this) {
            case ALWAYS:
                result = true;
                break;

            case PRE_HONEYCOMB_ONLY:
                result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? false
                        : true;

                break;
        }

        return result;
    }

}

// Stand-in for com.adsdk.sdk.Log (AdSdk's logger, not served here): writes to android.util.Log.
package com.adsdk.sdk;

public final class Log {

    private Log() {
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}

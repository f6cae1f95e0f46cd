// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics, not served here): nothing is sent
// anywhere; the open sessions are only counted in memory.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static int openSessions = 0;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0)
            openSessions--;
    }

    /** Sessions started and not yet ended. */
    public static synchronized int getOpenSessions() {
        return openSessions;
    }
}

// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps Android API, not served here).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Nothing to set up for the stand-in map; answers ConnectionResult.SUCCESS (0).
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}

// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API, not served here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image. */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The real class has no getBitmap.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

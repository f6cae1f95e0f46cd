// Stand-in for com.google.android.gms.maps.MapView (Google Maps Android API, not served here).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Draws a plain background in place of map tiles and holds one GoogleMap. A tap goes to the map's
 * click listeners, a long press to its long click listener.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND = 0xFFE5E3DF;

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundColor(BACKGROUND);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap().click();
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getMap().longClick();
                return true;
            }
        });
    }

    GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap();
        return map;
    }

    /**
     * Hands the map to the callback on the main thread, after the calls already queued there.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap googleMap = getMap();
        // Any thread may call this here; the real MapView requires the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    // The lifecycle calls the host forwards; the stand-in has no renderer to start or stop.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}

/*
 * Stand-in for Google Maps' MapView (a renderer, not rebuilt here): a plain view in one solid colour per map type
 * whose tap is a map click at the tapped point.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Its lifecycle methods do nothing, whereas the library's MapView needs them forwarded to run its
 * map.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void showMapType(int type) {
        if (type == GoogleMap.MAP_TYPE_HYBRID)
            setBackgroundColor(Color.rgb(40, 60, 40));
        else if (type == GoogleMap.MAP_TYPE_TERRAIN)
            setBackgroundColor(Color.rgb(200, 190, 150));
        else
            setBackgroundColor(Color.rgb(225, 230, 220));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that ends counts as a click, drags included.
        if (event.getAction() == MotionEvent.ACTION_UP)
            map.click(map.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
        return true;
    }
}

/*
 * Stand-in for Google Maps' GoogleMap (a renderer and Google's library, not rebuilt here): keeps the camera, the
 * map type and the flags the app sets (three of them under shrunk names).
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Draws nothing; setMapType only recolours the owning MapView.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic, flagB, flagC, flagD;
    private OnMapClickListener clickListener;
    Location lastLocation;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.position;
        camera = new CameraPosition(p.target, Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), p.zoom)), p.tilt, p.bearing);
    }

    /**
     * Moves the camera at once and calls onFinish before returning, whereas the library animates
     * over time and calls back later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    public float getMaxZoomLevel() {
        return 21;
    }

    public float getMinZoomLevel() {
        return 2;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    public void b(boolean enabled) {
        flagB = enabled;
    }

    public void c(boolean enabled) {
        flagC = enabled;
    }

    public void d(boolean enabled) {
        flagD = enabled;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.showMapType(type);
    }

    /**
     * Activates the source at once and throws on null, which the library accepts.
     */
    public void setLocationSource(LocationSource source) {
        source.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    void click(LatLng latLng) {
        if (clickListener != null)
            clickListener.onMapClick(latLng);
    }
}

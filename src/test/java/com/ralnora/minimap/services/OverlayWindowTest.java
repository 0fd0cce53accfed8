/*
 * Checks the overlay window's touch handling, resizing, compass, screen events and placement rules
 * at mdpi, where one dp is one pixel. Each start() builds a new Host, starts OverlayService with
 * whatever was put into settings_os first, keeps the first window and its layout params, and
 * catches the GoogleMap from getMapAsync. touch() sends a down, an optional move and an up to a
 * view, and at() checks the window's place both live and as saved.
 */
package com.ralnora.minimap.services;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ralnora.minimap.Host;
import com.ralnora.minimap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay window on a 320 x 470 px screen (status bar 24 px): drags, resize, compass, screen events, rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-port-mdpi")
public class OverlayWindowTest {
    /**
     * Read from the application before any start(), so each test can seed settings before the
     * service reads them.
     */
    private SharedPreferences prefs;
    private Host host;
    private View window;
    private WindowManager.LayoutParams lp;
    /**
     * Set by the getMapAsync callback during the idle in start().
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS);
    }

    private OverlayService start() throws Exception {
        host = new Host().grantAll();
        host.bindable(IabService.class);
        host.app.startService(new Intent(host.app, OverlayService.class));
        host.run();
        window = host.windows().get(0);
        lp = (WindowManager.LayoutParams) window.getLayoutParams();
        ((MapView) window.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        idle(0);
        return host.service(OverlayService.class);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int id, int dx, int dy) {
        View v = window.findViewById(id);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        // With no offset, no move event is sent, which makes the touch a tap.
        if (dx != 0 || dy != 0)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    }

    /**
     * Checks both the live layout params and the saved posX/posY, reading a missing key as 0, so
     * each move must also be stored.
     */
    private void at(int x, int y) {
        assertEquals(x + "," + y, lp.x + "," + lp.y);
        assertEquals(x + "," + y, prefs.getInt("posX", 0) + "," + prefs.getInt("posY", 0));
    }

    private void moveCamera(double lat, float zoom) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, 10), zoom, 0, 0)));
    }

    private String pref(String key) {
        // Gives "null" for an unset key, and a float's Java text, like "21.0", for stored floats.
        return String.valueOf(prefs.getAll().get(key));
    }

    /** Drags on the move icon, shadow, info box and icon move the window within each mode's limits; saved */
    @Test
    public void dragMovesWindowInEachMode() throws Exception {
        prefs.edit().putBoolean("useInactiveMapMode", true).putBoolean("useInfoOnlyMode", true).commit();
        start();
        // The default window sits at (160, 100) and is 150 x 150, so this drag ends at (120, 130).
        touch(R.id.iv_move, -40, 30);
        at(120, 130);
        // At the left clamp the move handle is what stays on screen, and drags the window back
        touch(R.id.iv_move, -5000, 0);
        assertEquals(0, lp.x + window.findViewById(R.id.iv_move).getLeft());
        // The clamp left x at -124, keeping 26 px of the 150 px window on screen, so the move icon
        // starts at 124, and dragging 100 back gives -24.
        touch(R.id.iv_move, 100, 0);
        at(-24, 130);
        touch(R.id.map, 0, 0);
        // Tapping the map switches to inactive; dragging its shadow far right stops at 310, 10 px
        // from the edge, and 30 up gives y 100.
        touch(R.id.map_shadow, 5000, -30);
        at(310, 100);
        // Info only is 120 x 120: centred on the shadow it would start at 325, so it is clamped to
        // 320 - 120 = 200, while centre y 175 gives y 115.
        touch(R.id.map_shadow, 0, 0);
        at(200, 115);
        touch(R.id.layout_info, -5000, 20);
        at(0, 135);
        touch(R.id.layout_info, 0, 0);
        // The 48 px icon, centred on the info box's centre (60, 195), starts at (36, 171); 30
        // right gives 66, and the drag down stops at 470 - 48 = 422.
        touch(R.id.layout_iconified, 30, 5000);
        at(66, 422);
        assertEquals(48, lp.width);
    }

    /** The resize icon sizes the window between 120 dp and the screen edge; saved */
    @Test
    public void resizeFollowsFingerWithinLimits() throws Exception {
        start();
        // From 150 x 150, the width stops at the 120 minimum while the height grows by 30 to 180.
        touch(R.id.iv_resize, -5000, 30);
        assertEquals("120x180", lp.width + "x" + lp.height);
        assertEquals("120x180", pref("sizeX") + "x" + pref("sizeY"));
        // With the window at (160, 100), the screen edge allows 320 - 160 = 160 wide and 470 - 100
        // = 370 tall.
        touch(R.id.iv_resize, 5000, 5000);
        assertEquals("160x370", lp.width + "x" + lp.height);
        assertEquals("160x370", pref("sizeX") + "x" + pref("sizeY"));
    }

    /** Rotation vector gives the direction text and map bearing while still; off while moving, back after the delay */
    @Test
    public void compassWhileStandingStill() throws Exception {
        prefs.edit().putBoolean("useCompassExceptTime", true).putLong("intervalCompassException", 5000).commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        start();
        host.fix(48.85, 2.35, 35, 0, 0);
        // While standing still, the text and the camera bearing show the sensor heading plus the
        // declination at the fix, which the test computes for the same place and shadow time.
        heading(sensors, rotation, 45);
        float declination = new GeomagneticField(48.85f, 2.35f, 35, ShadowSystem.currentTimeMillis()).getDeclination();
        TextView direction = (TextView) window.findViewById(R.id.tv_direction);
        assertEquals("NE " + Math.round(45 + declination) + "°", direction.getText().toString());
        assertEquals(45 + declination, map.getCameraPosition().bearing, 0.01);
        // Seattle's east declination lifts heading 350 past 360: it wraps to just east of north
        host.fix(47.6, -122.3, 35, 0, 0);
        declination = new GeomagneticField(47.6f, -122.3f, 35, ShadowSystem.currentTimeMillis()).getDeclination();
        heading(sensors, rotation, 350);
        idle(1000);
        assertEquals("N " + Math.round(declination - 10) + "°", direction.getText().toString());
        assertEquals(declination - 10, map.getCameraPosition().bearing, 0.01);

        // Moving at 10 m/s removes the sensor listener, and stopping again does not bring it
        // straight back.
        host.fix(48.851, 2.35, 35, 10, 90);
        assertTrue(sensors.getListeners().isEmpty());
        host.fix(48.851, 2.35, 35, 0, 0);
        assertTrue(sensors.getListeners().isEmpty());
        idle(3800);
        assertTrue(sensors.getListeners().isEmpty());
        // It returns between 3800 and 4100 ms of idling after the still fix.
        idle(300);
        assertFalse(sensors.getListeners().isEmpty());
    }

    /**
     * Builds the rotation vector (0, 0, sin(-θ/2), cos(-θ/2)) for a turn about the vertical axis,
     * with θ in degrees, so the azimuth reads as +degrees; for 45 the values are (0, 0, -0.3827,
     * 0.9239).
     */
    private static void heading(ShadowSensorManager sensors, Sensor rotation, float degrees) {
        float half = (float) Math.toRadians(-degrees) / 2;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(1)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    /** Screen off stops location updates, screen on behind the keyguard does not restart them, unlock does; rotation remaps */
    @Test
    public void screenEventsAndRotation() throws Exception {
        start();
        assertFalse(host.locations.getLocationRequests("gps").isEmpty());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(host.locations.getLocationRequests("gps").isEmpty());
        assertTrue(host.locations.getLocationRequests("network").isEmpty());
        // Restricted input mode makes the screen-on broadcast arrive while locked, so updates stay
        // off until USER_PRESENT.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertTrue(host.locations.getLocationRequests("gps").isEmpty());
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertFalse(host.locations.getLocationRequests("gps").isEmpty());

        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // After the landscape qualifiers and a 90° display rotation, onConfigurationChanged is
        // called directly, and the window lands at (235, 68) with screenRotated saved as true.
        host.service(OverlayService.class).onConfigurationChanged(host.app.getResources().getConfiguration());
        at(235, 68);
        assertEquals("true", pref("screenRotated"));
    }

    /** clampWindowPosition: off-screen stored places per mode (active keeps 26 dp, inactive 10 dp, others fully on screen) */
    @Test
    public void storedPositionClampedPerMode() throws Exception {
        // Each row holds the mode, then the x, y expected from -5000 and from 5000. Active keeps
        // 26 px (-124 = 26 - 150, 444 = 470 - 26). Inactive keeps 10 px on every side (-140, 310,
        // 460). Info only and iconified stay whole below the 24 px bar (200 = 320 - 120, 350 = 470
        // - 120, 272 = 320 - 48, 422 = 470 - 48).
        int[][] cases = {{1, -124, 24, 170, 444}, {2, -140, -140, 310, 460}, {3, 0, 24, 200, 350}, {4, 0, 24, 272, 422}};
        for (int[] c : cases)
            for (int corner = 0; corner < 2; corner++) {
                int far = corner == 0 ? -5000 : 5000;
                prefs.edit().putInt("overlayMode", c[0]).putInt("posX", far).putInt("posY", far).putBoolean("useInactiveMapMode", true)
                        .putBoolean("useInfoOnlyMode", true).commit();
                OverlayService s = start();
                at(c[1 + 2 * corner], c[2 + 2 * corner]);
                s.onDestroy();
            }
    }

    /** cycleOverlayMode/normalizeOverlayMode: one enabled mode ignores taps; cycling skips disabled modes */
    @Test
    public void modeCyclingOverEnabledModes() throws Exception {
        prefs.edit().putBoolean("useIconifiedMode", false).commit();
        OverlayService s = start();
        // With only the active mode enabled, a tap on the map changes nothing: overlayMode is
        // never written and the width stays 150.
        touch(R.id.map, 0, 0);
        assertEquals(View.VISIBLE, window.findViewById(R.id.layout_map).getVisibility());
        assertEquals("null 150", pref("overlayMode") + " " + lp.width);
        Bundle on = new Bundle();
        on.putBoolean("useInfoOnlyMode", true);
        s.onSettingChanged("useInfoOnlyMode", on);
        // Once info only is switched on, the map tap goes to mode 3 and the info tap goes back to
        // 1, skipping the disabled modes 2 and 4.
        touch(R.id.map, 0, 0);
        assertEquals("3", pref("overlayMode"));
        assertEquals(View.GONE, window.findViewById(R.id.layout_map).getVisibility());
        touch(R.id.layout_info, 0, 0);
        assertEquals("1", pref("overlayMode"));
    }

    /** computeZoomForSpeed: 0.5 per bracket (10/30/60/120/200 km/h), clamped to the map's min 2 and max 21 */
    @Test
    public void autoZoomBracketsAndClamp() throws Exception {
        prefs.edit().putInt("overlayMode", 3).putBoolean("useInfoOnlyMode", true).putBoolean("useIconifiedMode", false)
                .putFloat("zoomLevel", 3).commit();
        start();
        // 60 m/s is 216 km/h, past all five brackets, which takes 2.5 off zoom 3; the result of
        // 0.5 is clamped to the map minimum of 2 once the tap brings the map back.
        host.fix(48, 2, 35, 60, 90);
        touch(R.id.layout_info, 0, 0);
        idle(1000);
        assertEquals(2, map.getCameraPosition().zoom, 0);
        // Each expected zoom is 4.5 (the clamped 2 plus the 2.5 taken for 216 km/h) less 0.5 per
        // bracket: 36 km/h passes two (3.5), 18 km/h one (4) and 72 km/h three (3).
        float[][] steps = {{10, 3.5f}, {5, 4}, {20, 3}};
        for (int i = 0; i < steps.length; i++) {
            host.fix(48 + 0.001 * (i + 1), 2, 35, steps[i][0], 90);
            assertEquals(steps[i][1], map.getCameraPosition().zoom, 0);
        }
        moveCamera(48, 21);
        // At zoom 21 and 72 km/h the at-rest zoom would be 22.5; the tap saves it clamped to 21.
        touch(R.id.map, 0, 0);
        assertEquals("21.0", pref("zoomLevel"));
    }

    /** First placement: a camera that does not match is placed again 3 times, then given up; later fixes animate */
    @Test
    public void firstPlacementRetriesThenGivesUp() throws Exception {
        // A stored zoom of 30 and a saved place of (48.5, 2.25), with no fix yet, set up the first
        // placement.
        prefs.edit().putFloat("zoomLevel", 30).putFloat("lastLatitude", 48.5f).putFloat("lastLongitude", 2.25f)
                .putBoolean("autoSpinMap", false).commit();
        start();
        assertEquals(48.5, map.getCameraPosition().target.latitude, 0);
        // Each time the camera is moved away, it is back at 48.5 600 ms later, three times over;
        // after the fourth move it stays at latitude 10.
        for (int i = 0; i < 4; i++) {
            moveCamera(10, 21);
            idle(600);
            assertEquals(i < 3 ? 48.5 : 10, map.getCameraPosition().target.latitude, 0);
        }
        idle(1000);
        // A later fix moves the target to the fix and keeps the tilt of 0 left by moveCamera.
        host.fix(47, 1, 35, 0, 0);
        assertEquals("47.0 0.0", map.getCameraPosition().target.latitude + " " + map.getCameraPosition().tilt);
    }
}

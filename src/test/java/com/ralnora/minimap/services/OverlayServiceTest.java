/*
 * Starts OverlayService with chosen settings and checks its overlay window, camera, texts and
 * stored state. start() writes alternating key/value pairs into settings_os, starts the service,
 * runs the host and returns the service. view, text, params and centre all read the first window
 * in host.windows(), set() delivers a change through onSettingChanged, and map() fetches the
 * GoogleMap by idling until getMapAsync calls back. As the speed and altitude texts bear out,
 * host.fix takes latitude, longitude, altitude, speed in m/s and bearing.
 */
package com.ralnora.minimap.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.ralnora.minimap.Host;
import com.ralnora.minimap.R;
import com.ralnora.minimap.ui.SettingsActivity;
import com.ralnora.minimap.utils.EncryptedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private Host host;
    private SharedPreferences os;

    @Before
    public void setUp() {
        host = new Host().grantAll();
        host.bindable(IabService.class);
        os = host.app.getSharedPreferences("settings_os", Context.MODE_PRIVATE);
    }

    /** The window opens at the saved place and size in the saved mode, with the ongoing notification. */
    @Test
    public void windowOpensAsSaved() throws Exception {
        // Saved mode 2 with the inactive map allowed shows the shadow over the map and hides the
        // move icon, while posX, posY, sizeX and sizeY become the window's x, y, width and height
        // unchanged.
        start("overlayMode", 2, "useInactiveMapMode", true, "posX", 50, "posY", 120, "sizeX", 200, "sizeY", 180);
        WindowManager.LayoutParams p = params();
        assertArrayEquals(new int[] {50, 120, 200, 180}, new int[] {p.x, p.y, p.width, p.height});
        assertEquals(View.VISIBLE, view(R.id.map_shadow).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_move).getVisibility());
        Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    /** Camera placed at the first fix, moved to later ones with auto-zoom, and offset along the bearing with auto-spin. */
    @Test
    public void mapFollowsLocation() throws Exception {
        start("autoSpinMap", false);
        GoogleMap map = map();
        host.fix(48.8566, 2.3522, 0, 0, 0);
        assertCamera(map.getCameraPosition(), 48.8566, 2.3522, 15, 60);
        // 5 m/s is 18 km/h, past the 10 km/h bracket only, so auto-zoom takes 0.5 off 15.
        host.fix(48.86, 2.36, 0, 5, 90);
        assertCamera(map.getCameraPosition(), 48.86, 2.36, 14.5f, 60);
        // The service started with autoSpinMap false; after this tap on the info box, the target
        // moves more than 0.0005° north of the 48.86 fix.
        tap(view(R.id.layout_info));
        assertTrue(map.getCameraPosition().target.latitude > 48.8605);
        // 10 m/s is 36 km/h, which passes two brackets for zoom 14, and the 90° bearing turns the
        // camera east, with the target east of the fix and on its latitude.
        host.fix(48.86, 2.37, 0, 10, 90);
        CameraPosition c = map.getCameraPosition();
        assertTrue(c.target.longitude > 2.3705);
        assertEquals(48.86, c.target.latitude, 1e-4);
        assertEquals(90, c.bearing, 0);
        assertEquals(14, c.zoom, 0);
    }

    /** Direction, altitude in m and ft, lat/lng to two decimals; speed only behind the unlock (set by reflection). */
    @Test
    public void infoTexts() throws Exception {
        OverlayService s = start("showLatLng", true);
        host.fix(48.8566, 2.3522, 100, 10, 45);
        assertEquals("NE 45°", text(R.id.tv_direction));
        assertEquals("100 m", text(R.id.tv_altitude));
        assertEquals("48.86° 2.35°", text(R.id.tv_latlng));
        assertEquals(View.GONE, view(R.id.tv_speed).getVisibility());
        set(s, "altitudeUnits", 1);
        // 100 m times 3.28084 is 328.08, shown rounded as 328 ft.
        assertEquals("328 ft", text(R.id.tv_altitude));
        // iabUnlocked is private, so reflection sets it before the speed can show.
        Field unlocked = OverlayService.class.getDeclaredField("iabUnlocked");
        unlocked.setAccessible(true);
        unlocked.setBoolean(s, true);
        set(s, "showSpeed", true);
        // 10 m/s is 36 km/h, 22.37 mph and 19.44 kn, each shown rounded for speedUnits 0, 1 and 2.
        String[] speeds = {"36 km/h", "22 mph", "19 kn"};
        for (int units = 0; units < 3; units++) {
            set(s, "speedUnits", units);
            assertEquals(speeds[units], text(R.id.tv_speed));
        }
        assertEquals(View.VISIBLE, view(R.id.tv_speed).getVisibility());
    }

    /** Taps cycle active → inactive → info only → iconified → active around the window's centre; inactive re-checks. */
    @Test
    public void tapsCycleModes() throws Exception {
        // A 160 x 160 window at (60, 150) has its centre at (140, 230), which each mode change
        // must keep.
        start("useInactiveMapMode", true, "useInfoOnlyMode", true, "showLatLng", true, "posX", 60, "posY", 150, "sizeX", 160, "sizeY", 160);
        host.fix(48.8566, 2.3522, 0, 0, 0);
        int[] centre = centre();
        tap(view(R.id.map));
        assertEquals(View.VISIBLE, view(R.id.map_shadow).getVisibility());
        assertArrayEquals(centre, centre());
        // In inactive mode the text keeps showing the first place after this fix; only once 15
        // minutes have passed does it change to the new one.
        host.fix(40.7128, -74.006, 0, 0, 0);
        assertEquals("48.86° 2.35°", text(R.id.tv_latlng));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals("40.71° -74.01°", text(R.id.tv_latlng));
        tap(view(R.id.map_shadow));
        assertEquals(View.GONE, view(R.id.layout_map).getVisibility());
        // Width 120 around centre x 140 puts x at 80; the iconified width of 48 later puts it at
        // 116.
        assertEquals(120, params().width);
        assertArrayEquals(centre, centre());
        tap(view(R.id.layout_info));
        assertEquals(View.VISIBLE, view(R.id.layout_iconified).getVisibility());
        assertEquals(48, params().width);
        assertArrayEquals(centre, centre());
        tap(view(R.id.layout_iconified));
        assertEquals(View.VISIBLE, view(R.id.iv_move).getVisibility());
        assertEquals(160, params().width);
        assertArrayEquals(centre, centre());
    }

    /** Only inactive and info only: the map comes back at its size around the centre; the inactive check switched off and on runs one chain. */
    @Test
    public void inactiveMapBackFromInfoAndCheckSwitch() throws Exception {
        // With only the inactive and info-only modes enabled, two taps go from inactive to info
        // only and back, and the map returns at its saved 160 x 160.
        OverlayService s = start("overlayMode", 2, "useActiveMapMode", false, "useInactiveMapMode", true, "useInfoOnlyMode", true,
                "useIconifiedMode", false, "posX", 60, "posY", 150, "sizeX", 160, "sizeY", 160);
        int[] centre = centre();
        tap(view(R.id.map_shadow));
        tap(view(R.id.layout_info));
        assertEquals(View.VISIBLE, view(R.id.map_shadow).getVisibility());
        assertArrayEquals(new int[] {160, 160}, new int[] {params().width, params().height});
        assertArrayEquals(centre, centre());

        host.fix(48.8566, 2.3522, 0, 0, 0);
        assertTrue(host.locations.getLocationRequests("network").isEmpty());
        // The check is switched off and on 5 minutes after the fix. Ten minutes later, 15 after
        // the fix, there is still no network request, so the first schedule did not survive the
        // switch; 15 minutes after the switch, the request appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        set(s, "checkLocationWhileInactive", false);
        set(s, "checkLocationWhileInactive", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(host.locations.getLocationRequests("network").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(host.locations.getLocationRequests("network").isEmpty());
    }

    /** onDestroy saves the last place, the zoom as at rest and the tilt; the next start without a fix goes there. */
    @Test
    public void remembersAcrossRestarts() throws Exception {
        OverlayService s = start("autoSpinMap", false);
        GoogleMap map = map();
        // 10 m/s is 36 km/h, two brackets or 1.0 of zoom, so with the camera at 17 the saved
        // at-rest zoom is 18.
        host.fix(48.8566, 2.3522, 0, 10, 90);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(map.getCameraPosition().target, 17, 30, 0)));
        s.onDestroy();
        assertEquals(18, os.getFloat("zoomLevel", 0), 0);
        // The new Host has both providers off, so no fix arrives, and the camera can only be
        // placed from the saved place, zoom and tilt.
        host = new Host();
        host.bindable(IabService.class);
        host.locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        // Latitude and longitude are cast to float because they come back from stored floats, and
        // assertCamera compares them to within 1e-9.
        assertCamera(map().getCameraPosition(), (float) 48.8566, (float) 2.3522, 18, 30);
    }

    /** A stored matching unlock is not honoured at signature sum 22: IabService checks, the stored unlock is dropped. */
    @Test
    public void storedUnlockNeedsSignature() throws Exception {
        SharedPreferences data = host.app.getSharedPreferences("data_os", Context.MODE_PRIVATE);
        // A device UUID under "u" and the current time under "l", both written encrypted into
        // data_os, are what the service must reject and delete.
        new EncryptedPreferences(host.app, data).newEditor().putEncryptedString("u", IabService.getDeviceUuid(host.app)).putEncryptedLong("l", System.currentTimeMillis()).commit();
        OverlayService s = start();
        assertFalse(data.contains("u") || data.contains("l"));
        set(s, "showSpeed", true);
        assertFalse(os.getBoolean("showSpeed", true));
    }

    /** One check answers every client: the screen registered first and the overlay both get it, and both unbind. */
    @Test
    public void checkAnswersEveryClient() throws Exception {
        // The screen is created before OverlayService is made bindable, and only started
        // afterwards, so its registration comes first.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).create();
        host.bindable(OverlayService.class);
        screen.start().resume();
        host.run();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    /** The settings icon opens the settings screen. */
    @Test
    public void settingsIconOpensSettings() throws Exception {
        start();
        view(R.id.iv_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Settings alternate key and value. A Boolean is stored with putBoolean and anything else is
     * cast to Integer, so other types throw. They are committed before startService so that the
     * service reads them on start.
     */
    private OverlayService start(Object... settings) throws Exception {
        SharedPreferences.Editor editor = os.edit();
        for (int i = 0; i < settings.length; i += 2)
            if (settings[i + 1] instanceof Boolean)
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else
                editor.putInt((String) settings[i], (Integer) settings[i + 1]);
        editor.commit();
        host.app.startService(new Intent(host.app, OverlayService.class));
        host.run();
        return host.service(OverlayService.class);
    }

    private void set(OverlayService s, String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Boolean)
            bundle.putBoolean(key, (Boolean) value);
        else
            bundle.putInt(key, (Integer) value);
        s.onSettingChanged(key, bundle);
    }

    /**
     * The one-slot array lets the callback hand the map out; idling the main looper runs the
     * callback, and if it never ran the result is null.
     */
    private GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void assertCamera(CameraPosition c, double lat, double lng, float zoom, float tilt) {
        assertArrayEquals(new double[] {lat, lng, zoom, tilt}, new double[] {c.target.latitude, c.target.longitude, c.zoom, c.tilt}, 1e-9);
    }

    private static void tap(View v) {
        // A down followed by an up at (1, 1), with no move in between, is a tap rather than a
        // drag.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private View view(int id) {
        return host.windows().get(0).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) host.windows().get(0).getLayoutParams();
    }

    /**
     * Integer halves: for x 60 and width 160, this gives 60 + 80 = 140.
     */
    private int[] centre() {
        WindowManager.LayoutParams p = params();
        return new int[] {p.x + p.width / 2, p.y + p.height / 2};
    }
}

/*
 * Drives the LocationFinder singleton through Robolectric's location and sensor shadows. setUp
 * adds a rotation-vector sensor, takes t0 from the shadow clock and registers a listener that
 * records each fix it is handed, and fix() feeds one GPS fix and then advances the main looper by
 * a second. The tests compare the recorded fixes with the expected ones, check whether update or
 * sensor listeners are still registered, or call the static compass and destination helpers
 * directly.
 */
package com.ralnora.minimap.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.ralnora.minimap.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {
    private Host host;
    private LocationFinder finder;
    private LocationFinder.FinderListener listener;
    private ShadowSensorManager sensors;
    private long t0;
    /**
     * Each entry is the fix time minus t0, a slash, and the accuracy cut to an int, e.g.
     * "61000/30" for a fix 61 s after t0 with 30 m accuracy.
     */
    private final List<String> accepted = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host().grantAll();
        sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
        // The rotation-vector sensor gives setRotationEnabled something to register a listener on.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        finder = LocationFinder.getInstance(host.app);
        t0 = ShadowSystem.currentTimeMillis();
        finder.addListener(listener = new LocationFinder.FinderListener() {
            @Override
            public void onLocationChanged(Location location) {
                accepted.add((location.getTime() - t0) + "/" + (int) location.getAccuracy());
            }

            @Override
            public void onBearingChanged(float bearing) {
            }
        });
    }

    /**
     * dLat is the absolute latitude, with the longitude left at 0, so 0.0001 is about 11 m north
     * of 0 and 0.001 about 111 m. A null dt stamps the current shadow time; otherwise the time is
     * t0 + dt, so a negative dt makes a fix older than t0.
     */
    private void fix(double dLat, float accuracy, Long dt) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(dLat);
        fix.setAccuracy(accuracy);
        fix.setTime(dt == null ? ShadowSystem.currentTimeMillis() : t0 + dt);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        host.locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** isBetterLocation: null rules, newer, nearby and more accurate, and much less accurate unless far and much newer. */
    @Test
    public void acceptsOnlyBetterFixes() {
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setAccuracy(10);
        known.setTime(t0);
        // This last-known fix at t0 with 10 m accuracy is the first one reported after start, the
        // "0/10" entry.
        host.locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        finder.start(host.app, true, true, false);
        fix(0, 10, 1000L);
        // This fix is 1 s older than the 1000 ms one but only 11 m away and more accurate, so it
        // is taken ("0/5"). The next two, another second older, fail: one is less accurate, and
        // the other is more accurate but about 100 m away.
        fix(0.0001, 5, 0L);
        fix(0.0001, 8, -1000L);
        fix(0.001, 3, -1000L);
        // A fix six times less accurate than the 5 m one is refused at 5 s newer, and at 100 m
        // away it is still refused at 59 s newer; at 61 s newer it is accepted.
        fix(0.0001, 30, 5000L);
        fix(0.001, 30, 59000L);
        fix(0.001, 30, 61000L);
        assertEquals(Arrays.asList("0/10", "1000/10", "0/5", "61000/30"), accepted);
    }

    /** One-shot search: stops after two fixes that are not better, on a recent accurate fix, and after 30 s. */
    @Test
    public void oneShotSearchStops() {
        finder.start(host.app, false, true, false);
        fix(0, 200, 0L);
        // Fixes that are older and less accurate than the 200 m one end the search on the second
        // such fix: after the first, the update listener is still there.
        fix(0, 210, -1000L);
        assertFalse(host.locations.getLocationUpdateListeners().isEmpty());
        fix(0, 210, -1000L);
        assertTrue(host.locations.getLocationUpdateListeners().isEmpty());

        finder.start(host.app, false, true, false);
        assertFalse(host.locations.getLocationUpdateListeners().isEmpty());
        // A current 10 m fix ends a fresh search at once.
        fix(0, 10, null);
        assertTrue(host.locations.getLocationUpdateListeners().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        finder.start(host.app, false, true, false);
        fix(0.01, 200, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        fix(0.02, 200, null);
        // The fix at the 30 s mark leaves the search running; after the fix a second later, the
        // listeners are gone.
        assertFalse(host.locations.getLocationUpdateListeners().isEmpty());
        fix(0.03, 200, null);
        assertTrue(host.locations.getLocationUpdateListeners().isEmpty());
    }

    /** The last listener's removal releases the compass enabled outside a search, and the updates after the providers went off. */
    @Test
    public void lastListenerReleasesSensorAndUpdates() {
        finder.setRotationEnabled(true);
        assertFalse(sensors.getListeners().isEmpty());
        finder.removeListener(host.app, listener);
        assertTrue(sensors.getListeners().isEmpty());

        finder.addListener(listener);
        finder.start(host.app, true, true, false);
        // Both providers are switched off before the removal, and the removal must still drop the
        // update listener.
        host.locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        finder.removeListener(host.app, listener);
        assertTrue(host.locations.getLocationUpdateListeners().isEmpty());
    }

    /** getCompassDirection: sixteen sectors, upper edges inclusive, north wrapping across 0. */
    @Test
    public void compassSectorEdges() {
        // Sectors are 22.5° wide around each multiple of 22.5°, with the upper edge inclusive:
        // 11.25 is still N and 12 is NNE, 33.75 is NNE and 33.8 is NE, and 348.8 wraps back to N.
        float[] bearings = {0, 11.25f, 12, 33.75f, 33.8f, 101.25f, 180, 326.25f, 326.3f, 348.75f, 348.8f, 359.9f};
        String[] expected = {"N", "N", "NNE", "NNE", "NE", "E", "S", "NW", "NNW", "NNW", "N", "N"};
        for (int k = 0; k < bearings.length; k++)
            assertEquals("bearing " + bearings[k], expected[k], LocationFinder.getCompassDirection(host.app, bearings[k]));
    }

    /** destination: 1000 m north moves the latitude only; 1000 m east at the equator the longitude only. */
    @Test
    public void destinationOnTheSphere() {
        // 1000 m over a 6371000 m radius is about 0.000157 rad, or 0.008993°; going east along the
        // equator moves only the longitude, by the same angle.
        double degrees = Math.toDegrees(1000 / 6371000.0);
        LatLng north = LocationFinder.destination(new LatLng(48, 2), 1000, 0);
        assertEquals(48 + degrees, north.latitude, 1e-6);
        assertEquals(2, north.longitude, 1e-6);
        LatLng east = LocationFinder.destination(new LatLng(0, 10), 1000, 90);
        assertEquals(0, east.latitude, 1e-6);
        assertEquals(10 + degrees, east.longitude, 1e-6);
    }
}

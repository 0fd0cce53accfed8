package com.ralnora.minimap;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import com.ralnora.minimap.location.LocationFinder;
import com.ralnora.minimap.services.IabService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part that Robolectric only records: it creates the services that the app starts, delivers their start
 * commands, and hands a binding component the binder of the service it binds. Also the user's part (permissions,
 * the overlay right) and the device's (location providers and fixes).
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();

    /** A new process on a phone whose clock reads a date: the app's static state starts empty, as the Robolectric
     * tests share one class loader. */
    public Host() {
        // The device's clock reads a date (Robolectric's starts near 0)
        SystemClock.setCurrentTimeMillis(1765000000000L);
        try {
            Field finder = LocationFinder.class.getDeclaredField("instance");
            finder.setAccessible(true);
            finder.set(null, null);
            Field clients = IabService.class.getDeclaredField("clients");
            clients.setAccessible(true);
            ((List<?>) clients.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user grants what the app asks for, and the device has its location providers on. */
    public Host grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return this;
    }

    /** The running service of that class, created as Android creates it on its first start or bind. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Lets later bindService calls for that class connect to it, binding it as Android does. */
    public void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        bindable.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Delivers every start command the app has sent, then runs what the main thread has queued. */
    public void run() throws Exception {
        for (int round = 0; round < 20; round++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                // Robolectric records binds among the starts: a plain intent to a bindable service is its bind
                if (!(bindable.contains(started.getComponent().getClassName()) && started.filterEquals(new Intent().setComponent(started.getComponent()))))
                    service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, 1);
            // Started services may work on threads of their own that post back to the main thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A fix from the GPS provider, then a second of the device's time. */
    public Location fix(double latitude, double longitude, double altitude, float speed, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fix;
    }

    /** The windows the app has added, the overlay first. */
    public List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}

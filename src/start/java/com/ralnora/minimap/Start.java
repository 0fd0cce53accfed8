package com.ralnora.minimap;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnora.minimap.services.IabService;
import com.ralnora.minimap.services.OverlayService;
import com.ralnora.minimap.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a phone would, from behind the launcher's start-up check (which refuses and
 * ends the app): starts the overlay, feeds location fixes, opens the settings screen and saves screenshots of
 * both under target/. Start it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();

        // The user's part: the permissions and the overlay right that the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // The device's part: location providers that are on
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host.bindable(IabService.class);

        // What LaunchMapActivity does past its start-up check
        app.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit().putBoolean("serviceEnabled", true).commit();
        app.getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS).edit().commit();
        app.startService(new Intent(app, OverlayService.class));
        host.run();

        // A drive north-east at 15 m/s, one fix a second
        for (int i = 0; i < 5; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.8566 + i * 0.0001);
            fix.setLongitude(2.3522 + i * 0.0001);
            fix.setAltitude(35);
            fix.setSpeed(15);
            fix.setBearing(45);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            locations.simulateLocation(fix);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        host.run();

        View overlay = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        for (int id : new int[] {R.id.tv_speed, R.id.tv_direction, R.id.tv_altitude, R.id.tv_latlng}) {
            TextView text = (TextView) overlay.findViewById(id);
            System.out.println(app.getResources().getResourceEntryName(id) + ": " + (text.getVisibility() == View.VISIBLE ? text.getText() : "(hidden)"));
        }
        save(overlay, "target/overlay.png");

        // The settings screen, opened as the widget's app icon opens it
        host.bindable(OverlayService.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        host.run();
        save(settings.getWindow().getDecorView(), "target/settings.png");
        System.out.println("Screenshots: target/overlay.png, target/settings.png");
    }

    private static void save(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package com.ralnora.minimap;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ralnora.minimap.services.IabService;
import com.ralnora.minimap.services.OverlayService;
import com.ralnora.minimap.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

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
        Host host = new Host().grantAll();
        Application app = host.app;
        host.bindable(IabService.class);

        // What LaunchMapActivity does past its start-up check
        app.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit().putBoolean("serviceEnabled", true).commit();
        app.getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS).edit().commit();
        app.startService(new Intent(app, OverlayService.class));
        host.run();

        // A drive north-east at 15 m/s, one fix a second
        for (int i = 0; i < 5; i++)
            host.fix(48.8566 + i * 0.0001, 2.3522 + i * 0.0001, 35, 15, 45);
        host.run();

        View overlay = host.windows().get(0);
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

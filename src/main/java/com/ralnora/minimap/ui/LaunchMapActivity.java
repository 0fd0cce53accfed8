/*
 * Starts the overlay service without showing a screen: unless OverlayService is already running,
 * it marks "serviceEnabled" true in the "settings" preferences and starts it. The activity
 * finishes right after in either case.
 */
package com.ralnora.minimap.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.IResultReceiver;

import androidx._u30e;

import com.ralnora.minimap.services.OverlayService;
import com.ralnora.minimap.utils.MiniMapUtils;

public class LaunchMapActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When this check returns false, the process exits before super.onCreate runs.
        if (!_u30e._̍(this)) {
            System.exit(0);
            finish();
            return;
        }
        IResultReceiver.v4(this);
        super.onCreate(savedInstanceState);
        if (!MiniMapUtils.isServiceRunning(this, OverlayService.class)) {
            // The flag is written before startService, so the widget and the toggle receiver,
            // which read the same key, treat the service as on.
            getApplicationContext().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit().putBoolean("serviceEnabled", true).commit();
            getApplicationContext().getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS).edit().commit();
            Intent backgroundService = new Intent(this, OverlayService.class);
            startService(backgroundService);
        }
        finish();
    }
}

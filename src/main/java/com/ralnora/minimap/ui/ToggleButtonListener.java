/*
 * Flips the overlay service on each broadcast: the "serviceEnabled" flag in "settings" decides
 * whether to stop or start OverlayService, and the flag is inverted to match. A local
 * "SERVICE_TOGGLED" broadcast then goes out so listeners inside the app can refresh.
 */
package com.ralnora.minimap.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnora.minimap.services.OverlayService;
import com.ralnora.minimap.utils.MiniMapUtils;

public class ToggleButtonListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MiniMapUtils.logDebug("MiniMap.ToggleButtonListener", "Receiving event from button");

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        SharedPreferences.Editor editOs = context.getApplicationContext().getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS).edit();
        Intent serviceIntent = new Intent(context, OverlayService.class);

        // A missing flag counts as enabled, so the first toggle on a fresh install stops the
        // service, matching the default WidgetProvider reads.
        if(prefs.getBoolean("serviceEnabled", true)){
            edit.putBoolean("serviceEnabled", false).commit();
            context.stopService(serviceIntent);
        }
        else{
            edit.putBoolean("serviceEnabled", true).commit();
            editOs.commit();
            context.startService(serviceIntent);
        }

        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // app's process.
        Intent refreshIntent = new Intent("com.ralnora.minimap.SERVICE_TOGGLED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
    }
}

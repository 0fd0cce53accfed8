/*
 * Redraws every placed home-screen widget. The app icon opens SettingsActivity, and the toggle
 * button sends the "INTENT_TOGGLE_SERVICE" broadcast. The toggle image follows the
 * "serviceEnabled" preference: stop while enabled, play while disabled. It therefore shows the
 * action a tap will take.
 */
package com.ralnora.minimap.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralnora.minimap.R;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {

            Intent intent = new Intent(context.getApplicationContext(), SettingsActivity.class);
            Intent toggleIntent = new Intent("com.ralnora.minimap.INTENT_TOGGLE_SERVICE");

            // Every widget uses request code 0 and flags 0 with equal intents, so all widgets
            // share the same two PendingIntents rather than one per widget id.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
            PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, toggleIntent, 0);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.imageView_widget_app_icon, pendingIntent);
            views.setOnClickPendingIntent(R.id.button_widget_toggle_service, togglePendingIntent);

            boolean serviceEnabled;
            // A missing flag defaults to true, the same default ToggleButtonListener uses, so a
            // fresh install shows the stop icon.
            serviceEnabled = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).getBoolean("serviceEnabled", true);
            if(serviceEnabled) {
                views.setImageViewResource(R.id.button_widget_toggle_service, R.drawable.ic_stop);
            } else {
                views.setImageViewResource(R.id.button_widget_toggle_service, R.drawable.ic_play);
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}

package com.ralnora.minimap.ui;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.ralnora.minimap.Host;
import com.ralnora.minimap.R;
import com.ralnora.minimap.services.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creates the app widget through Robolectric's ShadowAppWidgetManager and checks its state icon,
 * its app-icon launch and its service toggle. A local receiver counts SERVICE_TOGGLED broadcasts,
 * so each toggle must announce exactly once. After the first toggle the icon is read from a newly
 * created widget view.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Host host = new Host();
    /**
     * Initialised after host because getInstance needs host.app; with the fields in the other
     * order this would run while host is still null and throw.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));

    /** The widget's icon follows serviceEnabled, its app icon opens the settings, its toggle flips the overlay. */
    @Test
    public void widgetShowsStateOpensSettingsAndToggles() {
        final List<Intent> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("com.ralnora.minimap.SERVICE_TOGGLED"));
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget));
        // Before any toggle the icon is ic_stop; the toggle that stops the service turns it to
        // ic_play.
        assertEquals(R.drawable.ic_stop, icon(widget));

        widget.findViewById(R.id.imageView_widget_app_icon).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        widget.findViewById(R.id.button_widget_toggle_service).performClick();
        // The toggle's effects are checked only after the main looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OverlayService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(host.app.getSharedPreferences("settings", 0).getBoolean("serviceEnabled", true));
        assertEquals(1, announced.size());
        // A new widget view shows the icon the provider now builds.
        assertEquals(R.drawable.ic_play, icon(widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget))));

        // The second toggle starts the service again, sets serviceEnabled back to true and
        // announces a second time.
        widget.findViewById(R.id.button_widget_toggle_service).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OverlayService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertTrue(host.app.getSharedPreferences("settings", 0).getBoolean("serviceEnabled", false));
        assertEquals(2, announced.size());
    }

    /**
     * The resource id the toggle's drawable was created from, as Robolectric records it.
     */
    private static int icon(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.button_widget_toggle_service)).getDrawable()).getCreatedFromResId();
    }
}

package com.ralnora.minimap.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.ralnora.minimap.Host;
import com.ralnora.minimap.R;
import com.ralnora.minimap.services.IabService;
import com.ralnora.minimap.services.OverlayService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives SettingsActivity under Robolectric against a Host that starts OverlayService and gives it
 * a fix at 48.8566, 2.3522 with altitude 100 (metres, as the 328 ft check shows). It then checks
 * the screen's controls, both preference files, the overlay window, the dialogs and the billing
 * flows. view(), click() and menu() read the screen field, so each test calls open() before using
 * them. The click, dialog and OK helpers idle the main looper, so posted work has landed before a
 * test asserts. tearDown puts the static state of BillingStore and IabService back, because
 * purchases in one test would otherwise carry into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Host host;
    private ActivityController<SettingsActivity> screen;
    /**
     * The screen writes both files; tests assert that the two agree.
     */
    private SharedPreferences settings, settingsOs;

    @Before
    public void setUp() throws Exception {
        host = new Host().grantAll();
        host.bindable(IabService.class);
        // The overlay is started and run before any screen opens, so host.windows() already holds
        // its window when a test reads its position before open().
        host.app.startService(new Intent(host.app, OverlayService.class));
        host.run();
        host.fix(48.8566, 2.3522, 100, 0, 0);
        settings = host.app.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        settingsOs = host.app.getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS);
    }

    @After
    public void tearDown() {
        BillingStore.setPaying(false);
        // getOwned returns a copy, so consuming inside the loop does not change the map being
        // iterated.
        for (String sku : BillingStore.getOwned().keySet())
            BillingStore.consume(sku);
        // These statics hold an in-flight purchase; leaving them set would let a pending action or
        // listener reach the next test.
        IabService.purchaseHelper = null;
        IabService.purchaseListener = null;
        IabService.requestCode = 0;
        IabService.pendingAction = null;
    }

    /**
     * OverlayService becomes bindable only here, after setUp has started it. The host.run() after
     * setup() lets the work queued by the activity's start reach the overlay before the test
     * looks.
     */
    private SettingsActivity open() throws Exception {
        host.bindable(OverlayService.class);
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        host.run();
        return screen.get();
    }

    /**
     * Runs the tasks queued on the main looper, such as dialog shows and the map callback that
     * MapView.getMapAsync posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private AlertDialog dialog() {
        // Idling first means a dialog whose show was posted has been recorded before the latest
        // one is fetched.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
    }

    /**
     * Layout params of the first window Host records, which these tests treat as the overlay; x
     * and y are its position.
     */
    private WindowManager.LayoutParams place() {
        return (WindowManager.LayoutParams) host.windows().get(0).getLayoutParams();
    }

    // The screen's controls change the running overlay, parked at the settings spot while bound
    @Test
    public void settingsReachRunningOverlay() throws Exception {
        View window = host.windows().get(0);
        // The overlay's own position before the screen opens, compared again after unbinding.
        int ownX = place().x, ownY = place().y;
        open();
        Resources res = host.app.getResources();
        float d = res.getDisplayMetrics().density;
        int bar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        int box = (int) Math.ceil(120 * d);
        WindowManager.LayoutParams p = place();
        // Example: density 2 and a 48 px status bar expect x 20, y 48 + 112 = 160, and a 240 px
        // square.
        assertArrayEquals(new int[] {(int) Math.ceil(10 * d), (int) Math.ceil(bar + 56 * d), box, box}, new int[] {p.x, p.y, p.width, p.height});

        click(R.id.checkBox_showLatLng);
        // The fix 48.8566, 2.3522 is shown rounded to two decimals.
        assertEquals("48.86° 2.35°", ((TextView) window.findViewById(R.id.tv_latlng)).getText().toString());
        assertTrue(settings.getBoolean("showLatLng", false) && settingsOs.getBoolean("showLatLng", false));
        click(R.id.radio_altitudeUnits_ft);
        // 100 m × 3.28084 ft/m = 328.08, shown as 328 ft; 1 is the stored code for feet.
        assertEquals("328 ft", ((TextView) window.findViewById(R.id.tv_altitude)).getText().toString());
        assertEquals(1, settings.getInt("altitudeUnits", 0));
        assertEquals(1, settingsOs.getInt("altitudeUnits", 0));
        click(R.id.checkBox_useInfoOnlyMode);
        assertTrue(settings.getBoolean("useInfoOnlyMode", false) && settingsOs.getBoolean("useInfoOnlyMode", false));

        // Pausing and stopping the screen and then unbinding must move the overlay back to its
        // saved position.
        screen.pause().stop();
        host.service(OverlayService.class).onUnbind(new Intent(host.app, OverlayService.class));
        assertArrayEquals(new int[] {ownX, ownY}, new int[] {place().x, place().y});
        // After the unbind the toggle still writes settings_os, but the overlay's altitude view
        // stays visible.
        click(R.id.checkBox_showAltitude);
        assertFalse(settingsOs.getBoolean("showAltitude", true));
        assertEquals(View.VISIBLE, window.findViewById(R.id.tv_altitude).getVisibility());
    }

    // The interval buttons edit seconds and minutes; OK and Done save, empty or too long input keeps, 0 minutes is 1
    @Test
    public void intervalsRoundTripThroughDialog() throws Exception {
        open();
        click(R.id.button_intervalCompassException);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_value)).setText("45");
        ok(dialog);
        // 45 seconds typed is stored as 45000 ms in both files.
        assertEquals(45000, settings.getLong("intervalCompassException", 0));
        assertEquals(45000, settingsOs.getLong("intervalCompassException", 0));

        click(R.id.button_intervalCheckLocationInactiveMs);
        dialog = dialog();
        EditText input = (EditText) dialog.findViewById(R.id.editText_value);
        input.setText("0");
        // The IME Done action acts like OK: it saves the value and closes the dialog.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(dialog.isShowing());
        // 0 minutes is raised to 1, stored as 60000 ms.
        assertEquals(60000, settings.getLong("intervalCheckLocationInactiveMs", 0));
        assertEquals(60000, settingsOs.getLong("intervalCheckLocationInactiveMs", 0));

        click(R.id.button_intervalCompassException);
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_value)).setText("");
        ok(dialog);
        // Empty input leaves the earlier 45000 in place.
        assertEquals(45000, settings.getLong("intervalCompassException", 0));

        click(R.id.button_intervalCompassException);
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_value)).setText("99999999999999999999");
        ok(dialog);
        // Twenty digits exceed a long's range, so the old value is kept.
        assertEquals(45000, settings.getLong("intervalCompassException", 0));
    }

    // EditValueDialogFragment: stored ms shown truncated in seconds or minutes; minutes other than 0 kept
    @Test
    public void dialogConvertsUnits() throws Exception {
        // 90500 ms should show as 90 seconds (the 0.5 is dropped), and 150000 ms as 2 minutes (2.5
        // truncated).
        settings.edit().putLong("intervalCompassException", 90500).putLong("intervalCheckLocationInactiveMs", 150000).commit();
        open();
        click(R.id.button_intervalCompassException);
        AlertDialog dialog = dialog();
        assertEquals("90", ((EditText) dialog.findViewById(R.id.editText_value)).getText().toString());
        assertEquals("seconds", ((TextView) dialog.findViewById(R.id.textView_edit_dialog_units)).getText().toString());
        // Dismissed so that the next dialog() returns the other button's dialog.
        dialog.dismiss();

        click(R.id.button_intervalCheckLocationInactiveMs);
        dialog = dialog();
        EditText input = (EditText) dialog.findViewById(R.id.editText_value);
        assertEquals("2", input.getText().toString());
        assertEquals("minutes", ((TextView) dialog.findViewById(R.id.textView_edit_dialog_units)).getText().toString());
        input.setText("3");
        ok(dialog);
        // 3 minutes × 60000 = 180000 ms.
        assertEquals(180000, settings.getLong("intervalCheckLocationInactiveMs", 0));
    }

    // A missing overlay right shows warning 1, then a missing location permission warning 2, each once while shown
    @Test
    public void missingPermissionsWarn() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity activity = open();
        // Resuming again while warning 1 is still shown must not add a second copy; the
        // one-element list checks that.
        screen.pause().resume();
        assertEquals(Arrays.asList(1), warnings(activity));
        ok(dialog());
        // OK on warning 1 starts the system overlay-permission screen for this package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // With overlay drawing allowed but fine location denied, the next resume shows only
        // warning 2.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.pause().resume();
        assertEquals(Arrays.asList(2), warnings(activity));
        ok(dialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // OK on warning 2 requests both location permissions under request code 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    /**
     * Collects the id argument of each attached WarningDialogFragment; idling first lets pending
     * fragment transactions commit.
     */
    private static List<Integer> warnings(SettingsActivity activity) {
        idle();
        List<Integer> ids = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof WarningDialogFragment)
                ids.add(f.getArguments().getInt("id"));
        return ids;
    }

    // Unlock buys buy_unlock via IabService; unpaid stays locked, paid unlocks the screen and sends
    // message 23 to the overlay, which stays locked (signature sum 22): its map is reset to normal without traffic
    @Test
    public void unlockThroughStore() throws Exception {
        open();
        // The store starts unpaid, so this purchase is refused and the locked controls below must
        // not take effect or be saved.
        upgrade();
        click(R.id.checkBox_showSpeed);
        click(R.id.checkBox_showTraffic);
        click(R.id.radio_mapType_terrain);
        assertFalse(((CompoundButton) view(R.id.checkBox_showSpeed)).isChecked() || ((CompoundButton) view(R.id.checkBox_showTraffic)).isChecked());
        assertTrue(((CompoundButton) view(R.id.radio_mapType_normal)).isChecked());
        assertFalse(settings.contains("mapType") || settings.contains("showTraffic"));

        GoogleMap map = overlayMap();
        // Traffic and hybrid are set directly on the overlay's map so that the later reset to
        // normal without traffic can be seen.
        map.setTrafficEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        BillingStore.setPaying(true);
        upgrade();
        assertTrue(((CompoundButton) view(R.id.checkBox_showSpeed)).isChecked());
        // Once unlocked, terrain is saved to settings, while the overlay's map is checked for the
        // normal, no-traffic reset.
        click(R.id.radio_mapType_terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, settings.getInt("mapType", 0));
        assertFalse(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    private void upgrade() throws Exception {
        menu(R.id.menu_unlock);
        ok(dialog());
        host.run();
    }

    /**
     * getMapAsync only posts its callback, so the one-element array is filled after idle(); the
     * array lets the anonymous class write the result.
     */
    private GoogleMap overlayMap() {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) host.windows().get(0).findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    // Donate buys donate_*; unpaid ends the request and unbinds IabService, paid is consumed with a thank-you toast
    @Test
    public void donateThroughStore() throws Exception {
        open();
        donate(0);
        // In this test the request code is 1001 plus the item index: item 0 gives 1001 and item 3
        // gives 1004.
        assertEquals(1001, IabService.requestCode);
        assertNull(ShadowToast.getLatestToast());
        // After the refusal a single bound connection remains, since IabService was unbound.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        BillingStore.setPaying(true);
        donate(3);
        assertEquals(1004, IabService.requestCode);
        // A paid donation is consumed at once, so nothing stays owned.
        assertTrue(BillingStore.getOwned().isEmpty());
        assertEquals(host.app.getString(R.string.toast_thank_you), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the item-th entry of the donate list, then runs Host so the store round trip and its
     * replies complete.
     */
    private void donate(int item) throws Exception {
        menu(R.id.menu_donate);
        shadowOf(dialog()).clickOnItem(item);
        host.run();
    }
}

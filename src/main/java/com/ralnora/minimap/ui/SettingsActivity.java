/*
 * Drives the settings screen from the CONTROLS table: showSettings puts stored values on the
 * controls with updating set so their listeners stay silent, and a user's change goes through
 * onControlChanged to saveSetting under its key and message code. The overlay service is bound
 * between onStart and onStop while serviceEnabled is true, and the switch starts or stops it.
 * IabService is bound per request by bindIabService, whose connection sends code 45 with the reply
 * Messenger and starts the pending action; applyUnlockState or onDestroy releases it. Until
 * applyUnlockState reports an unlock, LOCKED_KEYS display off and touching one opens the unlock
 * dialog.
 */
package com.ralnora.minimap.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;
import com.ralnora.minimap.R;
import com.ralnora.minimap.services.ActivityMessageHandler;
import com.ralnora.minimap.services.IabService;
import com.ralnora.minimap.services.OverlayService;
import com.ralnora.minimap.utils.MiniMapUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The settings screen. Each change is kept in "settings" and sent to the bound overlay service as
 * the code OverlayMessageHandler maps to its key; while the overlay is not bound it also goes into
 * "settings_os", the file the overlay reads at start.
 */
public class SettingsActivity extends AppCompatActivity implements EditValueDialogFragment.OnValueSetListener {

    // Control id, key, OverlayMessageHandler code, and the default OverlayService reads. A Boolean
    // default marks a check box; an Integer default a RadioGroup whose buttons carry their value as tag.
    private static final Object[][] CONTROLS = {
            {R.id.checkBox_showSpeed, "showSpeed", 1, true},
            {R.id.checkBox_showDirection, "showDirection", 2, true},
            {R.id.checkBox_showAltitude, "showAltitude", 3, true},
            {R.id.checkBox_showTraffic, "showTraffic", 4, false},
            {R.id.radioGroup_mapType, "mapType", 5, GoogleMap.MAP_TYPE_NORMAL},
            {R.id.checkBox_autoSpinMap, "autoSpinMap", 6, true},
            {R.id.checkBox_autoZoom, "autoZoom", 7, true},
            {R.id.checkBox_useCompass, "useCompass", 8, true},
            {R.id.checkBox_useCompassExceptTime, "useCompassExceptTime", 9, false},
            {R.id.checkBox_checkLocationWhileInactive, "checkLocationWhileInactive", 10, true},
            {R.id.checkBox_showLatLng, "showLatLng", 13, false},
            {R.id.radioGroup_altitudeUnits, "altitudeUnits", 14, 0},
            {R.id.radioGroup_speedUnits, "speedUnits", 15, 0},
            {R.id.checkBox_useActiveMapMode, "useActiveMapMode", 17, true},
            {R.id.checkBox_useInactiveMapMode, "useInactiveMapMode", 18, false},
            {R.id.checkBox_useInfoOnlyMode, "useInfoOnlyMode", 19, false},
            {R.id.checkBox_useIconifiedMode, "useIconifiedMode", 20, true},
            {R.id.radioGroup_modeInfoOnlyTheme, "modeInfoOnlyTheme", 21, 2},
            {R.id.radioGroup_notificationPriority, "notificationPriority", 22, -1},
    };
    // Shown as off (normal map) and not kept while locked
    private static final List<String> LOCKED_KEYS = Arrays.asList("showSpeed", "showTraffic", "mapType");
    // Interval dialog ids 1 and 2 (codes 11 and 12), in ms
    private static final String[] INTERVAL_KEYS = {"intervalCompassException", "intervalCheckLocationInactiveMs"};
    /**
     * Both in ms, 10000 and 900000; showSettings divides the first by 1000 and the second by
     * 60000, so the buttons get 10 and 15.
     */
    private static final long[] INTERVAL_DEFAULTS = {10 * 1000, 15 * 60 * 1000};
    /**
     * Indexed by IabService.requestCode minus 1001 in startIabPurchase, so this order is the
     * request-code order: 1001 is donate_one_dollar and 1005 is buy_unlock.
     */
    private static final String[] SKUS = {"donate_one_dollar", "donate_two_dollars", "donate_five_dollars", "donate_ten_dollars", "buy_unlock"};

    /**
     * Public so code outside this class can set them; onResume only reads them and shows a warning
     * while its flag is false.
     */
    public boolean overlayPermissionWarned, locationPermissionWarned;

    /**
     * False until applyUnlockState says otherwise; showSettings and onControlChanged both consult
     * it for LOCKED_KEYS.
     */
    private boolean unlocked;
    // True while the screen sets its controls itself, so the listeners ignore it
    private boolean updating;
    /**
     * settings holds every value this screen shows; settingsOs is committed only by saveSetting
     * while no overlay Messenger is connected. MODE_MULTI_PROCESS lets getSharedPreferences reload
     * a file another process has changed.
     */
    private SharedPreferences settings, settingsOs;
    private CompoundButton serviceSwitch;
    private Button compassButton, inactiveButton;

    /**
     * Non-null only between onServiceConnected and the matching disconnect or unbind; send drops
     * messages to a null Messenger, and saveSetting uses the overlay's null to choose settings_os.
     */
    private Messenger overlayService, iabService;
    /**
     * What bindService returned; they guard unbindService, so a failed bind is never unbound.
     */
    private boolean overlayBound, iabBound;
    // IabService registers and unregisters its clients by this reply Messenger
    private final Messenger replyMessenger = new Messenger(new ActivityMessageHandler(this));

    private final ServiceConnection overlayConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs after bindOverlay, saveSetting commits changes to settings_os
            // instead of sending them.
            overlayService = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only on a lost connection; overlayBound stays true, so bindOverlay will not bind
            // again until unbindOverlay has run.
            overlayService = null;
        }
    };

    private final ServiceConnection iabConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            iabService = new Messenger(binder);
            // Code 45 carries replyMessenger (see send), the counterpart of the 46 that
            // unbindIabService sends; the start command then carries pendingAction, set by
            // bindIabService, as its action.
            send(iabService, 45, null);
            startService(new Intent(SettingsActivity.this, IabService.class).setAction(IabService.pendingAction));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iabService = null;
        }
    };

    // The widget toggled the service
    private final BroadcastReceiver toggledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws first so the switch shows the widget's choice; serviceEnabled defaults to
            // true here as in onStart.
            showSettings();
            if (settings.getBoolean("serviceEnabled", true))
                bindOverlay();
            else
                unbindOverlay();
        }
    };

    // A tap on the overlay's info box changed auto-spin; the overlay already has it
    private final BroadcastReceiver autoSpinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept only in settings: it is neither sent to the overlay nor written to settings_os.
            // commit is synchronous, so showSettings below reads the new value.
            settings.edit().putBoolean("autoSpinMap", intent.getBooleanExtra("autoSpin", true)).commit();
            showSettings();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        settings = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        settingsOs = getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS);

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                onControlChanged(button);
            }
        };
        RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onControlChanged(group);
            }
        };
        // Every id in CONTROLS must be a RadioGroup or a CompoundButton; anything else fails the
        // cast here.
        for (Object[] control : CONTROLS) {
            View view = findViewById((Integer) control[0]);
            if (view instanceof RadioGroup)
                ((RadioGroup) view).setOnCheckedChangeListener(radioListener);
            else
                ((CompoundButton) view).setOnCheckedChangeListener(checkListener);
        }

        serviceSwitch = (CompoundButton) findViewById(R.id.switch_service);
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                // showSettings sets this switch with updating true, so only a user's toggle
                // reaches the code below.
                if (updating)
                    return;
                Intent service = new Intent(SettingsActivity.this, OverlayService.class);
                // Sent while still bound when turning off; put into settings_os when turning on
                saveSetting(16, "serviceDisabledFromActivity", !on);
                // Read back by onStart, toggledReceiver and showSettings to decide binding and the
                // switch's state.
                settings.edit().putBoolean("serviceEnabled", on).commit();
                // Start before bind, so the service keeps running after unbindOverlay; when
                // turning off, unbinding precedes stopService because a bound BIND_AUTO_CREATE
                // connection keeps a service alive.
                if (on) {
                    startService(service);
                    bindOverlay();
                } else {
                    unbindOverlay();
                    stopService(service);
                    // The overlay leaves its notification when disabled from here
                    MiniMapUtils.showNotification(SettingsActivity.this, false, 0);
                }
            }
        });

        View.OnClickListener intervalListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than compassButton counts as the inactive button, so id is 1 or 2
                // and INTERVAL_KEYS[id - 1] picks its key.
                int id = v == compassButton ? 1 : 2;
                Bundle args = new Bundle();
                args.putInt("id", id);
                // The stored value in ms goes to the dialog as originalValue; onValueSet later
                // receives the new value with the same id.
                args.putLong("originalValue", settings.getLong(INTERVAL_KEYS[id - 1], INTERVAL_DEFAULTS[id - 1]));
                EditValueDialogFragment dialog = new EditValueDialogFragment();
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "editValue");
            }
        };
        compassButton = (Button) findViewById(R.id.button_intervalCompassException);
        inactiveButton = (Button) findViewById(R.id.button_intervalCheckLocationInactiveMs);
        compassButton.setOnClickListener(intervalListener);
        inactiveButton.setOnClickListener(intervalListener);

        // Runs with unlocked still false, so LOCKED_KEYS show off until applyUnlockState is
        // called.
        showSettings();
        bindIabService("checkIfUnlocked");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers and the overlay binding live from onStart to onStop; onStop undoes each of
        // these.
        LocalBroadcastManager.getInstance(this).registerReceiver(toggledReceiver, new IntentFilter("com.ralnora.minimap.SERVICE_TOGGLED"));
        registerReceiver(autoSpinReceiver, new IntentFilter("MiniMap.autoSpinChanged"));
        // Re-read here because settings may have changed while the screen was stopped.
        showSettings();
        if (settings.getBoolean("serviceEnabled", true))
            bindOverlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The overlay right is checked first; while it is missing and unwarned, the location
            // warning waits. Example: both missing and neither warned shows warning 1 only; once
            // overlayPermissionWarned is true, the next onResume shows warning 2.
            if (!Settings.canDrawOverlays(this) && !overlayPermissionWarned)
                showWarning(1);
            else if ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && !locationPermissionWarned)
                showWarning(2);
        }
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggledReceiver);
        unregisterReceiver(autoSpinReceiver);
        // The IAB binding is not released here; onDestroy or applyUnlockState releases it.
        unbindOverlay();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unbindIabService();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_unlock) {
            showUnlockDialog(false);
            return true;
        } else if (item.getItemId() == R.id.menu_donate) {
            new DonateDialogFragment().show(getSupportFragmentManager(), "donate");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValueSet(int id, long newValue, long originalValue2) {
        // id 1 maps to code 11 and intervalCompassException, any other id to code 12 and the
        // inactive key; redrawing updates the button text.
        saveSetting(id == 1 ? 11 : 12, INTERVAL_KEYS[id == 1 ? 0 : 1], newValue);
        showSettings();
    }

    public void bindIabService(String action) {
        // A new request replaces one still bound
        unbindIabService();
        // Static, so it must be set before bindService; iabConnection reads it when the connection
        // arrives and sends it as the start action.
        IabService.pendingAction = action;
        iabBound = bindService(new Intent(this, IabService.class), iabConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindIabService() {
        if (iabBound) {
            // 46 goes out while iabService is still set; if the connection has not arrived yet,
            // send skips it.
            send(iabService, 46, null);
            unbindService(iabConnection);
            iabBound = false;
            iabService = null;
        }
    }

    public void startIabPurchase() {
        // Request codes 1001 to 1005 name the skus in order
        int index = IabService.requestCode - 1001;
        // Only the unlock sku carries a payload. Example: requestCode 1003 gives index 2,
        // donate_five_dollars, with an empty payload; requestCode must lie in 1001..1005.
        String payload = SKUS[index].equals("buy_unlock") ? "buy_unlock" : "";
        IabService.purchaseHelper.launchPurchaseFlow(this, SKUS[index], IabService.requestCode, IabService.purchaseListener, payload);
    }

    public void applyUnlockState(boolean unlocked, boolean automatic) {
        this.unlocked = unlocked;
        showSettings();
        Bundle data = new Bundle();
        data.putBoolean("A_DESCUIAT", unlocked);
        // Reaches the overlay only if it is connected now; otherwise send skips it, and nothing is
        // written to settings_os here.
        send(overlayService, 23, data);
        // Each IAB request ends here, whatever its outcome.
        unbindIabService();
        // Only an automatic refusal reopens the unlock dialog, such as onControlChanged on a
        // locked key.
        if (!unlocked && automatic)
            showUnlockDialog(true);
    }

    private void onControlChanged(View view) {
        if (updating)
            return;
        for (Object[] control : CONTROLS) {
            // Matched by view id; the first row with that id handles the change and the loop ends.
            if ((Integer) control[0] != view.getId())
                continue;
            String key = (String) control[1];
            // A locked key is neither saved nor sent; applyUnlockState(false, true) redraws
            // through showSettings and opens the unlock dialog.
            if (!unlocked && LOCKED_KEYS.contains(key)) {
                // Not kept: showSettings puts the control back
                applyUnlockState(false, true);
            } else if (view instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) view;
                // The checked button's tag is a decimal string; showSettings finds the button by
                // String.valueOf of the stored int, so the two must match. Example: tag 1 stores
                // the int 1.
                Object tag = group.findViewById(group.getCheckedRadioButtonId()).getTag();
                saveSetting((Integer) control[2], key, Integer.valueOf((String) tag));
            } else {
                saveSetting((Integer) control[2], key, ((CompoundButton) view).isChecked());
            }
            return;
        }
    }

    // Puts the stored values on the controls; those behind the unlock show off/normal while locked
    private void showSettings() {
        // setChecked and check call the listeners synchronously; with updating true,
        // onControlChanged and the switch listener return without saving.
        updating = true;
        serviceSwitch.setChecked(settings.getBoolean("serviceEnabled", true));
        for (Object[] control : CONTROLS) {
            String key = (String) control[1];
            boolean locked = !unlocked && LOCKED_KEYS.contains(key);
            View view = findViewById((Integer) control[0]);
            if (view instanceof RadioGroup) {
                // Any locked RadioGroup shows MAP_TYPE_NORMAL; only mapType is both a RadioGroup
                // and locked.
                int value = locked ? GoogleMap.MAP_TYPE_NORMAL : settings.getInt(key, (Integer) control[3]);
                // With no button carrying that tag, the group keeps its current check.
                View button = view.findViewWithTag(String.valueOf(value));
                if (button != null)
                    ((RadioGroup) view).check(button.getId());
            } else {
                ((CompoundButton) view).setChecked(!locked && settings.getBoolean(key, (Boolean) control[3]));
            }
        }
        // Integer division: the compass interval shows whole seconds and the inactive one whole
        // minutes, so 90000 ms shows as 90 and 1.
        compassButton.setText(getString(R.string.settings_interval_compass, settings.getLong(INTERVAL_KEYS[0], INTERVAL_DEFAULTS[0]) / 1000));
        inactiveButton.setText(getString(R.string.settings_interval_inactive, settings.getLong(INTERVAL_KEYS[1], INTERVAL_DEFAULTS[1]) / 60000));
        updating = false;
    }

    // Stores a Boolean, Integer or Long setting and sends it to the overlay (or settings_os while unbound)
    private void saveSetting(int code, String key, Object value) {
        Bundle data = new Bundle();
        // Both editors get the value, but editorOs is committed only while the overlay is not
        // connected; otherwise its edits are never written.
        SharedPreferences.Editor editor = settings.edit();
        SharedPreferences.Editor editorOs = settingsOs.edit();
        if (value instanceof Boolean) {
            data.putBoolean(key, (Boolean) value);
            editor.putBoolean(key, (Boolean) value);
            editorOs.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            data.putInt(key, (Integer) value);
            editor.putInt(key, (Integer) value);
            editorOs.putInt(key, (Integer) value);
        } else {
            // Any value that is neither Boolean nor Integer must be a Long, as the intervals from
            // onValueSet are.
            data.putLong(key, (Long) value);
            editor.putLong(key, (Long) value);
            editorOs.putLong(key, (Long) value);
        }
        // settings is always written, so showSettings reads the new value whether or not it is
        // sent.
        editor.commit();
        // The Bundle entry uses the preference key, so the overlay reads it under the same name.
        if (overlayService == null)
            editorOs.commit();
        else
            send(overlayService, code, data);
    }

    private void send(Messenger to, int code, Bundle data) {
        // A null target means not bound or not yet connected; the message is then lost.
        if (to == null)
            return;
        Message msg = Message.obtain(null, code);
        msg.setData(data);
        // Every message, to either service, carries replyMessenger.
        msg.replyTo = replyMessenger;
        try {
            to.send(msg);
        } catch (RemoteException e) {
            // A RemoteException, for instance from a dead service process, is logged and not
            // rethrown; the value stays in settings only.
            MiniMapUtils.logError("MiniMap.SettingsActivity", "Error: " + e.getMessage());
        }
    }

    private void bindOverlay() {
        // Guarded so onStart and the toggle paths don't bind twice; a false return from
        // bindService leaves overlayBound false so the next call tries again.
        if (!overlayBound)
            overlayBound = bindService(new Intent(this, OverlayService.class), overlayConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindOverlay() {
        if (overlayBound) {
            unbindService(overlayConnection);
            overlayBound = false;
            // onServiceDisconnected is not called for an unbindService, so the Messenger is
            // cleared here.
            overlayService = null;
        }
    }

    private void showUnlockDialog(boolean automatic) {
        Bundle args = new Bundle();
        // True when opened by applyUnlockState after a refused locked control, false from the
        // menu.
        args.putBoolean("automatic", automatic);
        UnlockDialogFragment dialog = new UnlockDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "unlock");
    }

    private void showWarning(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        WarningDialogFragment dialog = new WarningDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "warning");
    }
}

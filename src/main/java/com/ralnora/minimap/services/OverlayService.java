/*
 * Runs a floating map overlay as a background service: it adds one window through WindowManager,
 * fills it with a MapView and text views for speed, direction, altitude and coordinates, and
 * switches that window between four display modes that differ in size, visible views and how
 * actively location is tracked. onCreate reads every setting, builds the listeners and calls
 * updateOverlayMode once; later mode changes go through cycleOverlayMode, which needs
 * previousOverlayMode set first. Location and bearing fixes arrive through the LocationFinder
 * listener, update the text views and drive camera moves through animateMapTo. Window position,
 * size, zoom, tilt and settings persist in the "settings_os" preferences, while the unlock state
 * lives in an encrypted preference file checked through a bound IabService.
 */
package com.ralnora.minimap.services;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.ralnora.minimap.R;
import com.ralnora.minimap.location.LocationFinder;
import com.ralnora.minimap.ui.SettingsActivity;
import com.ralnora.minimap.ui.WidgetProvider;
import com.ralnora.minimap.utils.EncryptedPreferences;
import com.ralnora.minimap.utils.MiniMapUtils;

/**
 * Every Handler here is created in onCreate with no explicit looper, so the location, compass and
 * animation tasks all run on the thread that created the service, the same one that touches the
 * views and windowParams.
 */
public class OverlayService extends Service {
    // Overlay modes
    private static final int MODE_NONE = 0;
    /**
     * Active map mode shows the full map with the move, resize and settings icons and tracks
     * location continuously with the compass where allowed; it is also the fallback when no mode
     * has been stored yet.
     */
    private static final int MODE_ACTIVE_USE = 1;
    /**
     * Inactive map mode keeps the map on screen under a shadow view that takes taps and drags,
     * hides speed, direction and altitude, and only checks location on a timer when
     * checkLocationWhileInactive is set.
     */
    private static final int MODE_INACTIVE_USE = 2;
    /**
     * Info-only mode hides the map and sizes the window to the visible text views, using infoWidth
     * and the height from computeInfoHeight.
     */
    private static final int MODE_INFO_ONLY = 3;
    /**
     * Iconified mode shrinks the window to a square of iconifiedSize pixels and hides both the map
     * and the info views.
     */
    private static final int MODE_ICONIFIED = 4;

    // Service control globals
    private Messenger replyMessenger;
    /**
     * Wraps the binder from the IAB service connection; it is set in onServiceConnected and
     * cleared on disconnect, and messages go through it only while serviceBound is true.
     */
    private Messenger serviceMessenger = null;
    /**
     * Guards every send and the unbind call, so unbindIabService can be called when no binding
     * exists without error.
     */
    private boolean serviceBound;
    /**
     * Used with keyguardManager to decide whether location and compass checks may start at once:
     * only when the screen is on and not on the lock screen.
     */
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    // Receivers, handlers, and tasks
    private BroadcastReceiver screenReceiver;
    /**
     * Runs locationCheckTask, which reposts itself every locationCheckInterval milliseconds while
     * inactive map mode wants timed checks; removeCallbacks on this handler ends that chain.
     */
    private Handler locationHandler;
    private Runnable locationCheckTask;
    /**
     * Delays re-enabling compass rotation after movement stops, when useCompassExceptTime is set;
     * compassScheduled records that a post is waiting.
     */
    private Handler compassHandler;
    private Runnable compassTask;
    /**
     * Used only for the 600 ms check and retries of the first camera placement inside
     * animateMapTo.
     */
    private Handler animationHandler;
    private Runnable animationTask;
    /**
     * The shared LocationFinder obtained with the application context; each mode adds or removes
     * finderListener and restarts it with its own flags.
     */
    private LocationFinder locationFinder;
    private LocationFinder.FinderListener finderListener;
    /**
     * The map's own location listener, handed over in LocationSource.activate and cleared in
     * deactivate; fixes are forwarded to it only while it is non-null.
     */
    private LocationSource.OnLocationChangedListener locationCallback;
    /**
     * The latest fix from finderListener, or null until the first one arrives; the altitude,
     * coordinate and animation paths all check it for null first.
     */
    private Location currentLocation;

    // IAB Service variables
    private ServiceConnection iabConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before registerWithService runs because that method sends only while
            // serviceBound is true.
            serviceMessenger = new Messenger(service);
            serviceBound = true;

            // Register with IAB Service after binding
            registerWithService();

            // Check user IAB state once bound
            startService(new Intent(getApplicationContext(), IabService.class).setAction("checkIfUnlocked"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields stops register and unregister attempts until the next
            // successful bind.
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    // Window and view variables
    private boolean landscape; // Orientation at the last check
    /**
     * All in pixels, derived in onCreate from the display density and rounded up; at density 3
     * minWindowSize is 360, defaultSize 450, moveHandleInset 78, iconifiedSize 144 and edgeMargin
     * 30.
     */
    private int screenWidth, screenHeight, statusBarHeight, minWindowSize, defaultSize, defaultX, defaultY, moveHandleInset, iconifiedSize, edgeMargin;
    /**
     * The sum computed in onCreate from the two MiniMapUtils checks plus 22; the app only counts
     * as unlocked when it equals 24.
     */
    private int signatureHash;
    /**
     * Counts failed checks of the first camera placement; after three, animateMapTo stops retrying
     * and accepts whatever the map shows.
     */
    private int animationRetries;
    /**
     * infoWidth is fixed at 120 dp in onCreate, while infoHeight is recomputed from the visible
     * text views each time info-only mode lays out.
     */
    private int infoWidth, infoHeight;
    private float density;
    /**
     * initialMapAnimated becomes true once the first camera placement is verified or given up on;
     * mapAnimating blocks new animations while one is being started or verified; windowAdded
     * tracks whether rootView is attached to the WindowManager.
     */
    private boolean initialMapAnimated, mapAnimating, windowAdded;
    /**
     * lastTouchTime holds off automatic camera moves for 3 seconds after a touch; both intervals
     * are in milliseconds.
     */
    private long lastTouchTime, locationCheckInterval, compassInterval;

    // Preferences
    private SharedPreferences settingsPrefs;
    /**
     * One editor is shared by the whole service and every change is written with commit, so
     * settings are on disk before the next step reads them back through settingsPrefs.
     */
    private SharedPreferences.Editor settingsEditor;
    /**
     * Encrypted store for the unlock record: the check time under "l" and the device UUID under
     * "u".
     */
    private EncryptedPreferences dataStore;
    private EncryptedPreferences.EncryptedEditor dataEditor;
    /**
     * previousOverlayMode starts at 0, equal to MODE_NONE, and is only changed by
     * cycleOverlayMode, so the first updateOverlayMode from onCreate takes each mode's first-show
     * branch. mapType holds a GoogleMap map type constant, speedUnits 0/1/other selects km/h, mph
     * or knots, and infoTheme 1 selects the dark info theme.
     */
    private int overlayMode, previousOverlayMode, mapType, speedUnits, altitudeUnits, infoTheme, notificationPriority;
    /**
     * hasCompass is true only when the user setting is on and, at startup, a rotation vector
     * sensor exists; the four use*Mode flags decide which modes normalizeOverlayMode may move to.
     */
    private boolean showSpeed, showDirection, showAltitude, showLatLng, showTraffic, autoSpinMap, autoZoom, iabUnlocked, useActiveMapMode, useInactiveMapMode, useInfoOnlyMode, useIconifiedMode, hasCompass, useCompassExceptTime, checkLocationWhileInactive;

    // Animation and location variables
    private float lastAnimatedSpeed, lastAnimatedBearing, speed;
    private long lastAnimationTime;
    private Location lastAnimatedLocation;
    /**
     * compassPending is set while the device moves so the compass waits for compassInterval after
     * stopping; compassScheduled stops a second post of compassTask while one is queued.
     */
    private boolean compassPending, compassScheduled;

    // Views
    private boolean activityBound;
    private View rootView, mapShadow, iconifiedLayout, mapLayout;
    private MapView mapView;
    private ImageView moveIcon, resizeIcon, settingsIcon;

    // Map and info view variables
    private GoogleMap googleMap;
    private TextView speedText, altitudeText, directionText, latLngText;
    private LinearLayout infoLayout;

    // Layout params of the overlay window
    private WindowManager.LayoutParams windowParams;

    // Registers a reply messenger with the IAB service
    private void registerWithService() {
        // Without a binding there is no messenger to send through, so registration is silently
        // skipped.
        if (serviceBound) {
            // Message code 45 carries a new reply messenger wrapping an ActivityMessageHandler for
            // this service, so the IAB service has somewhere to answer.
            Message registerMessage = Message.obtain(null, 45, 0, 0);
            replyMessenger = new Messenger(new ActivityMessageHandler(this));
            registerMessage.replyTo = replyMessenger;
            try {
                serviceMessenger.send(registerMessage);
            } catch (Exception e) {
                e.printStackTrace();
                MiniMapUtils.logError("MiniMap.OverlayService", "Error: " + e.getMessage());
            }
        }
    }

    private void unregisterFromService() {
        if (serviceBound) {
            // Message code 46 reuses the reply messenger created at registration, so it names the
            // same handler that was registered.
            Message unregisterMessage = Message.obtain(null, 46, 0, 0);
            unregisterMessage.replyTo = replyMessenger;
            try {
                serviceMessenger.send(unregisterMessage);
            } catch (Exception e) {
                e.printStackTrace();
                MiniMapUtils.logError("MiniMap.OverlayService", "Error: " + e.getMessage());
            }
        }
    }

    // Method to calculate a new zoom level based on two different speeds and an initial zoom
    private float computeZoomForSpeed(float oldZoom, float oldSpeed, float newSpeed) {
        // Each speed maps to a bracket from 0 to 5, and the zoom moves half a level per bracket
        // crossed, zooming out as speed rises and in as it falls.
        int speedBracketOld = 0, speedBracketNew = 0;

        // Thresholds are in km/h: 200 and up is bracket 5, 120 is 4, 60 is 3, 30 is 2, 10 is 1,
        // and anything below 10 stays 0.
        if (oldSpeed >= 200)
            speedBracketOld = 5;
        else if (oldSpeed >= 120)
            speedBracketOld = 4;
        else if (oldSpeed >= 60)
            speedBracketOld = 3;
        else if (oldSpeed >= 30)
            speedBracketOld = 2;
        else if (oldSpeed >= 10)
            speedBracketOld = 1;

        if (newSpeed >= 200)
            speedBracketNew = 5;
        else if (newSpeed >= 120)
            speedBracketNew = 4;
        else if (newSpeed >= 60)
            speedBracketNew = 3;
        else if (newSpeed >= 30)
            speedBracketNew = 2;
        else if (newSpeed >= 10)
            speedBracketNew = 1;

        // For example zoom 16 going from 50 km/h (bracket 2) to 130 km/h (bracket 4) gives 16 -
        // 0.5 * 2 = 15; dropping back to 50 gives 15 + 1 = 16 again.
        float newZoom = oldZoom - 0.5f * (speedBracketNew - speedBracketOld);

        // The result is clamped to the map's zoom range only once the map exists; before that the
        // unclamped value is returned.
        if (googleMap != null) {
            float maxZoom = googleMap.getMaxZoomLevel();
            float minZoom = googleMap.getMinZoomLevel();

            if (newZoom < minZoom)
                newZoom = minZoom;
            else if (newZoom > maxZoom)
                newZoom = maxZoom;
        }

        return newZoom;
    }

    /**
     * Decides whether and how to move the camera to a location with a bearing, tilt and zoom. With
     * limitByLastAnimation true the move is throttled by time, distance and bearing change; with
     * false only the touch hold-off and the in-flight flag apply. A null location never moves the
     * camera.
     */
    private void animateMapTo(final Location location, final float bearing, final float tilt, final float zoom, boolean limitByLastAnimation) {
        // A null location counts as within bounds; the projection is read on every call, so the
        // map must already exist when this runs.
        boolean locationWithinBounds = location == null || googleMap.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(location.getLatitude(), location.getLongitude()));

        if (!mapAnimating && location != null) {
            // 3 seconds must have passed since last touch
            // and either: no limit by the last animation is requested, or
            // the last animation is more than 0.8 seconds old and either:
            // the new location is not within the map's visible bounds,
            // the new bearing differs by at least 3 degrees from the last animated bearing,
            // there is no last animated location stored,
            // or the new location is at least 30 meters away from that stored location
            if (System.currentTimeMillis() - lastTouchTime >= 3000L &&
                    (!limitByLastAnimation ||
                            (System.currentTimeMillis() - lastAnimationTime > 800L &&
                                    (!locationWithinBounds || Math.abs(lastAnimatedBearing - bearing) >= 3 || lastAnimatedLocation == null || location.distanceTo(lastAnimatedLocation) >= 30)))) {
                // Set before the camera call so that a location callback arriving meanwhile cannot
                // start a second animation.
                mapAnimating = true;

                // Kept in a field so the first-placement check can post it again and onDestroy can
                // remove a pending run.
                animationTask = new Runnable() {
                    @Override
                    public void run() {
                        if (!initialMapAnimated)
                            MiniMapUtils.logDebug("MiniMap.OverlayService", "Animating map the first time");
                        else
                            MiniMapUtils.logDebug("MiniMap.OverlayService", "Animating map!");

                        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();

                        // Offset center so map appears shifted when auto-spinning on
                        if (overlayMode == MODE_ACTIVE_USE && autoSpinMap)
                            cameraBuilder.target(LocationFinder.destination(new LatLng(location.getLatitude(), location.getLongitude()), (computeMapHeightMeters() / (4 + googleMap.getCameraPosition().tilt / 25f)), bearing));
                        else
                            cameraBuilder.target(new LatLng(location.getLatitude(), location.getLongitude()));

                        // Bearing, tilt and zoom come from the caller unchanged; only the target
                        // differs between auto-spin and plain centring.
                        CameraPosition newPos = cameraBuilder.bearing(bearing).tilt(tilt).zoom(zoom).build();

                        // After the first placement, moves animate over 500 ms and the flag clears
                        // at once, so later throttling rests on lastAnimationTime alone.
                        if (initialMapAnimated) {
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos), 500, null);
                            mapAnimating = false;
                        } else {
                            // The first placement jumps with moveCamera and is then checked,
                            // because the first camera change may not stick.
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPos));

                            // Checks the camera 600 ms after the jump; mapAnimating stays true
                            // until this check accepts or gives up, which holds back every other
                            // animateMapTo call.
                            animationHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    double maxZoomDelta = 0.5;
                                    float maxTiltDelta = 1.0f;
                                    float currentZoom = googleMap.getCameraPosition().zoom;
                                    float currentTilt = googleMap.getCameraPosition().tilt;

                                    // Accepted when zoom lies in (zoom - 0.5, zoom + 0.5] and tilt
                                    // in (tilt - 1, tilt + 1]; for a target zoom of 15, a camera
                                    // at 14.6 passes and one at 14.5 fails.
                                    if (currentZoom > zoom - maxZoomDelta && currentZoom <= zoom + maxZoomDelta && currentTilt > tilt - maxTiltDelta && currentTilt <= tilt + maxTiltDelta) {
                                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Map animated successfully the first time.");
                                        initialMapAnimated = true;
                                        mapAnimating = false;
                                    } else if (animationRetries < 3) {
                                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Map failed to animate to saved params, trying again in about a second.");

                                        animationRetries++;

                                        animationHandler.post(animationTask);
                                    } else {
                                        MiniMapUtils.logWarning("MiniMap.OverlayService", "Map failed to load at parameters at all after 3 spaced tries?");
                                        initialMapAnimated = true;
                                        mapAnimating = false;
                                    }
                                }
                            }, 600L);
                        }

                        // Recorded as soon as the camera command is issued, whether or not the
                        // first placement is later verified; these values feed the next throttle
                        // decision and the auto-zoom bracket change.
                        lastAnimationTime = System.currentTimeMillis();
                        lastAnimatedSpeed = speed;
                        lastAnimatedBearing = bearing;
                        lastAnimatedLocation = new Location(location);
                    }
                };

                // The first run happens synchronously on the caller's thread; only retries go
                // through animationHandler.
                animationTask.run();
            }
        }
    }

    /**
     * Overlay permission exists only from Android 6.0 (API 23); below that it is treated as
     * granted.
     */
    private boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    /**
     * Rebuilds the whole home screen widget view: the icon opens the settings screen, the button
     * sends the toggle broadcast, and the button image shows stop while the service runs and play
     * otherwise.
     */
    private void updateWidget(boolean serviceRunning) {
        RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.widget);

        Intent appIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        Intent toggleServiceIntent = new Intent("com.ralnora.minimap.INTENT_TOGGLE_SERVICE");

        // Request code 0 with no flags; both pending intents are rebuilt on every call.
        PendingIntent appPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, 0);
        PendingIntent toggleServicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, toggleServiceIntent, 0);

        widgetView.setOnClickPendingIntent(R.id.imageView_widget_app_icon, appPendingIntent);
        widgetView.setOnClickPendingIntent(R.id.button_widget_toggle_service, toggleServicePendingIntent);

        if (serviceRunning)
            widgetView.setImageViewResource(R.id.button_widget_toggle_service, R.drawable.ic_stop);
        else
            widgetView.setImageViewResource(R.id.button_widget_toggle_service, R.drawable.ic_play);

        // A failure to reach the widget manager is logged and otherwise ignored, so service start
        // and stop never fail because of the widget.
        try {
            ComponentName componentName = new ComponentName(this, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            if (appWidgetManager != null)
                appWidgetManager.updateAppWidget(componentName, widgetView);
        } catch (Exception e) {
            MiniMapUtils.logError("MiniMap.OverlayService", "Could not update widget!");
        }
    }

    /**
     * Moves to the next enabled mode in response to a tap on the map, the shadow, the iconified
     * view, the info view, or a mode being turned off.
     */
    private void cycleOverlayMode() {
        // Force an onscreen location update when switching modes
        lastTouchTime = 0;

        // Don't bother switching if not using two or more modes
        int activeModes = 0;

        if (useActiveMapMode)
            activeModes++;
        if (useInactiveMapMode)
            activeModes++;
        if (useInfoOnlyMode)
            activeModes++;
        if (useIconifiedMode)
            activeModes++;

        // With fewer than two modes enabled, nothing changes and nothing is saved, so the only
        // enabled mode stays on screen.
        if (activeModes >= 2) {
            // Keep track of the previous overlay mode
            previousOverlayMode = overlayMode;

            // Advance to the next enabled mode
            normalizeOverlayMode();

            updateOverlayMode();
        }
    }

    /**
     * Advances in the fixed cycle active, inactive, info-only, iconified, back to active, skipping
     * disabled modes; if no other mode is enabled, the mode stays as it was. For example, active
     * with only iconified enabled goes to iconified, and it is always persisted.
     */
    private void normalizeOverlayMode() {
        // Skip any disabled modes and go to the next one that is enabled
        if (overlayMode == MODE_ACTIVE_USE) {
            if (useInactiveMapMode)
                overlayMode = MODE_INACTIVE_USE;
            else if (useInfoOnlyMode)
                overlayMode = MODE_INFO_ONLY;
            else if (useIconifiedMode)
                overlayMode = MODE_ICONIFIED;
        } else if (overlayMode == MODE_INACTIVE_USE) {
            if (useInfoOnlyMode)
                overlayMode = MODE_INFO_ONLY;
            else if (useIconifiedMode)
                overlayMode = MODE_ICONIFIED;
            else if (useActiveMapMode)
                overlayMode = MODE_ACTIVE_USE;
        } else if (overlayMode == MODE_INFO_ONLY) {
            if (useIconifiedMode)
                overlayMode = MODE_ICONIFIED;
            else if (useActiveMapMode)
                overlayMode = MODE_ACTIVE_USE;
            else if (useInactiveMapMode)
                overlayMode = MODE_INACTIVE_USE;
        } else if (overlayMode == MODE_ICONIFIED) {
            if (useActiveMapMode)
                overlayMode = MODE_ACTIVE_USE;
            else if (useInactiveMapMode)
                overlayMode = MODE_INACTIVE_USE;
            else if (useInfoOnlyMode) {
                overlayMode = MODE_INFO_ONLY;
            }
        }

        // Store the above changes
        settingsEditor.putInt("overlayMode", overlayMode).commit();
    }

    /**
     * Attaches rootView the first time and only relayouts it afterwards; without overlay
     * permission it does nothing, so windowAdded stays false.
     */
    private void showWindow() {
        if (hasOverlayPermission()) {
            // windowAdded is what tells an add from an update, so hideWindow must clear it for the
            // next call to add the view again.
            if (windowAdded) {
                MiniMapUtils.logDebug("MiniMap.OverlayService", "Updating window layout");
                windowManager.updateViewLayout(rootView, windowParams);
            } else {
                MiniMapUtils.logDebug("MiniMap.OverlayService", "Adding window");
                windowManager.addView(rootView, windowParams);
                windowAdded = true;
            }
        }
    }

    /**
     * Detaches rootView and clears windowAdded; mode changes that call this rely on the showWindow
     * at the end of updateOverlayMode to attach it again.
     */
    private void hideWindow() {
        if (hasOverlayPermission()) {
            MiniMapUtils.logDebug("MiniMap.OverlayService", "Removing window");
            windowManager.removeView(rootView);

            windowAdded = false;
        }
    }

    /**
     * Pulls the window back inside the limits for the current mode and saves the position only
     * when something changed; it reads windowParams width and height, so size must be set before
     * it runs.
     */
    private void clampWindowPosition() {
        boolean positionCorrected = false;

        // Make sure views are not placed off screen
        if (overlayMode == MODE_ICONIFIED || overlayMode == MODE_INFO_ONLY) {
            // Views outside of the map modes must stay fully within the screen
            if (windowParams.x < 0) {
                // Iconified and info-only windows must lie fully on screen and below the status
                // bar; a 144 px icon on a 1080 px wide screen can sit at x from 0 to 936.
                windowParams.x = 0;
                positionCorrected = true;
            } else if (windowParams.x > screenWidth - windowParams.width) {
                windowParams.x = screenWidth - windowParams.width;
                positionCorrected = true;
            }

            if (windowParams.y < statusBarHeight) {
                windowParams.y = statusBarHeight;
                positionCorrected = true;
            } else if (windowParams.y > screenHeight - windowParams.height) {
                windowParams.y = screenHeight - windowParams.height;
                positionCorrected = true;
            }
        } else if (overlayMode == MODE_ACTIVE_USE) {
            // Map views must be placed within certain bounds at all times for necessary views to be usable
            if (windowParams.x < moveHandleInset - windowParams.width) {
                // In active mode the window may hang off the left edge as long as moveHandleInset
                // pixels remain; with a 450 px width and a 78 px inset, x can go down to -372.
                windowParams.x = moveHandleInset - windowParams.width;
                positionCorrected = true;
            } else if (windowParams.x > screenWidth - windowParams.width) {
                windowParams.x = screenWidth - windowParams.width;
                positionCorrected = true;
            }

            if (windowParams.y < statusBarHeight) {
                windowParams.y = statusBarHeight;
                positionCorrected = true;
            } else if (windowParams.y > screenHeight - moveHandleInset) {
                // At the bottom, at least moveHandleInset pixels of the window stay above the
                // screen's lower edge.
                windowParams.y = screenHeight - moveHandleInset;
                positionCorrected = true;
            }
        } else if (overlayMode == MODE_INACTIVE_USE) {
            // The inactive map may be partly off screen as long as an edge margin stays visible
            if (windowParams.x > screenWidth - edgeMargin) {
                // The inactive map may slide off any side but keeps edgeMargin pixels visible; at
                // density 3, x stays between 30 - width and screenWidth - 30.
                windowParams.x = screenWidth - edgeMargin;
                positionCorrected = true;
            } else if (windowParams.x < edgeMargin - windowParams.width) {
                windowParams.x = edgeMargin - windowParams.width;
                positionCorrected = true;
            }

            if (windowParams.y > screenHeight - edgeMargin) {
                windowParams.y = screenHeight - edgeMargin;
                positionCorrected = true;
            } else if (windowParams.y < edgeMargin - windowParams.height) {
                // The top limit here ignores the status bar, so only edgeMargin pixels of the
                // window need to remain below the top edge.
                windowParams.y = edgeMargin - windowParams.height;
                positionCorrected = true;
            }
        }

        if (positionCorrected) {
            MiniMapUtils.logDebug("MiniMap.OverlayService", "Corrected position!");
            // Saving only on correction spares a preference write each time a drag stays within
            // limits.
            saveWindowPosition();
        }
    }

    /**
     * speed is held in km/h and converted only for display; 36 km/h shows as 36 km/h, as round(36
     * * 0.621371) = 22 mph, or as round(36 * 0.539957) = 19 knots.
     */
    private void updateSpeedText() {
        // 0: km/h, 1: mph, otherwise knots
        if (speedUnits == 0)
            speedText.setText(Math.round(speed) + getString(R.string.text_speed_kph));
        else if (speedUnits == 1)
            speedText.setText(Math.round(speed * 0.621371) + getString(R.string.text_speed_mph));
        else
            speedText.setText(Math.round(speed * 0.539957) + getString(R.string.text_speed_kts));
    }

    /**
     * Altitude comes straight from currentLocation in metres, so callers must check it for null
     * first; 100 m shows as 328 feet.
     */
    private void updateAltitudeText() {
        // 0: meters, otherwise feet
        if (altitudeUnits == 0)
            altitudeText.setText(Math.round(currentLocation.getAltitude()) + getString(R.string.text_unit_m));
        else
            altitudeText.setText(Math.round(currentLocation.getAltitude() * 3.28084) + getString(R.string.text_unit_f));
    }

    /**
     * Hybrid imagery gets the dark-styled icons and primary text, every other map type the light
     * ones; the info layout background takes the secondary colour of the opposite theme.
     */
    private void applyMapTheme() {
        int moveIconResId, resizeIconResId, settingsIconResId;
        int primaryTextColor, secondaryTextColor;

        if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
            moveIconResId = R.drawable.ic_move_dark;
            resizeIconResId = R.drawable.ic_resize_dark;
            settingsIconResId = R.drawable.ic_settings_dark;
            primaryTextColor = getResources().getColor(R.color.abc_primary_text_material_dark);
            secondaryTextColor = getResources().getColor(R.color.abc_secondary_text_material_light);
        } else {
            moveIconResId = R.drawable.ic_move_light;
            resizeIconResId = R.drawable.ic_resize_light;
            settingsIconResId = R.drawable.ic_settings_light;
            primaryTextColor = getResources().getColor(R.color.abc_primary_text_material_light);
            secondaryTextColor = getResources().getColor(R.color.abc_secondary_text_material_dark);
        }

        moveIcon.setImageResource(moveIconResId);
        resizeIcon.setImageResource(resizeIconResId);
        settingsIcon.setImageResource(settingsIconResId);
        speedText.setTextColor(primaryTextColor);
        // Direction colour also depends on auto-spin and movement, so it is left to
        // updateDirectionColor rather than set here.
        updateDirectionColor();
        altitudeText.setTextColor(primaryTextColor);
        latLngText.setTextColor(primaryTextColor);
        infoLayout.setBackgroundColor(secondaryTextColor);
    }

    /**
     * Same colour pairing as applyMapTheme, chosen by infoTheme instead of map type, and without
     * the map icons, which are hidden in info-only mode.
     */
    private void applyInfoOnlyTheme() {
        int primaryTextColor, secondaryTextColor;

        // 1: dark theme
        if (infoTheme == 1) {
            primaryTextColor = getResources().getColor(R.color.abc_primary_text_material_dark);
            secondaryTextColor = getResources().getColor(R.color.abc_secondary_text_material_light);
        } else {
            primaryTextColor = getResources().getColor(R.color.abc_primary_text_material_light);
            secondaryTextColor = getResources().getColor(R.color.abc_secondary_text_material_dark);
        }

        infoLayout.setBackgroundColor(secondaryTextColor);
        speedText.setTextColor(primaryTextColor);
        updateDirectionColor();
        altitudeText.setTextColor(primaryTextColor);
        latLngText.setTextColor(primaryTextColor);
    }

    /**
     * Direction text is dimmed in active map mode when it is not driving the map, and uses the
     * full primary colour in every other case.
     */
    private void updateDirectionColor() {
        int primaryTextColor, secondaryTextColor, directionColor;
        // Direction counts as active when auto-spin is on and either the device is moving or a
        // compass can supply the bearing.
        boolean directionActive = autoSpinMap && (speed > 0 || hasCompass);

        // Dark colours for hybrid maps in active mode or the dark info theme; every other case
        // uses the light colours.
        if ((overlayMode == MODE_ACTIVE_USE && mapType == GoogleMap.MAP_TYPE_HYBRID) || (overlayMode == MODE_INFO_ONLY && infoTheme == 1)) {
            primaryTextColor = getResources().getColor(R.color.abc_primary_text_material_dark);
            secondaryTextColor = getResources().getColor(R.color.abc_secondary_text_material_dark);
        } else if ((overlayMode == MODE_ACTIVE_USE && mapType == GoogleMap.MAP_TYPE_NORMAL) || (overlayMode == MODE_ACTIVE_USE && mapType == GoogleMap.MAP_TYPE_TERRAIN) || (overlayMode == MODE_INFO_ONLY && infoTheme == 2)) {
            primaryTextColor = getResources().getColor(R.color.abc_primary_text_material_light);
            secondaryTextColor = getResources().getColor(R.color.abc_secondary_text_material_light);
        } else {
            primaryTextColor = getResources().getColor(R.color.abc_primary_text_material_light);
            secondaryTextColor = getResources().getColor(R.color.abc_secondary_text_material_light);
        }

        // In active mode on a normal map with auto-spin off, the text takes the light secondary
        // colour; with auto-spin on and speed 20 km/h it takes the light primary colour.
        if (directionActive)
            directionColor = primaryTextColor;
        else
            directionColor = (overlayMode == MODE_ACTIVE_USE) ? secondaryTextColor : primaryTextColor;

        directionText.setTextColor(directionColor);
    }

    /**
     * Measures the ground distance from the bottom centre of the visible map to the top centre,
     * which animateMapTo divides down to offset the camera target during auto-spin.
     */
    private int computeMapHeightMeters() {
        // Distance in meters from the bottom center to the top center of the visible map, for auto-spin
        Projection mapProjection = googleMap.getProjection();
        VisibleRegion mapBounds = mapProjection.getVisibleRegion();

        // The near corners of the visible region are its bottom corners, so converting them back
        // to screen points gives the bottom edge of the map.
        Point bl = mapProjection.toScreenLocation(mapBounds.nearLeft);
        Point br = mapProjection.toScreenLocation(mapBounds.nearRight);

        // The bottom point sits at the middle of the bottom edge and the top point at the same x
        // on screen row 0; with corners at x 0 and 450, both use x 225.
        Point b = new Point((bl.x + br.x) / 2, br.y);
        Point t = new Point((br.x + bl.x) / 2, 0);

        LatLng bottom = mapProjection.fromScreenLocation(b);
        LatLng top = mapProjection.fromScreenLocation(t);

        Location bottomLoc = new Location("");
        Location topLoc = new Location("");

        bottomLoc.setLatitude(bottom.latitude);
        bottomLoc.setLongitude(bottom.longitude);
        topLoc.setLatitude(top.latitude);
        topLoc.setLongitude(top.longitude);

        // The float distance is truncated, so a span of 812.9 m returns 812.
        return (int) bottomLoc.distanceTo(topLoc);
    }

    /**
     * Places the camera for the first time using the latest fix, or the last saved location if
     * there is none yet; with neither it does nothing and initialMapAnimated stays false for a
     * later try.
     */
    private void animateToFirstLocation() {
        if (currentLocation != null) {
            MiniMapUtils.logDebug("MiniMap.OverlayService", "currentLocation not null for animateMapToFirstLocation()");

            // The map's location layer receives the fix before the camera moves.
            if (locationCallback != null)
                locationCallback.onLocationChanged(currentLocation);
            // limitByLastAnimation is false, so only the touch hold-off and the in-flight flag can
            // block this first move; tilt comes from the saved "tiltAngle" (default 60) in active
            // mode and is flat otherwise.
            animateMapTo(currentLocation, (overlayMode == MODE_ACTIVE_USE && autoSpinMap) ? currentLocation.getBearing() : 0, (overlayMode == MODE_ACTIVE_USE) ? settingsPrefs.getFloat("tiltAngle", 60) : 0, getSavedZoom(), false);
        } else if (settingsPrefs.contains("lastLatitude")) {
            // Only the coordinates are saved, so the rebuilt location has a bearing of 0 and the
            // map faces north.
            MiniMapUtils.logDebug("MiniMap.OverlayService", "currentLocation null for animateMapToFirstLocation(), using last saved location");

            Location lastLocation = new Location("");

            lastLocation.setLatitude(settingsPrefs.getFloat("lastLatitude", 0));
            lastLocation.setLongitude(settingsPrefs.getFloat("lastLongitude", 0));

            animateMapTo(lastLocation, (overlayMode == MODE_ACTIVE_USE && autoSpinMap) ? lastLocation.getBearing() : 0, (overlayMode == MODE_ACTIVE_USE) ? settingsPrefs.getFloat("tiltAngle", 60) : 0, getSavedZoom(), false);
        }
    }

    // Checks device orientation
    private boolean isLandscape() {
        // Quarter-turn rotations count as landscape, whatever the display's pixel dimensions are.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * Applies overlayMode as a transition from previousOverlayMode: each branch sets view
     * visibility, starts or stops location tracking, resumes or pauses the map and shifts the
     * window so its centre stays put. Clamping and showWindow run last for every branch, so a
     * branch only has to set windowParams.
     */
    private void updateOverlayMode() {
        // Adjust layout based on overlay mode
        MiniMapUtils.logDebug("MiniMap.OverlayService", "updateOverlayMode");

        // True when no mode was shown before
        boolean disabledModeShown = (previousOverlayMode == MODE_NONE);

        if (overlayMode == MODE_ACTIVE_USE) {
            // Show and enable everything
            iconifiedLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            mapShadow.setVisibility(View.GONE);
            moveIcon.setVisibility(View.VISIBLE);
            resizeIcon.setVisibility(View.VISIBLE);
            settingsIcon.setVisibility(View.VISIBLE);
            // Must run before applyMapTheme so the info layout wraps its content again after
            // info-only mode stretched it.
            updateInfoLayoutParams();
            applyMapTheme();

            // First show, straight from onCreate, where the map has not been resumed or location
            // started.
            if (disabledModeShown) {
                mapView.onResume();

                locationFinder.addListener(finderListener);
                // All three start flags are false while the screen is off or locked, and the last
                // one also needs hasCompass; the screen receiver starts full tracking later when
                // the user unlocks.
                boolean locationCheckAllowed = powerManager.isScreenOn() && !keyguardManager.inKeyguardRestrictedInputMode();
                locationFinder.start(this, locationCheckAllowed, locationCheckAllowed, locationCheckAllowed && hasCompass);
            } else if (previousOverlayMode == MODE_ICONIFIED) {
                // While the settings screen is bound, the new position is worked out from the
                // saved one and saved first, so that adjustWindowForSettings can park the window
                // now and restore the right place after unbinding.
                if (activityBound) {
                    // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                    windowParams.x = settingsPrefs.getInt("posX", defaultX) - ((settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2);
                    windowParams.y = settingsPrefs.getInt("posY", defaultY) - ((settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2);

                    saveWindowPosition();
                    adjustWindowForSettings();
                } else {
                    // Update the position and size
                    windowParams.x -= (settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2;
                    // Keeps the centre in place while growing: with a saved width of 450 and a 144
                    // px icon, x moves left by 225 - 72 = 153, and the saved size is restored.
                    windowParams.y -= (settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2;
                    windowParams.width = settingsPrefs.getInt("sizeX", defaultSize);
                    windowParams.height = settingsPrefs.getInt("sizeY", defaultSize);
                    saveWindowPosition();
                }

                // The map was paused when iconified mode was entered, so it has to be resumed
                // along with location tracking.
                mapView.onResume();

                locationFinder.addListener(finderListener);
                // Unlike the first-show branch, tracking starts fully without checking the screen
                // state, since a tap on the overlay just brought it here.
                locationFinder.start(this, true, true, hasCompass);
            } else if (previousOverlayMode == MODE_INFO_ONLY) {
                mapView.onResume();

                if (activityBound) {
                    // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                    windowParams.x = settingsPrefs.getInt("posX", defaultX) - ((settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2);
                    windowParams.y = settingsPrefs.getInt("posY", defaultY) - ((settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2);

                    saveWindowPosition();
                    adjustWindowForSettings();
                } else {
                    // Update the position and size
                    windowParams.x -= (settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2;
                    windowParams.y -= (settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2;
                    windowParams.width = settingsPrefs.getInt("sizeX", defaultSize);
                    windowParams.height = settingsPrefs.getInt("sizeY", defaultSize);
                    saveWindowPosition();
                }
            } else if (previousOverlayMode == MODE_INACTIVE_USE) {
                // Active mode tracks continuously, so the timed checks from inactive mode are
                // stopped before live tracking starts.
                locationHandler.removeCallbacks(locationCheckTask);

                locationFinder.addListener(finderListener);
                locationFinder.start(this, true, true, hasCompass);
            }

            if (googleMap != null) {
                googleMap.getUiSettings().a(true);
                googleMap.setTrafficEnabled(showTraffic);

                // A first placement that never happened, for example because the map was not ready
                // yet, is tried again here.
                if (!initialMapAnimated && !mapAnimating)
                    animateToFirstLocation();

                // Re-centres facing north with the saved tilt at the current zoom; if there is no
                // fix yet, animateMapTo returns without moving.
                animateMapTo(currentLocation, 0, settingsPrefs.getFloat("tiltAngle", 60), googleMap.getCameraPosition().zoom, false);
            }
        } else if (overlayMode == MODE_INACTIVE_USE) {
            // Show and enable certain views
            iconifiedLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            mapShadow.setVisibility(View.VISIBLE);
            moveIcon.setVisibility(View.GONE);
            resizeIcon.setVisibility(View.VISIBLE);
            settingsIcon.setVisibility(View.VISIBLE);
            // These views stay hidden until active or info-only mode sets them visible again from
            // a fix or a setting change.
            speedText.setVisibility(View.GONE);
            directionText.setVisibility(View.GONE);
            altitudeText.setVisibility(View.GONE);
            applyMapTheme();

            if (disabledModeShown) {
                mapView.onResume();

                locationFinder.addListener(finderListener);
                // Inactive mode starts the finder with all three flags false.
                locationFinder.start(this, false, false, false);
            } else if (previousOverlayMode == MODE_ACTIVE_USE) {
                // Leaving active mode saves zoom and tilt so they persist; re-entering active mode
                // restores the tilt from "tiltAngle".
                saveZoomLevel();
                settingsEditor.putFloat("tiltAngle", googleMap.getCameraPosition().tilt);
                settingsEditor.commit();

                compassHandler.removeCallbacks(compassTask);

                // Live updates stop here; from now on location arrives only through the timed
                // checks scheduled below.
                locationFinder.removeListener(getApplicationContext(), finderListener);
            } else if (previousOverlayMode == MODE_ICONIFIED) {
                mapView.onResume();

                if (activityBound) {
                    // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                    windowParams.x = settingsPrefs.getInt("posX", defaultX) - ((settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2);
                    windowParams.y = settingsPrefs.getInt("posY", defaultY) - ((settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2);

                    saveWindowPosition();
                    adjustWindowForSettings();
                } else {
                    // Update the position and size
                    windowParams.x -= (settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2;
                    windowParams.y -= (settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2;
                    windowParams.width = settingsPrefs.getInt("sizeX", defaultSize);
                    windowParams.height = settingsPrefs.getInt("sizeY", defaultSize);
                    saveWindowPosition();
                }

                // Tracking is started only when there is no fix at all, so the map has something
                // to show.
                if (currentLocation == null) {
                    locationFinder.addListener(finderListener);
                    locationFinder.start(this, false, false, false);
                }
            } else if (previousOverlayMode == MODE_INFO_ONLY) {
                mapView.onResume();

                if (activityBound) {
                    // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                    windowParams.x = settingsPrefs.getInt("posX", defaultX) - ((settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2);
                    windowParams.y = settingsPrefs.getInt("posY", defaultY) - ((settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2);

                    saveWindowPosition();
                    adjustWindowForSettings();
                } else {
                    // Update the position and size
                    windowParams.x -= (settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2;
                    windowParams.y -= (settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2;
                    windowParams.width = settingsPrefs.getInt("sizeX", defaultSize);
                    windowParams.height = settingsPrefs.getInt("sizeY", defaultSize);
                    saveWindowPosition();
                }

                compassHandler.removeCallbacks(compassTask);

                locationFinder.removeListener(getApplicationContext(), finderListener);
            }

            // Timed checks start from this moment, one interval after entering inactive mode.
            if (checkLocationWhileInactive) {
                MiniMapUtils.logDebug("MiniMap.OverlayService", "Scheduling location check");
                locationHandler.postDelayed(locationCheckTask, locationCheckInterval);
            }

            if (googleMap != null) {
                googleMap.getUiSettings().a(false);
                googleMap.setTrafficEnabled(false);

                if (!initialMapAnimated && !mapAnimating)
                    animateToFirstLocation();

                // Inactive mode shows the map flat and facing north at the current zoom.
                animateMapTo(currentLocation, 0, 0, googleMap.getCameraPosition().zoom, false);
            }
        } else if (overlayMode == MODE_INFO_ONLY) {
            // Hide map
            iconifiedLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);

            // Size the window to fit the info views
            infoHeight = computeInfoHeight();
            // Info-only size is its own and is not saved, so sizeX and sizeY keep the map size for
            // the next map mode.
            windowParams.width = infoWidth;
            windowParams.height = infoHeight;
            updateInfoLayoutParams();
            applyInfoOnlyTheme();

            if (disabledModeShown) {
                locationFinder.addListener(finderListener);
                boolean locationCheckAllowed = powerManager.isScreenOn() && !keyguardManager.inKeyguardRestrictedInputMode();
                locationFinder.start(this, locationCheckAllowed, locationCheckAllowed, locationCheckAllowed && hasCompass);
            } else if (previousOverlayMode == MODE_INACTIVE_USE) {
                // The map is hidden in this mode, so it is paused; it is resumed when a map mode
                // returns.
                mapView.onPause();

                // The window is detached here and attached again by the showWindow call at the end
                // of this method.
                hideWindow();

                if (activityBound) {
                    // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                    windowParams.x = settingsPrefs.getInt("posX", defaultX) + (((settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2));
                    // Shrinking around the centre moves the corner right and down; from a 450 px
                    // map to a 360 px info view, x grows by 225 - 180 = 45.
                    windowParams.y = settingsPrefs.getInt("posY", defaultY) + (((settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2));

                    saveWindowPosition();
                    adjustWindowForSettings();
                } else {
                    // Update the position
                    windowParams.x += (settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2;
                    windowParams.y += (settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2;
                    saveWindowPosition();
                }

                // Info-only mode tracks live, so the inactive-mode timer is stopped before
                // tracking starts.
                locationHandler.removeCallbacks(locationCheckTask);

                locationFinder.addListener(finderListener);
                locationFinder.start(this, true, true, hasCompass);
            } else if (previousOverlayMode == MODE_ACTIVE_USE) {
                saveZoomLevel();
                settingsEditor.putFloat("tiltAngle", googleMap.getCameraPosition().tilt);
                settingsEditor.commit();

                mapView.onPause();

                hideWindow();

                if (activityBound) {
                    // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                    windowParams.x = settingsPrefs.getInt("posX", defaultX) + (((settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2));
                    windowParams.y = settingsPrefs.getInt("posY", defaultY) + (((settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2));

                    saveWindowPosition();
                    adjustWindowForSettings();
                } else {
                    // Update the position
                    windowParams.x += (settingsPrefs.getInt("sizeX", defaultSize) / 2) - infoWidth / 2;
                    windowParams.y += (settingsPrefs.getInt("sizeY", defaultSize) / 2) - infoHeight / 2;
                    saveWindowPosition();
                }
            } else if (previousOverlayMode == MODE_ICONIFIED) {
                // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                if (activityBound) {
                    // infoHeight was just recomputed above, so the vertical shift uses the new
                    // info size; with a 144 px icon and a 360 px info width, x moves left by 180 -
                    // 72 = 108.
                    windowParams.x = settingsPrefs.getInt("posX", defaultX) - (infoWidth / 2 - iconifiedSize / 2);
                    windowParams.y = settingsPrefs.getInt("posY", defaultY) - (infoHeight / 2 - iconifiedSize / 2);
                    saveWindowPosition();

                    adjustWindowForSettings();
                } else {
                    // Update the position
                    windowParams.x -= infoWidth / 2 - iconifiedSize / 2;
                    windowParams.y -= infoHeight / 2 - iconifiedSize / 2;
                    saveWindowPosition();
                }

                locationFinder.addListener(finderListener);
                locationFinder.start(this, true, true, hasCompass);
            }
        } else if (overlayMode == MODE_ICONIFIED) {
            // Show views, hide map
            iconifiedLayout.setVisibility(View.VISIBLE);
            mapLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            // The square size ignores the saved map size, which stays in sizeX and sizeY for later
            // map modes.
            windowParams.width = windowParams.height = iconifiedSize;

            // When the service starts in iconified mode, no branch runs, so location tracking is
            // not started at all.
            if (!disabledModeShown) {
                if (previousOverlayMode == MODE_INFO_ONLY) {
                    // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                    if (activityBound) {
                        // From info-only back to the icon, x moves right by infoWidth / 2 -
                        // iconifiedSize / 2, 108 px at density 3.
                        windowParams.x = settingsPrefs.getInt("posX", defaultX) + ((infoWidth / 2) - iconifiedSize / 2);
                        windowParams.y = settingsPrefs.getInt("posY", defaultY) + ((infoHeight / 2) - iconifiedSize / 2);

                        saveWindowPosition();
                        adjustWindowForSettings();
                    } else {
                        windowParams.x += infoWidth / 2 - iconifiedSize / 2;
                        windowParams.y += infoHeight / 2 - iconifiedSize / 2;
                        saveWindowPosition();
                    }

                    // Iconified mode shows no location data, so live tracking stops.
                    locationFinder.removeListener(getApplicationContext(), finderListener);
                } else if (previousOverlayMode == MODE_INACTIVE_USE) {
                    mapView.onPause();
                    hideWindow();

                    if (activityBound) {
                        // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                        windowParams.x = settingsPrefs.getInt("posX", defaultX) + (((settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2));
                        windowParams.y = settingsPrefs.getInt("posY", defaultY) + (((settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2));

                        saveWindowPosition();
                        adjustWindowForSettings();
                    } else {
                        // Update the position
                        windowParams.x += (settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2;
                        windowParams.y += (settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2;
                        saveWindowPosition();
                    }

                    // The timer is only removed when the flag is set, since only then was it
                    // scheduled.
                    if (checkLocationWhileInactive)
                        locationHandler.removeCallbacks(locationCheckTask);
                } else if (previousOverlayMode == MODE_ACTIVE_USE) {
                    // As when leaving active mode for the other modes, zoom and tilt are saved
                    // before the map is paused.
                    saveZoomLevel();
                    settingsEditor.putFloat("tiltAngle", googleMap.getCameraPosition().tilt);
                    settingsEditor.commit();

                    mapView.onPause();

                    hideWindow();

                    if (activityBound) {
                        // Set the window x and y position so that the view appears to stay where it is from the user's perspective
                        windowParams.x = settingsPrefs.getInt("posX", defaultX) + (((settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2));
                        windowParams.y = settingsPrefs.getInt("posY", defaultY) + (((settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2));

                        saveWindowPosition();
                        adjustWindowForSettings();
                    } else {
                        // Update the position
                        windowParams.x += (settingsPrefs.getInt("sizeX", defaultSize) / 2) - iconifiedSize / 2;
                        windowParams.y += (settingsPrefs.getInt("sizeY", defaultSize) / 2) - iconifiedSize / 2;
                        saveWindowPosition();
                    }

                    locationFinder.removeListener(getApplicationContext(), finderListener);
                }
            }
        }

        // Runs after every branch so a shifted window never ends up outside the limits of its new
        // mode; it saves the position only if it had to move it.
        clampWindowPosition();

        showWindow();
    }

    /**
     * In info-only mode the info layout fills the window so the text sits in the middle; in map
     * modes it wraps its content over the map.
     */
    private void updateInfoLayoutParams() {
        RelativeLayout.LayoutParams infoLayoutParams = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();

        if (overlayMode == MODE_INFO_ONLY) {
            // Fill the window so the info appears centered
            infoLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            infoLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            infoLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            infoLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        infoLayout.setLayoutParams(infoLayoutParams);
    }

    /**
     * Unlock-only features are forced off when locked: no speed, no traffic and the normal map
     * type, whatever the stored preferences say.
     */
    private void loadSettings() {
        // These preferences only apply when IAB is unlocked
        if (iabUnlocked) {
            showSpeed = settingsPrefs.getBoolean("showSpeed", true);
            showTraffic = settingsPrefs.getBoolean("showTraffic", false);
            mapType = settingsPrefs.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
        } else {
            showSpeed = false;
            showTraffic = false;
            mapType = GoogleMap.MAP_TYPE_NORMAL;
        }

        // Before the map is ready only the fields change; onMapReady applies map type and traffic
        // from them later.
        if (googleMap != null) {
            // Set map type and display local traffic if needed
            googleMap.setTrafficEnabled(showTraffic);

            googleMap.setMapType(mapType);

            // Map colours follow the map type only in the two map modes; info-only mode keeps its
            // own theme.
            if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE)
                applyMapTheme();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean oldLandscape = landscape;
        landscape = isLandscape();

        // Only a switch between portrait and landscape rescales the window; a 180-degree turn
        // leaves landscape unchanged and skips all of this.
        if (oldLandscape != landscape) {
            MiniMapUtils.logDebug("MiniMap.OverlayService", "Screen rotated");

            // Handle orientation change
            Resources resources = getResources();

            // The display metrics already reflect the new orientation, so width and height are
            // swapped compared with before the rotation.
            screenWidth = resources.getDisplayMetrics().widthPixels;
            screenHeight = resources.getDisplayMetrics().heightPixels;
            MiniMapUtils.logDebug("MiniMap.OverlayService", "ScreenWidth: " + screenWidth);
            MiniMapUtils.logDebug("MiniMap.OverlayService", "ScreenHeight: " + screenHeight);

            MiniMapUtils.logDebug("MiniMap.OverlayService", "paramx.x: " + windowParams.x);
            MiniMapUtils.logDebug("MiniMap.OverlayService", "paramx.y: " + windowParams.y);

            // Keeps the same relative place: the old width equals the new height, so x = 300 on a
            // 1080 x 1920 portrait screen becomes 300 / 1080 * 1920 = 533 in landscape.
            windowParams.x = (int) ((float) windowParams.x / screenHeight * screenWidth);
            windowParams.y = (int) ((float) windowParams.y / screenWidth * screenHeight);
            clampWindowPosition();

            MiniMapUtils.logDebug("MiniMap.OverlayService", "paramx.x: " + windowParams.x + " after");
            MiniMapUtils.logDebug("MiniMap.OverlayService", "paramx.y: " + windowParams.y + " after");

            showWindow();

            saveWindowPosition();
            // The stored orientation lets onCreate notice a rotation that happened while the
            // service was not running.
            settingsEditor.putBoolean("screenRotated", landscape).commit();
        }
    }

    /**
     * Saves only the position; size is saved separately by saveWindowSize so info-only and
     * iconified sizes never overwrite the map size.
     */
    private void saveWindowPosition() {
        // Save the edited preferences
        settingsEditor.putInt("posX", windowParams.x);
        settingsEditor.putInt("posY", windowParams.y);

        settingsEditor.commit();
    }

    /**
     * Called only when a resize gesture ends, so sizeX and sizeY always hold the map window size.
     */
    private void saveWindowSize() {
        // Save the resized view parameters
        settingsEditor.putInt("sizeX", windowParams.width);
        settingsEditor.putInt("sizeY", windowParams.height);

        settingsEditor.commit();
    }

    /**
     * With auto-zoom and a speed above 0, the saved zoom is turned back into its value for
     * standing still; at 70 km/h (bracket 3) a zoom of 14.5 is stored as 14.5 + 1.5 = 16.
     */
    private void saveZoomLevel() {
        // Save the zoom level of the map to remember between sessions and app kills
        if (googleMap != null) {
            float oldZoom = googleMap.getCameraPosition().zoom;
            float newZoom = oldZoom;

            if (autoZoom && speed > 0)
                newZoom = computeZoomForSpeed(oldZoom, speed, 0);

            settingsEditor.putFloat("zoomLevel", newZoom).commit();
        }
    }

    /**
     * The reverse of saveZoomLevel: a stored 16 at 70 km/h returns 16 - 1.5 = 14.5; with no stored
     * value it starts from 15.
     */
    private float getSavedZoom() {
        float savedZoom = settingsPrefs.getFloat("zoomLevel", 15), calculatedZoom = savedZoom;

        if (googleMap != null && autoZoom && speed > 0)
            calculatedZoom = computeZoomForSpeed(savedZoom, 0, speed);

        return calculatedZoom;
    }

    /**
     * Set in onCreate and used by showWindow, hideWindow and isLandscape.
     */
    private WindowManager windowManager;

    /**
     * BIND_AUTO_CREATE creates IabService if it is not running; iabConnection handles the rest
     * once connected.
     */
    private void bindIabService() {
        MiniMapUtils.logDebug("MiniMap.OverlayService", "Binding IAB Service");

        bindService(new Intent(this, IabService.class), iabConnection, Context.BIND_AUTO_CREATE);
    }

    // Height needed by the visible info views
    private int computeInfoHeight() {
        // Adds a fixed row height for each shown and visible line, rounding up after each step; at
        // density 3, speed, direction and altitude give 66 + 66 + 60 = 192 px.
        int newHeight = 0;

        if (showSpeed && speedText.getVisibility() == View.VISIBLE)
            newHeight = (int) Math.ceil(newHeight + (density * 22));

        if (showDirection && directionText.getVisibility() == View.VISIBLE)
            newHeight = (int) Math.ceil(newHeight + (density * 22));

        if (showAltitude && altitudeText.getVisibility() == View.VISIBLE)
            newHeight = (int) Math.ceil(newHeight + (density * 20));

        if (showLatLng && latLngText.getVisibility() == View.VISIBLE)
            newHeight = (int) Math.ceil(newHeight + (density * 20));

        // Fall back to the minimum size when nothing is shown
        if (newHeight == 0)
            newHeight = minWindowSize;

        // When no line is visible, the window falls back to minWindowSize, 360 px at density 3,
        // rather than collapsing.
        return newHeight;
    }

    /**
     * Called whenever a text view appears or disappears in info-only mode, so the window grows or
     * shrinks with its content.
     */
    private void refreshWindowHeight() {
        infoHeight = computeInfoHeight();

        windowParams.height = infoHeight;
        // While the settings screen is bound, the window is re-centred on its preview spot for the
        // new height instead of just being relaid out.
        if (activityBound)
            adjustWindowForSettings();
        else
            showWindow();
    }

    // Moves and shrinks the overlay while the settings screen is bound, restores it otherwise
    public void adjustWindowForSettings() {
        // Parks the window at a fixed preview spot while the settings screen is bound and restores
        // the saved position and map size once it is gone; it always ends with showWindow.
        MiniMapUtils.logDebug("MiniMap.OverlayService", "Adjusting window for settings screen");

        if (activityBound) {
            if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE) {
                // Map modes shrink to a minWindowSize square at (10 dp, status bar + 56 dp); at
                // density 3 with a 72 px status bar that is (30, 240).
                windowParams.x = (int) Math.ceil(10 * density);
                windowParams.y = (int) Math.ceil((statusBarHeight + 56 * density));
                windowParams.width = minWindowSize;
                windowParams.height = minWindowSize;

                // The move and resize handles are hidden so the preview cannot be dragged or
                // resized while shown in the settings screen.
                settingsIcon.setVisibility(View.GONE);
                resizeIcon.setVisibility(View.GONE);

                if (overlayMode == MODE_ACTIVE_USE)
                    moveIcon.setVisibility(View.GONE);
            } else if (overlayMode == MODE_ICONIFIED) {
                // Iconified and info-only windows are centred on the same preview square: at
                // density 3 the icon lands at x = 30 + (180 - 72) = 138.
                windowParams.x = (int) Math.ceil((10 * density + (minWindowSize / 2f - iconifiedSize / 2f)));
                windowParams.y = (int) Math.ceil((statusBarHeight + 56 * density + (minWindowSize / 2f - iconifiedSize / 2f)));
            } else if (overlayMode == MODE_INFO_ONLY) {
                windowParams.x = (int) Math.ceil((10 * density + (minWindowSize / 2f - infoWidth / 2f)));
                windowParams.y = (int) Math.ceil((statusBarHeight + 56 * density + (minWindowSize / 2f - infoHeight / 2f)));
            }
        } else {
            // Not being viewed in the activity
            // Restore window position
            windowParams.x = settingsPrefs.getInt("posX", defaultX);
            // The saved position is restored as is and only checked by clampWindowPosition below,
            // which may save a corrected value.
            windowParams.y = settingsPrefs.getInt("posY", defaultY);

            // Restore window size
            if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE) {
                // Restore map mode view properties
                windowParams.width = settingsPrefs.getInt("sizeX", defaultSize);
                // Only map modes restore the saved size; info-only and iconified keep the size
                // their mode set.
                windowParams.height = settingsPrefs.getInt("sizeY", defaultSize);
                settingsIcon.setVisibility(View.VISIBLE);
                resizeIcon.setVisibility(View.VISIBLE);

                if (overlayMode == MODE_ACTIVE_USE)
                    moveIcon.setVisibility(View.VISIBLE);
            }

            // The saved position may not fit the current orientation or mode, so it is clamped
            // before the window is shown.
            clampWindowPosition();
        }

        showWindow();
    }

    // Handle preference changes
    public void onSettingChanged(String key, Bundle bundle) {
        // Each case stores the new value under the same key with commit and then updates views
        // only in the modes where the setting is visible; unknown keys are ignored apart from the
        // log line.
        switch (key) {
            case "showSpeed":
                // Only enable speed display if IAB unlocked
                showSpeed = iabUnlocked && bundle.getBoolean(key);
                // The stored value is the unlocked-and-requested result, so a locked app writes
                // false even when true was sent.
                settingsEditor.putBoolean(key, showSpeed).commit();

                if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INFO_ONLY) {
                    // Turning speed on while standing still changes nothing now; the next moving
                    // fix makes the speed text visible.
                    if (showSpeed && speed != 0) {
                        speedText.setVisibility(View.VISIBLE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    } else if (!showSpeed) {
                        speedText.setVisibility(View.GONE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    }
                }
                break;
            case "showDirection":
                showDirection = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, showDirection).commit();

                if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INFO_ONLY) {
                    // Direction text is only revealed once it has been filled in by a bearing or
                    // location fix.
                    if (showDirection && directionText.getText() != null && !directionText.getText().equals("")) {
                        directionText.setVisibility(View.VISIBLE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    } else if (!showDirection) {
                        directionText.setVisibility(View.GONE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    }

                    // Compass rotation runs only while standing still and when direction or
                    // auto-spin needs it; while moving, the GPS bearing is used instead.
                    locationFinder.setRotationEnabled(hasCompass && (showDirection || autoSpinMap) && speed <= 0);
                }
                break;
            case "showAltitude":
                showAltitude = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, showAltitude).commit();

                if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INFO_ONLY) {
                    // An altitude of exactly 0 is treated as no altitude, so the line stays as it
                    // was.
                    if (showAltitude && currentLocation != null && currentLocation.getAltitude() != 0) {
                        updateAltitudeText();
                        altitudeText.setVisibility(View.VISIBLE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    } else if (!showAltitude) {
                        altitudeText.setVisibility(View.GONE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    }
                }
                break;
            case "showLatLng":
                showLatLng = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, showLatLng).commit();

                if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE || overlayMode == MODE_INFO_ONLY) {
                    if (showLatLng && currentLocation != null) {
                        // Coordinates are rounded to two decimals: a latitude of 47.6062 becomes
                        // round(4760.62) / 100 = 47.61.
                        latLngText.setText(((double) Math.round(currentLocation.getLatitude() * 100d) / 100) + "° " + ((double) Math.round(currentLocation.getLongitude() * 100d) / 100) + "°");
                        latLngText.setVisibility(View.VISIBLE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    } else if (!showLatLng) {
                        latLngText.setVisibility(View.GONE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    }
                }
                break;
            case "showTraffic":
                // Only enable traffic display if IAB is unlocked
                showTraffic = iabUnlocked && bundle.getBoolean(key);
                settingsEditor.putBoolean(key, showTraffic).commit();

                // Applied straight to the map, so the map must already be ready when this setting
                // arrives.
                googleMap.setTrafficEnabled(showTraffic);
                break;
            case "mapType":
                // Only change the map type if IAB is unlocked
                if (iabUnlocked) {
                    mapType = bundle.getInt(key);
                    settingsEditor.putInt(key, mapType).commit();

                    googleMap.setMapType(mapType);

                    // The final call decides the shown type: any value other than normal or hybrid
                    // ends up as terrain.
                    if (mapType == GoogleMap.MAP_TYPE_NORMAL)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    else if (mapType == GoogleMap.MAP_TYPE_HYBRID)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    else
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                    if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE)
                        applyMapTheme();
                }
                break;
            case "speedUnits":
                speedUnits = bundle.getInt(key);
                settingsEditor.putInt(key, speedUnits).commit();

                // Redrawn straight away from the current speed, so the units change on screen
                // without waiting for a fix.
                updateSpeedText();
                break;
            case "altitudeUnits":
                altitudeUnits = bundle.getInt(key);
                settingsEditor.putInt(key, altitudeUnits).commit();

                // Uses the same zero-altitude rule as the location listener.
                if (currentLocation != null && currentLocation.getAltitude() != 0)
                    updateAltitudeText();
                break;
            case "autoSpinMap":
                autoSpinMap = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, autoSpinMap).commit();

                if (overlayMode == MODE_ACTIVE_USE) {
                    locationFinder.setRotationEnabled(hasCompass && (showDirection || autoSpinMap) && speed <= 0);

                    // Auto-spin on sets tilt 60, off lays the map flat, both facing north at the
                    // current zoom.
                    if (overlayMode == MODE_ACTIVE_USE)
                        animateMapTo(currentLocation, 0, (autoSpinMap) ? 60 : 0, googleMap.getCameraPosition().zoom, false);
                }

                updateDirectionColor();
                break;
            case "autoZoom":
                autoZoom = bundle.getBoolean(key);
                // Takes effect on the next fix, when onLocationChanged and getSavedZoom check it.
                settingsEditor.putBoolean(key, autoZoom).commit();

                break;
            case "useCompass":
                // The sensor check from onCreate is not repeated here; the setting value is used
                // as given.
                hasCompass = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, hasCompass).commit();
                if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INFO_ONLY)
                    locationFinder.setRotationEnabled(hasCompass && (showDirection || autoSpinMap) && speed <= 0);
                updateDirectionColor();
                break;
            case "useCompassExceptTime":
                useCompassExceptTime = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, useCompassExceptTime).commit();
                break;
            case "intervalCompassException":
                compassInterval = bundle.getLong(key);
                settingsEditor.putLong(key, compassInterval).commit();
                break;
            case "checkLocationWhileInactive":
                checkLocationWhileInactive = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, checkLocationWhileInactive).commit();
                // Any queued check is dropped first, so the timer restarts from now or stays off.
                locationHandler.removeCallbacks(locationCheckTask);
                if (overlayMode == MODE_INACTIVE_USE && checkLocationWhileInactive) {
                    MiniMapUtils.logDebug("MiniMap.OverlayService", "Scheduling location check");
                    locationHandler.postDelayed(locationCheckTask, locationCheckInterval);
                }
                break;
            case "intervalCheckLocationInactiveMs":
                // The new interval applies from the next time a check is scheduled.
                locationCheckInterval = bundle.getLong(key);
                settingsEditor.putLong(key, locationCheckInterval).commit();
                break;
            case "serviceDisabledFromActivity":
                settingsEditor.putBoolean(key, bundle.getBoolean(key)).commit();
                break;
            case "useActiveMapMode":
                // The mode is cycled away before the flag is stored, so normalizeOverlayMode still
                // sees the old flags, and cycling happens only if at least two modes were enabled.
                if (overlayMode == MODE_ACTIVE_USE)
                    cycleOverlayMode();

                useActiveMapMode = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, useActiveMapMode).commit();
                break;
            case "useInactiveMapMode":
                if (overlayMode == MODE_INACTIVE_USE)
                    cycleOverlayMode();

                useInactiveMapMode = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, useInactiveMapMode).commit();
                break;
            case "useInfoOnlyMode":
                if (overlayMode == MODE_INFO_ONLY)
                    cycleOverlayMode();

                useInfoOnlyMode = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, useInfoOnlyMode).commit();
                break;
            case "useIconifiedMode":
                if (overlayMode == MODE_ICONIFIED)
                    cycleOverlayMode();

                useIconifiedMode = bundle.getBoolean(key);
                settingsEditor.putBoolean(key, useIconifiedMode).commit();
                break;
            case "modeInfoOnlyTheme":
                infoTheme = bundle.getInt(key);
                settingsEditor.putInt(key, infoTheme).commit();

                if (overlayMode == MODE_INFO_ONLY)
                    applyInfoOnlyTheme();

                break;
            case "notificationPriority":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Defaults to -1 when the bundle has no value; the notification is re-posted
                    // so the new priority shows at once.
                    notificationPriority = bundle.getInt(key, -1);
                    settingsEditor.putInt(key, notificationPriority).commit();

                    // Update notification priority
                    MiniMapUtils.showNotification(this, true, notificationPriority);
                }
                break;
        }

        MiniMapUtils.logDebug("MiniMap.OverlayService", "Preference key " + key + " changed");
    }

    public void updateUnlockState(boolean unlockState) {
        // Only treat the app as unlocked when the signature checks also pass
        iabUnlocked = unlockState && signatureHash == 24;

        // The unlock record is refreshed with the current time and this device's UUID on every
        // successful check.
        if (iabUnlocked) {
            // Store the users IAB check time and device UUID if unlocked
            dataEditor.putEncryptedLong("l", System.currentTimeMillis());
            dataEditor.putEncryptedString("u", IabService.getDeviceUuid(this));
        } else {
            // Remove any stored values only if they exist!
            if (dataStore.contains("u")) {
                // Both keys are removed together, but only when a UUID is stored.
                dataEditor.removeKey("l");
                dataEditor.removeKey("u");
            }
        }

        // One commit covers both the store and the remove paths.
        dataEditor.commit();

        // Re-reading settings applies or drops the unlock-only features straight away.
        loadSettings();

        // Unbind once check is finished to avoid unnecessary use of resources
        unbindIabService();
    }

    /**
     * Safe to call more than once: after the first call serviceBound is false and nothing happens.
     */
    public void unbindIabService() {
        if (serviceBound) {
            MiniMapUtils.logDebug("MiniMap.OverlayService", "Unbinding IAB Service");

            // Must run before unbindService, because unregisterFromService only sends while
            // serviceBound is still true.
            unregisterFromService();

            unbindService(iabConnection);
            serviceBound = false;
        }
    }

    // Called when the settings screen binds to the service
    @Override
    public IBinder onBind(Intent intent) {
        MiniMapUtils.logDebug("MiniMap.OverlayService", "Binding activity");

        activityBound = true;

        // The window is parked at the settings preview spot as soon as the screen binds.
        adjustWindowForSettings();

        return new Messenger(new OverlayMessageHandler(this)).getBinder();
    }

    // Called when the settings screen unbinds from the service
    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the flag first makes adjustWindowForSettings take its restore path.
        activityBound = false;

        adjustWindowForSettings();

        // Return true to receive onRebind
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        MiniMapUtils.logDebug("MiniMap.OverlayService", "Re-binding activity");

        // Same handling as onBind for later binds, which onUnbind returning true makes the system
        // deliver here.
        activityBound = true;
        adjustWindowForSettings();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Remember settings
        settingsPrefs = getApplicationContext().getSharedPreferences("settings_os", MODE_MULTI_PROCESS);
        // The editor comes from "settings_os", opened with MODE_MULTI_PROCESS; all saves in this
        // service go through it.
        settingsEditor = settingsPrefs.edit();

        // Keep things that should be encrypted in data store
        dataStore = new EncryptedPreferences(getApplicationContext(), getApplicationContext().getSharedPreferences("data_os", MODE_MULTI_PROCESS));
        // A single encrypted editor, reused by updateUnlockState.
        dataEditor = dataStore.newEditor();

        // The sum of the two check results plus 22; it is compared with 24 both here and in
        // updateUnlockState.
        signatureHash = MiniMapUtils.checkSignature(this) + 22 + MiniMapUtils.verifyDexChecksum(this);

        // Unlocked at startup only when a UUID is stored, IabService accepts it for this device,
        // and the signature sum matches.
        iabUnlocked = dataStore.contains("u") && IabService.matchesDeviceUuid(this, dataStore.getString("u", "")) && signatureHash == 24;

        // Unless IAB is unlocked currently, check against the Play Store
        if (!iabUnlocked || (dataStore.contains("l") && IabService.isExpired(dataStore.getLong("l", 0)))) {
            // The store is asked again when the app is locked or the stored check time is expired
            // according to IabService.isExpired.
            bindIabService();
        }

        // Set up views
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Obtained with the application context so it is tied to the application rather than to
        // this service.
        locationFinder = LocationFinder.getInstance(getApplicationContext());

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Calculate default window size and position
        Resources resources = getResources();

        // Initialize globals
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;
        density = resources.getDisplayMetrics().density;

        // Calculate the height of the status bar
        int statusBarResourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // When the platform has no status bar dimension, 25 dp is assumed; at density 3 that is 75
        // px.
        if (statusBarResourceId > 0)
            statusBarHeight = resources.getDimensionPixelSize(statusBarResourceId);
        else
            statusBarHeight = (int) Math.ceil((25 * density));

        // Set parameters based on the density scale and rounding up
        minWindowSize = (int) Math.ceil((120 * density));
        defaultSize = (int) Math.ceil((150 * density));
        // Places a saved or default width 10 dp from the right edge: 1080 - 450 - 30 = 600 at
        // density 3.
        defaultX = (int) Math.ceil(screenWidth - settingsPrefs.getInt("sizeX", defaultSize) - (10 * density));
        defaultY = (int) Math.ceil((100 * density));
        moveHandleInset = (int) Math.ceil((26 * density));
        iconifiedSize = (int) Math.ceil((48 * density));
        // Info-only width equals minWindowSize, both 120 dp.
        infoWidth = (int) Math.ceil((120 * density));
        edgeMargin = (int) Math.ceil((10 * density));

        // Create the data object to hold window parameters
        windowParams = new WindowManager.LayoutParams(settingsPrefs.getInt("sizeX", defaultSize), settingsPrefs.getInt("sizeY", defaultSize), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        // Inflate view
        rootView = layoutInflater.inflate(R.layout.layout_mini_map, null);
        // Inflated without a parent because it becomes the root of its own overlay window.
        mapView = (MapView) rootView.findViewById(R.id.map);
        moveIcon = (ImageView) rootView.findViewById(R.id.iv_move);
        resizeIcon = (ImageView) rootView.findViewById(R.id.iv_resize);
        settingsIcon = (ImageView) rootView.findViewById(R.id.iv_settings);
        mapShadow = rootView.findViewById(R.id.map_shadow);
        // The touch layer is only needed to record touches, so it is kept in a local variable.
        View touchLayer = rootView.findViewById(R.id.map_touch_layer);
        speedText = (TextView) rootView.findViewById(R.id.tv_speed);
        directionText = (TextView) rootView.findViewById(R.id.tv_direction);
        altitudeText = (TextView) rootView.findViewById(R.id.tv_altitude);
        latLngText = (TextView) rootView.findViewById(R.id.tv_latlng);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.layout_info);
        iconifiedLayout = rootView.findViewById(R.id.layout_iconified);
        mapLayout = rootView.findViewById(R.id.layout_map);

        // Taken before any position logic so the rotation check below has the current orientation.
        landscape = isLandscape();

        // Overlay mode
        overlayMode = settingsPrefs.getInt("overlayMode", MODE_ACTIVE_USE);
        // By default active map and iconified modes are enabled, and the other two are off.
        useActiveMapMode = settingsPrefs.getBoolean("useActiveMapMode", true);
        useInactiveMapMode = settingsPrefs.getBoolean("useInactiveMapMode", false);
        useInfoOnlyMode = settingsPrefs.getBoolean("useInfoOnlyMode", false);
        useIconifiedMode = settingsPrefs.getBoolean("useIconifiedMode", true);

        // Settings
        autoSpinMap = settingsPrefs.getBoolean("autoSpinMap", true);
        autoZoom = settingsPrefs.getBoolean("autoZoom", true);
        showDirection = settingsPrefs.getBoolean("showDirection", true);
        showAltitude = settingsPrefs.getBoolean("showAltitude", true);
        showLatLng = settingsPrefs.getBoolean("showLatLng", false);
        // The compass is only used when a rotation vector sensor exists
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // A saved "useCompass" of true still counts only on devices with a rotation vector sensor.
        hasCompass = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null && settingsPrefs.getBoolean("useCompass", true);
        useCompassExceptTime = settingsPrefs.getBoolean("useCompassExceptTime", false);
        checkLocationWhileInactive = settingsPrefs.getBoolean("checkLocationWhileInactive", true);
        // Defaults are 15 minutes between inactive-mode location checks and 10 seconds before the
        // compass returns after movement.
        locationCheckInterval = settingsPrefs.getLong("intervalCheckLocationInactiveMs", 15 * 60 * 1000);
        compassInterval = settingsPrefs.getLong("intervalCompassException", 10 * 1000);
        speedUnits = settingsPrefs.getInt("speedUnits", 0);
        altitudeUnits = settingsPrefs.getInt("altitudeUnits", 0);
        // The info theme defaults to 2, which updateDirectionColor pairs with the light colours.
        infoTheme = settingsPrefs.getInt("modeInfoOnlyTheme", 2);
        // Priority is a setting only from Android 4.1 (API 16); earlier versions use 0.
        notificationPriority = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? settingsPrefs.getInt("notificationPriority", -1) : 0;

        // LayoutParams
        windowParams.x = settingsPrefs.getInt("posX", defaultX);
        windowParams.y = settingsPrefs.getInt("posY", defaultY);
        // With top-left gravity, x and y are offsets from the screen's top-left corner, which
        // every clamp and centring formula here assumes; FLAG_LAYOUT_NO_LIMITS, set when
        // windowParams was built, lets the map modes hang partly off screen.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;

        // A mismatch means the device rotated while the service was not running, so the saved
        // position is rescaled the same way as in onConfigurationChanged.
        if (settingsPrefs.getBoolean("screenRotated", false) != landscape) {
            MiniMapUtils.logDebug("MiniMap.OverlayService", "Screen rotated while killed!");

            windowParams.x = (int) ((float) windowParams.x / screenHeight * screenWidth);
            windowParams.y = (int) ((float) windowParams.y / screenWidth * screenHeight);
            settingsEditor.putBoolean("screenRotated", landscape).commit();

            clampWindowPosition();
        }

        // Runs before the map exists, so it only sets the fields; onMapReady applies them to the
        // map.
        loadSettings();

        MiniMapUtils.showNotification(this, true, notificationPriority);

        // A stored mode that has since been disabled is replaced by the next enabled one before
        // the first layout.
        if ((overlayMode == MODE_ACTIVE_USE && !useActiveMapMode) ||
                (overlayMode == MODE_INACTIVE_USE && !useInactiveMapMode) ||
                (overlayMode == MODE_INFO_ONLY && !useInfoOnlyMode) ||
                (overlayMode == MODE_ICONIFIED && !useIconifiedMode))
            normalizeOverlayMode();

        // Create handler and runnable to run checks on location for inactive use mode
        locationHandler = new Handler();
        // Each run starts the finder once with all flags off and then schedules itself again,
        // forming a repeating chain that only removeCallbacks on locationHandler stops.
        locationCheckTask = new Runnable() {
            public void run() {
                MiniMapUtils.logDebug("MiniMap.OverlayService", "Running scheduled location check");

                locationFinder.addListener(finderListener);
                locationFinder.start(OverlayService.this, false, false, false);

                MiniMapUtils.logDebug("MiniMap.OverlayService", "Scheduling location check");
                locationHandler.postDelayed(locationCheckTask, locationCheckInterval);
            }
        };

        compassHandler = new Handler();
        // Re-enables compass rotation after the delay only if the device is still in active mode,
        // standing still and needs a bearing; either way the pending state clears.
        compassTask = new Runnable() {
            public void run() {
                if (overlayMode == MODE_ACTIVE_USE && hasCompass && (showDirection || autoSpinMap) && speed <= 0)
                    locationFinder.setRotationEnabled(true);

                compassPending = false;
            }
        };

        animationHandler = new Handler();

        // Create the map view
        mapView.onCreate(null);
        // Receives bearing and location updates from LocationFinder and is the main route by which
        // data reaches the text views and the camera.
        finderListener = new LocationFinder.FinderListener() {
            @Override
            public void onBearingChanged(float bearing) {
                // Bearing changes turn the camera only in active mode and only after the first
                // placement, throttled through limitByLastAnimation.
                if (googleMap != null && initialMapAnimated && overlayMode == MODE_ACTIVE_USE) {
                    animateMapTo(currentLocation, (overlayMode == MODE_ACTIVE_USE && autoSpinMap) ? bearing : googleMap.getCameraPosition().bearing, googleMap.getCameraPosition().tilt, googleMap.getCameraPosition().zoom, true);
                }

                if (showDirection) {
                    // Rounding can reach 360, which is shown as 0: a bearing of 359.6 reads as 0°.
                    int finalBearing = Math.round(bearing);

                    String bearingText = " " + (finalBearing == 360 ? 0 : finalBearing) + "°";

                    directionText.setText(LocationFinder.getCompassDirection(OverlayService.this, bearing) + bearingText);

                    // The line becomes visible the first time a bearing arrives, and in info-only
                    // mode the window grows to fit it.
                    if (directionText.getVisibility() != View.VISIBLE) {
                        directionText.setVisibility(View.VISIBLE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    }
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                // Fixes less than half a metre apart count as the same place, which keeps the
                // compass logic from treating GPS jitter as movement.
                boolean sameLocation = currentLocation != null && currentLocation.distanceTo(location) < 0.5;

                currentLocation = location;

                if (googleMap != null) {
                    // The map's location layer is updated before anything else, so it follows
                    // every fix.
                    if (locationCallback != null)
                        locationCallback.onLocationChanged(currentLocation);

                    // The first placement waits for a fix when there was neither a fix nor a saved
                    // location before.
                    if (!initialMapAnimated && !mapAnimating && (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE))
                        animateToFirstLocation();

                    if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INFO_ONLY) {
                        // Converts metres per second to km/h: 10 m/s becomes 10 * 3600 / 1000 = 36
                        // km/h.
                        speed = currentLocation.getSpeed() * 60 * 60 / 1000;
                        float zoom = googleMap.getCameraPosition().zoom;

                        // The zoom step is measured from the speed at the last animation, not the
                        // last fix, so small speed changes between animations still add up to a
                        // bracket change.
                        if (autoZoom)
                            zoom = computeZoomForSpeed(zoom, lastAnimatedSpeed, speed);

                        if (showAltitude && currentLocation.getAltitude() != 0) {
                            updateAltitudeText();
                            if (altitudeText.getVisibility() != View.VISIBLE) {
                                altitudeText.setVisibility(View.VISIBLE);
                                if (overlayMode == MODE_INFO_ONLY)
                                    refreshWindowHeight();
                            }
                        }

                        float bearing = location.getBearing();

                        // The moving branch requires speed, a real change of place and a non-zero
                        // bearing; any other fix counts as standing still.
                        if (speed > 0 && !sameLocation && bearing != 0) {
                            compassPending = true;

                            compassHandler.removeCallbacks(compassTask);
                            compassScheduled = false;

                            // While moving, the GPS bearing drives the map and direction, so
                            // compass rotation is switched off and any delayed re-enable is
                            // cancelled.
                            locationFinder.setRotationEnabled(false);

                            // When auto-zoom changed the zoom, the throttle is skipped so the new
                            // zoom shows at once; otherwise the usual time, distance and bearing
                            // limits apply.
                            if (overlayMode == MODE_ACTIVE_USE)
                                animateMapTo(location, autoSpinMap ? bearing : googleMap.getCameraPosition().bearing, googleMap.getCameraPosition().tilt, zoom, zoom == googleMap.getCameraPosition().zoom);

                            if (showSpeed) {
                                updateSpeedText();
                                if (speedText.getVisibility() != View.VISIBLE) {
                                    speedText.setVisibility(View.VISIBLE);
                                    if (overlayMode == MODE_INFO_ONLY)
                                        refreshWindowHeight();
                                }
                            }

                            if (showDirection) {
                                String locBearingText = " " + Math.round(bearing) + "°";
                                directionText.setText(LocationFinder.getCompassDirection(OverlayService.this, bearing) + locBearingText);

                                if (directionText.getVisibility() != View.VISIBLE) {
                                    directionText.setVisibility(View.VISIBLE);
                                    if (overlayMode == MODE_INFO_ONLY)
                                        refreshWindowHeight();
                                }
                            }
                        } else {
                            // Standing still hides the speed line, and in info-only mode the
                            // window shrinks to match.
                            if (speedText.getVisibility() == View.VISIBLE) {
                                speedText.setVisibility(View.GONE);
                                if (overlayMode == MODE_INFO_ONLY)
                                    refreshWindowHeight();
                            }

                            if (hasCompass) {
                                // With useCompassExceptTime, the first still fix after moving
                                // schedules compassTask once, 10 seconds by default; without it,
                                // or when not coming from movement, rotation switches on
                                // immediately.
                                if (useCompassExceptTime && !compassScheduled && compassPending) {
                                    MiniMapUtils.logDebug("MiniMap.OverlayService", "Scheduling compass for later");
                                    compassHandler.postDelayed(compassTask, compassInterval);
                                    compassScheduled = true;
                                } else if (!useCompassExceptTime || !compassPending)
                                    locationFinder.setRotationEnabled(true);
                            }

                            // Standing still keeps the current bearing, tilt and zoom and only
                            // re-centres, subject to the throttle.
                            if (overlayMode == MODE_ACTIVE_USE)
                                animateMapTo(currentLocation, googleMap.getCameraPosition().bearing, googleMap.getCameraPosition().tilt, googleMap.getCameraPosition().zoom, true);
                        }
                    } else if (overlayMode == MODE_INACTIVE_USE)
                        animateMapTo(location, 0, 0, googleMap.getCameraPosition().zoom, true);

                    // Inactive mode only follows the location, flat and facing north, and is
                    // throttled the same way.
                    updateDirectionColor();
                }

                // Coordinates are shown even before the map is ready, since this part does not
                // touch the map.
                if (showLatLng) {
                    latLngText.setText(((double) Math.round(location.getLatitude() * 100d) / 100) + "° " + ((double) Math.round(location.getLongitude() * 100d) / 100) + "°");

                    if (latLngText.getVisibility() != View.VISIBLE) {
                        latLngText.setVisibility(View.VISIBLE);
                        if (overlayMode == MODE_INFO_ONLY)
                            refreshWindowHeight();
                    }
                }
            }
        };
        // A tap on the visible map cycles the mode, the same as taps on the other overlay views.
        final GoogleMap.OnMapClickListener clickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MiniMapUtils.logDebug("MiniMap.OverlayService", "Map clicked!");

                // Cycle overlay modes
                cycleOverlayMode();
            }
        };
        // The map arrives asynchronously; until then googleMap stays null and the code paths that
        // need it are skipped.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                OverlayService.this.googleMap = googleMap;

                if (googleMap != null) {
                    // Keep the map's location listener so locations can be pushed to it
                    googleMap.setLocationSource(new LocationSource() {
                        @Override
                        public void deactivate() {
                            // Cleared so fixes are no longer forwarded once the map stops its
                            // location layer.
                            OverlayService.this.locationCallback = null;
                        }

                        @Override
                        public void activate(LocationSource.OnLocationChangedListener locationCallback) {
                            // The map hands over its listener here, and fixes are pushed through
                            // locationCallback in onLocationChanged and animateToFirstLocation.
                            OverlayService.this.locationCallback = locationCallback;
                        }
                    });

                    UiSettings settings = googleMap.getUiSettings();

                    // Enable buttons and gestures based on overlay mode
                    settings.b(false);
                    settings.a(overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INFO_ONLY);
                    googleMap.d(true);
                    googleMap.c(true);
                    googleMap.b(true);

                    // Map type and traffic come from the fields loadSettings filled before the map
                    // was ready.
                    googleMap.setMapType(mapType);

                    googleMap.setTrafficEnabled(showTraffic);

                    // Attach the map click listener
                    googleMap.setOnMapClickListener(clickListener);

                    // Initial map animation
                    if ((overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE) && !initialMapAnimated && !mapAnimating)
                        animateToFirstLocation();
                }
            }
        });

        // Touch handler for move icon to reposition the view
        moveIcon.setOnTouchListener(new View.OnTouchListener() {
            // Drag state for the move handle: the window position and raw finger position at
            // touch-down.
            private int startX, startY;
            private float downX, downY;
            private boolean moving;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moving = false;
                        startX = windowParams.x;
                        startY = windowParams.y;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Only save the position if it was actually moved for performance
                        if (moving)
                            saveWindowPosition();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moving = true;
                        // Each move is measured from the touch-down point rather than the previous
                        // event, so integer rounding does not build up over a long drag.
                        windowParams.x = startX + (int) (event.getRawX() - downX);
                        windowParams.y = startY + (int) (event.getRawY() - downY);

                        // Clamping on every move keeps the handle reachable, and only a drag that
                        // really moved is saved on release.
                        clampWindowPosition();

                        showWindow();
                        return true;
                }

                return false;
            }
        });

        // Touch handler for resize icon to resize the view
        resizeIcon.setOnTouchListener(new View.OnTouchListener() {
            // Resize state: the size and raw finger position at touch-down, the time of the last
            // relayout, and whether the last move was relaid out.
            private int startWidth, startHeight;
            private long lastUpdate;
            private float downX, downY;
            private boolean updated, resized;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resized = false;
                        startWidth = windowParams.width;
                        startHeight = windowParams.height;
                        downX = event.getRawX();
                        downY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_UP:
                        // Lay out the window once more if the last move was skipped by the 0.1 second throttle
                        if (resized) {
                            if (!updated)
                                showWindow();

                            saveWindowSize();
                        }

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        resized = true;
                        // The size grows by the finger movement from touch-down; the top-left
                        // corner stays put.
                        windowParams.width = startWidth + (int) (event.getRawX() - downX);
                        windowParams.height = startHeight + (int) (event.getRawY() - downY);

                        // Check new size within bounds
                        if (windowParams.width < minWindowSize)
                            windowParams.width = minWindowSize;
                        else if (windowParams.width > screenWidth)
                            windowParams.width = screenWidth;

                        if (windowParams.height < minWindowSize)
                            windowParams.height = minWindowSize;
                        else if (windowParams.height > screenHeight)
                            windowParams.height = screenHeight;

                        // The right and bottom edges are then pulled back onto the screen for the
                        // current x and y.
                        if (windowParams.width + windowParams.x > screenWidth)
                            windowParams.width = screenWidth - windowParams.x;

                        if (windowParams.height + windowParams.y > screenHeight)
                            windowParams.height = screenHeight - windowParams.y;

                        // Relayouts are limited to one every 100 ms while dragging, and
                        // windowParams still tracks every move so none are lost.
                        if ((System.currentTimeMillis() - lastUpdate) >= 100) {
                            lastUpdate = System.currentTimeMillis();
                            updated = true;

                            showWindow();
                        } else
                            updated = false;

                        return true;
                }

                return false;
            }
        });

        // Settings click listener that launches the app
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent appIntent = new Intent(OverlayService.this, SettingsActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appIntent);
            }
        });

        // Touch handler for the map overlay to respond to taps and drags
        mapShadow.setOnTouchListener(new View.OnTouchListener() {
            // Tap and drag handling for the shadow over the inactive map; a touch that never
            // counted as a drag is treated as a tap and cycles the mode.
            private int startX, startY;
            private long downTime;
            private float downX, downY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragged = false;
                        startX = windowParams.x;
                        startY = windowParams.y;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        downTime = System.currentTimeMillis();

                        return true;
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            saveWindowPosition();
                        } else
                            cycleOverlayMode();

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Don't allow moving if activity is bound to overlay in settings
                        if (!activityBound) {
                            windowParams.x = startX + (int) (event.getRawX() - downX);
                            windowParams.y = startY + (int) (event.getRawY() - downY);

                            // The window keeps edgeMargin pixels on screen horizontally, and at
                            // the top edgeMargin pixels below the status bar.
                            if (windowParams.x < edgeMargin - windowParams.width)
                                windowParams.x = edgeMargin - windowParams.width;
                            else if (windowParams.x > screenWidth - edgeMargin)
                                windowParams.x = screenWidth - edgeMargin;

                            if (windowParams.y < edgeMargin + statusBarHeight - windowParams.height)
                                windowParams.y = edgeMargin + statusBarHeight - windowParams.height;
                            else if (windowParams.y > screenHeight - edgeMargin)
                                windowParams.y = screenHeight - edgeMargin;

                            // Update window layout
                            showWindow();
                        }

                        // A touch becomes a drag after 200 ms or after more than 3 dp of window
                        // movement, 9 px at density 3; a quick, still tap stays a tap.
                        if ((!dragged) && ((System.currentTimeMillis() - downTime) > 200 || Math.abs(windowParams.x - startX) > density * 3 || Math.abs(windowParams.y - startY) > density * 3))
                            dragged = true;

                        return true;
                }

                return false;
            }
        });

        // Touch handler for the iconified layout to respond to taps and drags
        iconifiedLayout.setOnTouchListener(new View.OnTouchListener() {
            // Same tap-or-drag handling for the iconified view, but it must stay fully on screen.
            private int startX, startY;
            private long downTime;
            private float downX, downY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Action down!");
                        dragged = false;
                        startX = windowParams.x;
                        startY = windowParams.y;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        downTime = System.currentTimeMillis();

                        return true;
                    case MotionEvent.ACTION_UP:
                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Action up!");
                        if (dragged)
                            saveWindowPosition();
                        else
                            cycleOverlayMode();

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Don't allow moving if activity is bound to overlay in settings
                        if (!activityBound) {
                            windowParams.x = startX + (int) (event.getRawX() - downX);
                            windowParams.y = startY + (int) (event.getRawY() - downY);

                            // Same fully-on-screen limits as clampWindowPosition uses for
                            // iconified and info-only modes.
                            if (windowParams.x < 0)
                                windowParams.x = 0;
                            else if (windowParams.x > screenWidth - windowParams.width)
                                windowParams.x = screenWidth - windowParams.width;

                            if (windowParams.y < statusBarHeight)
                                windowParams.y = statusBarHeight;
                            else if (windowParams.y > screenHeight - windowParams.height)
                                windowParams.y = screenHeight - windowParams.height;

                            showWindow();
                        }

                        if ((!dragged) && ((System.currentTimeMillis() - downTime) > 200 || Math.abs(windowParams.x - startX) > density * 3 || Math.abs(windowParams.y - startY) > density * 3))
                            dragged = true;

                        return true;
                }

                return false;
            }
        });

        // Touch handler for the info layout to respond to taps and drags
        infoLayout.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private long downTime;
            private float downX, downY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Action down!");
                        dragged = false;
                        startX = windowParams.x;
                        startY = windowParams.y;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        downTime = System.currentTimeMillis();

                        return true;
                    case MotionEvent.ACTION_UP:
                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Action up!");
                        // A drag saves the new position; a tap does something only when it did not
                        // count as a drag.
                        if (dragged) {
                            saveWindowPosition();
                        } else {
                            // A tap toggles auto-spin in active map mode, otherwise it cycles overlay modes
                            if (overlayMode == MODE_ACTIVE_USE) {
                                // The flipped value goes through onSettingChanged so it is stored
                                // and applied exactly as if it came from settings.
                                Bundle newSettingBundle = new Bundle();
                                autoSpinMap = !autoSpinMap;
                                newSettingBundle.putBoolean("autoSpinMap", autoSpinMap);
                                onSettingChanged("autoSpinMap", newSettingBundle);

                                // A bound settings screen gets the change as a broadcast;
                                // otherwise the value is written straight to the "settings"
                                // preference file, which is separate from this service's
                                // "settings_os".
                                if (activityBound) {
                                    // Send the new setting to the activity
                                    Intent changeBroadcast = new Intent("MiniMap.autoSpinChanged");
                                    changeBroadcast.putExtra("autoSpin", autoSpinMap);

                                    sendBroadcast(changeBroadcast);
                                } else {
                                    SharedPreferences prefs = getSharedPreferences("settings", MODE_MULTI_PROCESS);
                                    SharedPreferences.Editor prefsEditor = prefs.edit();

                                    prefsEditor.putBoolean("autoSpinMap", autoSpinMap).commit();
                                }
                            } else
                                cycleOverlayMode();
                        }

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Don't allow moving if activity is bound to overlay in settings
                        if (!activityBound) {
                            windowParams.x = startX + (int) (event.getRawX() - downX);
                            windowParams.y = startY + (int) (event.getRawY() - downY);

                            if (windowParams.x < 0)
                                windowParams.x = 0;
                            else if (windowParams.x > screenWidth - windowParams.width)
                                windowParams.x = screenWidth - windowParams.width;

                            if (windowParams.y < statusBarHeight)
                                windowParams.y = statusBarHeight;
                            else if (windowParams.y > screenHeight - windowParams.height)
                                windowParams.y = screenHeight - windowParams.height;

                            showWindow();
                        }

                        if ((!dragged) && ((System.currentTimeMillis() - downTime) > 200 || Math.abs(windowParams.x - startX) > density * 3 || Math.abs(windowParams.y - startY) > density * 3))
                            dragged = true;

                        return true;
                }

                return false;
            }
        });

        // Remember when the map was last touched so automatic animation waits
        touchLayer.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the touch still reaches the map below; the time it records holds
            // off automatic camera moves for 3 seconds.
            public boolean onTouch(View v, MotionEvent event) {
                MiniMapUtils.logDebug("MiniMap.OverlayService", "Overlay touched!");

                lastTouchTime = System.currentTimeMillis();
                return false;
            }
        });

        // Broadcast receiver to catch screen off/on events
        screenReceiver = new BroadcastReceiver() {
            // Starts full tracking and resumes the map when the user can see the screen, and stops
            // both when it goes dark.
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    // Both actions share one path; screen-on while the lock screen is up exits
                    // early and waits for USER_PRESENT instead.
                    case Intent.ACTION_USER_PRESENT:
                    case Intent.ACTION_SCREEN_ON:
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                            MiniMapUtils.logDebug("MiniMap.OverlayService", "Screen on");

                            if (keyguardManager.inKeyguardRestrictedInputMode())
                                break;
                        }

                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Screen unlocked");

                        // Only the live-tracking modes restart the finder, and the inactive timer
                        // is dropped since live updates replace it.
                        if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INFO_ONLY) {
                            locationHandler.removeCallbacks(locationCheckTask);

                            locationFinder.addListener(finderListener);
                            locationFinder.start(OverlayService.this, true, true, hasCompass);
                        }

                        if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE)
                            mapView.onResume();

                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        MiniMapUtils.logDebug("MiniMap.OverlayService", "Screen off");

                        // Tracking and any waiting compass task stop with the screen off, and the
                        // scheduled flag clears so a new delay can be posted later.
                        locationFinder.removeListener(getApplicationContext(), finderListener);
                        compassHandler.removeCallbacks(compassTask);
                        compassScheduled = false;

                        if (overlayMode == MODE_ACTIVE_USE || overlayMode == MODE_INACTIVE_USE)
                            mapView.onPause();

                        break;
                }
            }
        };

        // For SDK versions 23 and above, check if we have all permissions and start activity if not
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later, a missing location or overlay permission opens the
            // settings screen, which is started as a new task because a service has no task of its
            // own.
            if (!activityBound && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || !Settings.canDrawOverlays(this))) {
                // Launch activity
                MiniMapUtils.logDebug("MiniMap.OverlayService", "Starting Settings screen to request permissions!");
                Intent permissionRequestIntent = new Intent(this, SettingsActivity.class);
                permissionRequestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(permissionRequestIntent);
            }
        }

        // Adjust layout based on overlay mode
        updateOverlayMode();

        // Notify widget of service launch
        updateWidget(true);

        // One receiver is registered with three filters; the single unregisterReceiver call in
        // onDestroy removes all three.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The last fix is saved as floats, keeping about seven significant digits, so
        // animateToFirstLocation can start from it next time.
        if (currentLocation != null) {
            // Save the last known location
            settingsEditor.putFloat("lastLatitude", (float) currentLocation.getLatitude());
            settingsEditor.putFloat("lastLongitude", (float) currentLocation.getLongitude());

            // Zoom and tilt are saved only when leaving from active mode; the other modes saved
            // them when they left active mode.
            if (overlayMode == MODE_ACTIVE_USE && googleMap != null) {
                // Save the zoom level of the map
                saveZoomLevel();

                settingsEditor.putFloat("tiltAngle", googleMap.getCameraPosition().tilt);
            }

            // Apply the changes
            settingsEditor.commit();
        }

        // Pending tasks are removed before the views and map are torn down, so none run against a
        // destroyed map.
        locationHandler.removeCallbacks(locationCheckTask);
        compassHandler.removeCallbacks(compassTask);
        animationHandler.removeCallbacks(animationTask);
        compassScheduled = false;

        locationFinder.removeListener(getApplicationContext(), finderListener);

        // Unregister broadcast listeners
        unregisterReceiver(screenReceiver);

        // Pause the map and release resources used by it
        mapView.onPause();

        // The map is paused and then destroyed, in the order MapView expects.
        mapView.onDestroy();

        // Remove the window if present
        if (windowAdded)
            hideWindow();

        // Remove notification
        if (!settingsPrefs.getBoolean("serviceDisabledFromActivity", false))
            MiniMapUtils.showNotification(this, false, notificationPriority);

        // The widget goes back to its play icon once the service is gone.
        updateWidget(false);

        // Ends any unlock check still bound, unregistering the reply messenger first.
        unbindIabService();

        MiniMapUtils.logDebug("MiniMap.OverlayService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a restart with a null intent behaves the same.
        MiniMapUtils.logDebug("MiniMap.OverlayService", "OverlayService started");

        // Sticky so the system restarts the service if it is killed
        return START_STICKY;
    }
}

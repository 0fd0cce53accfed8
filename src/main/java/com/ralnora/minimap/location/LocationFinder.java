/*
 * Keeps one shared source of device position and compass bearing and passes both to registered
 * FinderListener callbacks. A search begins in start. It seeds the position from the providers'
 * last known fixes. It then registers the location listener with the available providers, using
 * GPS only when requested, unless continuous updates are off and the seed is already recent and
 * accurate. Each incoming fix is ranked against the kept one by isBetterLocation. In one-shot mode
 * the search stops on two nearby fixes that are not better, on a recent accurate fix, or on a fix
 * arriving after 30 seconds. The rotation-vector sensor drives the bearing, corrected by the
 * declination from the latest fix. Flags such as listening, rotationRegistered and retryScheduled
 * are shared state that stops registrations being made twice.
 */
package com.ralnora.minimap.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.ralnora.minimap.R;

import java.util.ArrayList;
import java.util.List;

import static com.ralnora.minimap.utils.MiniMapUtils.logDebug;
import static com.ralnora.minimap.utils.MiniMapUtils.logError;
import static com.ralnora.minimap.utils.MiniMapUtils.logWarning;

public class LocationFinder {

    /**
     * Lazily created by getInstance. Later calls return this object and ignore the context they
     * pass.
     */
    private static LocationFinder instance;

    public static boolean enabled;

    private static final String LOGTAG = "MiniMap.LocationFinder";

    /**
     * Sphere radius in meters used by destination to turn a distance into an angle.
     */
    private static final float EARTH_MEAN_RADIUS = 6371000;

    /**
     * Two fixes more than this many meters apart count as significantly farther. This affects
     * ranking, the count of fixes that were not better, and stopping.
     */
    private static final int SIGNIFICANCE_DISTANCE_DIFF_IN_METERS = 30;
    /**
     * A new fix whose accuracy radius is more than this many meters worse counts as significantly
     * less accurate.
     */
    private static final int SIGNIFICANCE_ACCURACY_DIFF_IN_METERS = 20;

    /**
     * A fix needs an accuracy radius strictly below this many meters to end a one-shot search
     * early.
     */
    private static final int IDEAL_LOCATION_ACCURACY = 100;
    /**
     * Age limit of 120000 ms used by isRecentAndAccurate, compared against the wall clock.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Delay before the first retry of findLocation when no provider is usable. Later retries use
     * the 30-second delay until retryScheduled is cleared.
     */
    private static final int FIVESECS_RETRY_AFTER_NOPROVIDER = 1000 * 5;
    private static final int THIRTYSECS_RETRY_AFTER_NOPROVIDER_CONTINUOUS = 1000 * 30;
    /**
     * One-shot search timeout in ms, measured from searchStartTime. It is checked only when a fix
     * arrives or findLocation runs, not by a timer.
     */
    private static final int EXTEND_LOOKING_FOR_AMOUNT = 1000 * 30;

    /**
     * Both callbacks go to every registered listener. Bearing values are in degrees within [0,
     * 360).
     */
    public interface FinderListener {
        void onLocationChanged(Location location);
        void onBearingChanged(float bearing);
    }

    private List<FinderListener> listeners;
    /**
     * Kept equal to listeners.size() by addListener and removeListener. Reaching zero is what
     * releases the sensors.
     */
    private int listenerCount = 0;
    /**
     * Counts fixes that were neither better nor significantly farther during a one-shot search. It
     * is reset when listeners register and when a better, far fix arrives.
     */
    private int worseFixCount = 0;

    private Runnable locationCheckTask;

    private LocationManager locationManager;
    private LocationListener locationListener;

    private SensorManager sensorManager;
    private SensorEventListener rotationListener;
    private WindowManager windowManager;

    private Sensor rotationSensor;

    private Handler handler;

    /**
     * A private copy made in setLocation, so later changes to the caller's Location object do not
     * alter it.
     */
    private Location lastLocation;

    /**
     * Magnetic declination in degrees at lastLocation. It is recomputed on every setLocation and
     * added to each sensor bearing.
     */
    private float declination;
    private float bearing;

    /**
     * Wall-clock start of the current search. removeListener sets it to 0, so a timeout check
     * before the next registration reports the search as timed out.
     */
    private long searchStartTime;

    /**
     * True from registerLocationListeners until unregisterLocationListeners. While it is set,
     * findLocation does not register again.
     */
    private boolean listening;
    private boolean continuousUpdates;
    /**
     * Set after the first no-provider retry is posted, which makes later retries use the 30-second
     * delay. It is cleared when a fix arrives or the last listener leaves.
     */
    private boolean retryScheduled;
    private boolean networkAvailable;
    private boolean gpsAvailable;
    /**
     * Set by start. GPS updates are requested only while this is true and GPS is available.
     */
    private boolean gpsRequested;
    private boolean rotationRequested;
    /**
     * Mirrors whether rotationListener is registered with the sensor manager, so register and
     * unregister calls are never doubled.
     */
    private boolean rotationRegistered;

    private LocationFinder(Context context) {

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.listeners = new ArrayList<>();
        // Built with no Looper argument, so posted retries run on the thread that first called
        // getInstance.
        this.handler = new Handler();

         // The retry task reuses the construction context. It does nothing once every listener has
         // been removed.
         locationCheckTask = new Runnable() {
             @Override
             public void run() {

                 if (listeners.size() > 0)
                     findLocation(context);
             }
        };

        // A single listener object serves both providers, so one removeUpdates call stops GPS and
        // network updates together.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                logDebug(LOGTAG, "Loc from " + location.getProvider() + ": speed: " + location.getSpeed() + ", bear: " + location.getBearing() + ", acc: " + location.getAccuracy() + ", alt: " + location.getAltitude());

                // If we're still registered it means a location has been found
                retryScheduled = false;

                // Previously registered for network updates at startup, check for current network status
                if (!networkAvailable) {
                    logDebug(LOGTAG, "Network provider was requested (always is) but isn't available, trying to register location listener with network provider");
                    networkAvailable = isNetworkAvailable(context);
                    if (networkAvailable) {
                        logDebug(LOGTAG, "Registering with Network provider after not being available previously");
                        requestNetworkUpdates(context);
                    } else
                        logDebug(LOGTAG, "Network provider still not available.");
                }

                // Previously registered for gps at startup due to user request, check for current gps status
                if (gpsRequested && !gpsAvailable) {
                    logDebug(LOGTAG, "GPS provider was requested but isn't available, trying to register location listener with GPS provider");
                    gpsAvailable = isGpsAvailable(context);
                    if (gpsAvailable) {
                        logDebug(LOGTAG, "Registering with GPS provider after not being available previously");
                        requestGpsUpdates(context);
                    } else
                        logDebug(LOGTAG, "GPS provider still not available.");
                }

                // Both tests compare against the fix kept before this one. setLocation replaces
                // lastLocation only after they are computed.
                boolean isBetterLocation = isBetterLocation(location, lastLocation);
                boolean significantlyFurther = isFarther(location, lastLocation, SIGNIFICANCE_DISTANCE_DIFF_IN_METERS);

                // Broadcasting the fresh location
                if (isBetterLocation) {
                    setLocation(location);
                    if (significantlyFurther) {
                        // Resetting bad fix count if the fresh location is significantly farther
                        worseFixCount = 0;
                        logDebug(LOGTAG, "Fresh location is significantly farther");
                    }
                } else if (!continuousUpdates && !significantlyFurther){
                    // Increasing bad fix count if the fresh location isn't better
                    worseFixCount++;
                    // In one-shot mode, two nearby fixes that are not better end the search, since
                    // the position is taken to have settled. Continuous mode never stops here.
                    if (worseFixCount >= 2) {
                        logDebug(LOGTAG, "Location has been found 2 time(s) without being better.");
                        unregisterLocationListeners(context);
                        unregisterRotationListener();
                    }
                }


                // When the block above has already unregistered, listening is false and these
                // checks are skipped.
                if (listening) {
                    if (!continuousUpdates) {
                        if (hasSearchTimedOut()) {
                            logDebug(LOGTAG, "It's been too long, unregistering");
                            unregisterLocationListeners(context);
                            unregisterRotationListener();
                        } else if (isRecentAndAccurate(lastLocation)) {
                            logDebug(LOGTAG, "Location is not significantly further, is less than 2 min old and within ideal accuracy, unregistering");
                            unregisterLocationListeners(context);
                            unregisterRotationListener();
                        }
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        rotationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {

                // A 16-element array receives the 4x4 form of the matrix, which
                // remapCoordinateSystem and getOrientation also accept.
                float [] rotationMatrix = new float [16];

                try {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);
                } catch (Exception ex) {
                    logError(LOGTAG, "Couldn't getRotationMatrixFromVector: " + ex.getMessage());
                    // No bearing can be read from an empty matrix
                    return;
                }

                // The remap below measures the heading from the screen's current top edge rather
                // than from the device's natural orientation.
                int screenRotation = getDisplayRotation();
                float [] remappedRotationMatrix = new float [16];
                float [] orientation = new float [3];

                if (screenRotation == Surface.ROTATION_90) {
                    // When device is in landscape mode
                    logDebug(LOGTAG, "Rotated 90!");
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedRotationMatrix);
                    SensorManager.getOrientation(remappedRotationMatrix, orientation);
                } else if (screenRotation == Surface.ROTATION_270) {
                    // When device is in reverse landscape mode
                    logDebug(LOGTAG, "Rotated 270!");
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedRotationMatrix);
                    SensorManager.getOrientation(remappedRotationMatrix, orientation);
                } else if (screenRotation == Surface.ROTATION_180) {
                    // When device is in reverse portrait mode
                    logDebug(LOGTAG, "Rotated 180!");
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedRotationMatrix);
                    SensorManager.getOrientation(remappedRotationMatrix, orientation);
                } else {
                    // When device is in portrait mode
                    SensorManager.getOrientation(rotationMatrix, orientation);
                }

                // getOrientation gives radians within [-π, π], so the negative halves are shifted
                // into [0, 360) below.
                float azimuth = (float) Math.toDegrees(orientation[0]);
                float pitch = (float) Math.toDegrees(orientation[1]);
                float roll = (float) Math.toDegrees(orientation[2]);

                if(azimuth < 0) {
                    azimuth = 360 + azimuth;
                }
                if(pitch < 0) {
                    pitch =  180 + pitch;
                }
                if(roll < 0) {
                    roll =  360 + roll;
                }

                // Adding the declination turns the magnetic heading into one measured from true
                // north.
                bearing = azimuth - roll + declination;

                // Azimuth and roll are each in [0, 360) here, so the difference can fall nearly a
                // full turn below -360 once declination is added, hence up to two wraps. Example:
                // azimuth 10, roll 350, declination -5 gives -345, which wraps to 15. An east
                // declination can lift it to 360 or more, which wraps down once: 350 + 15 gives 5.
                if (bearing < 0) {
                    bearing = 360 + bearing;
                    if (bearing < 0)
                        bearing = 360 + bearing;
                } else if (bearing >= 360) {
                    bearing = bearing - 360;
                }

                // Fired on every sensor event, even when the bearing has not changed.
                notifyBearingListeners();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
    }

    /**
     * Uses the spherical direct formula: the distance becomes an angle in radians, then the
     * latitude and longitude are advanced along the given azimuth. For example, 6371 m due north
     * (azimuth 0) gives an angle of 0.001 rad, which raises the latitude by about 0.0573 degrees
     * and leaves the longitude unchanged.
     */
    public static LatLng destination(LatLng source, float distanceInMeters, float azimuthInDegrees)
    {
        // Angular distance travelled on the sphere
        float angularDistance = distanceInMeters / EARTH_MEAN_RADIUS;
        float azimuth = (float)Math.toRadians(azimuthInDegrees);

        double lat1 = Math.toRadians(source.latitude);
        double lon1 = Math.toRadians(source.longitude);

        double lat2 = Math.asin( Math.sin(lat1)*Math.cos(angularDistance) + Math.cos(lat1)*Math.sin(angularDistance)*Math.cos(azimuth) );
        double lon2 = lon1 + Math.atan2(Math.sin(azimuth)*Math.sin(angularDistance)*Math.cos(lat1), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));

        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    public static LocationFinder getInstance(Context context) {

        if (instance == null) {
            instance = new LocationFinder(context);
        }

        return instance;
    }

    /**
     * Does nothing if the listener is already registered. If the device has no rotation-vector
     * sensor, no bearing is ever produced.
     */
    private void registerRotationListener() {

        if (!rotationRegistered) {
            if (rotationSensor != null) {
                sensorManager.registerListener(rotationListener, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                rotationRegistered = true;
            } else
                logError(LOGTAG, "Couldn't register rotation listener, rotationSensor is null!");
        }
        logDebug(LOGTAG, "Registered rotation listener");
    }

    private void scheduleLocationCheck(long delay) {
        logDebug(LOGTAG, "Scheduling location check");
        // postDelayed does not merge repeated posts. removeCallbacks in removeListener cancels
        // every pending run.
        handler.postDelayed(locationCheckTask, delay);
    }

    private boolean hasSearchTimedOut() {
        boolean timeOut = false;

        // If search has been running for more than 30 secs
        if (System.currentTimeMillis() - searchStartTime > EXTEND_LOOKING_FOR_AMOUNT) {
            logDebug(LOGTAG, "Time spent looking for location has exceeded 30s + possible extensions");
            timeOut = true;
        }

        return timeOut;
    }

    /**
     * Refreshes both availability flags as a side effect. The GPS flag is set even when GPS was
     * not requested.
     */
    private boolean hasEnabledProvider(Context context) {

        gpsAvailable = isGpsAvailable(context);
        networkAvailable = isNetworkAvailable(context);

        return gpsAvailable || networkAvailable;
    }

    private void requestNetworkUpdates(Context context) {

        boolean hasNetworkLocationPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                hasNetworkLocationPermission = false;

        if (hasNetworkLocationPermission) {
            // Asks for updates at most every 1000 ms, with no minimum distance. On API 23 and
            // above, a missing coarse permission silently skips the request.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            logDebug(LOGTAG, "Registered location listener with network provider");
        }
    }

    private void requestGpsUpdates(Context context) {

        boolean hasGpsLocationPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                hasGpsLocationPermission = false;

        if (hasGpsLocationPermission) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            logDebug(LOGTAG, "Registered location listener with GPS provider");
        }
    }

    /**
     * listening and searchStartTime are set even if neither request is made because permission or
     * availability was missing. The search timer starts after the requests are issued.
     */
    private void registerLocationListeners(Context context) {

        listening = true;
        worseFixCount = 0;

        if (gpsAvailable && gpsRequested)
            requestGpsUpdates(context);

        if (networkAvailable)
            requestNetworkUpdates(context);

        searchStartTime = System.currentTimeMillis();
    }

    private void unregisterRotationListener() {

        if (rotationRegistered) {
            sensorManager.unregisterListener(rotationListener);
            rotationRegistered = false;
        }
        
        logDebug(LOGTAG, "Unregistered rotation listener");
    }

    /**
     * The availability flags are refreshed here as a side effect, and listening is cleared even
     * when removeUpdates is skipped. Updates are removed even when the providers have since been
     * turned off, as the listener stays registered with the system.
     */
    private void unregisterLocationListeners(Context context) {

        networkAvailable = isNetworkAvailable(context);
        gpsAvailable = isGpsAvailable(context);

        // Only remove updates if the listener is registered
        if (listening) {

            boolean hasLocationPermission = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    hasLocationPermission = false;

            if (hasLocationPermission)
                locationManager.removeUpdates(locationListener);
        }

        listening = false;
        logDebug(LOGTAG, "Unregistered location listener");
    }

    /**
     * Reads only providers whose flags were refreshed by hasEnabledProvider. It returns the GPS
     * fix when isBetterLocation prefers it over the network one. When either fix is null, the
     * other is returned, and null is returned when both are missing.
     */
    private Location getBestLastKnownLocation(Context context) {

        Location lastGpsLocation = null;
        Location lastNetworkLocation = null;

        boolean hasGpsLocationPermission = true;

        if (gpsAvailable) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    hasGpsLocationPermission = false;

            if (hasGpsLocationPermission) {
                lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastGpsLocation == null)
                    logDebug(LOGTAG, "No last known GPS location");
            }
        }

        boolean hasNetworkLocationPermission = true;

        if (networkAvailable) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    hasNetworkLocationPermission = false;

            if (hasNetworkLocationPermission) {
                lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (lastNetworkLocation == null)
                    logDebug(LOGTAG, "No last known network location");
            }
        }

        return isBetterLocation(lastGpsLocation, lastNetworkLocation) ? lastGpsLocation : lastNetworkLocation;
    }

    private boolean isRecentAndAccurate(Location location) {

        // For example, a fix 90 seconds old with 40 m accuracy passes, while one 90 seconds old
        // with exactly 100 m accuracy fails.
        return location != null && System.currentTimeMillis() - location.getTime() <= TWO_MINUTES && location.getAccuracy() < IDEAL_LOCATION_ACCURACY;
    }


    /**
     * When either fix is null, a non-null new fix always wins and a null new fix never does.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean betterLocation = false;

        if (location != null && currentBestLocation != null) {

            long timeDelta = location.getTime() - currentBestLocation.getTime();

            boolean isSignificantlyNewer = timeDelta > 1000 * 60;
            boolean isNewer = timeDelta > 0;

            // The int cast truncates, so a difference of 20.9 m becomes 20 and does not count as
            // significantly less accurate.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

            boolean isMoreAccurate = accuracyDelta <= 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANCE_ACCURACY_DIFF_IN_METERS;

            boolean isFartherAwayAndSignificantly = isFarther(location, currentBestLocation, SIGNIFICANCE_DISTANCE_DIFF_IN_METERS);

            // Better if newer (or nearby and at least as accurate), unless it is much less accurate
            // without being both significantly farther and significantly newer
            if ((isNewer || (!isFartherAwayAndSignificantly && isMoreAccurate))
                    && (!isSignificantlyLessAccurate || (isFartherAwayAndSignificantly && isSignificantlyNewer))) {
                // Example: a fix 10 s newer with accuracy 50 m against 20 m gives a delta of 30.
                // That is significantly less accurate, and the fix is not both more than 30 m away
                // and over a minute newer, so it is rejected. A fix at the same time, 5 m away,
                // with 15 m against 20 m accuracy is accepted.
                betterLocation = true;
            }

        } else if (location == null)
            betterLocation = false;
        else
            betterLocation = true;

        return betterLocation;
    }

    /**
     * With a null reference, any non-null fix counts as farther. Two null fixes do not.
     */
    private boolean isFarther(Location location, Location currentBestLocation, int threshold) {

        boolean farther = false;

        if (location != null && currentBestLocation != null)
            farther =  location.distanceTo(currentBestLocation) > threshold;
        else
            farther = location != null;

        return farther;
    }

    private void setLocation(Location location) {

        if (location != null) {
            lastLocation = new Location(location);

            // GeomagneticField takes the altitude in meters and a time in ms. The declination it
            // gives is in degrees, positive to the east.
            GeomagneticField geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
            declination = geomagneticField.getDeclination();

            notifyLocationListeners();
        }
    }

    private void notifyLocationListeners() {

        // Listeners are told only when a fix exists. A new listener instead gets the current fix
        // at once in addListener.
        if (lastLocation != null)
            for (FinderListener listener : listeners)
                listener.onLocationChanged(lastLocation);
    }

    private void notifyBearingListeners() {

        for (FinderListener listener : listeners)
            listener.onBearingChanged(bearing);
    }

    public static int getCode(){
        return 43;
    }

    private void findLocation(Context context) {

        logDebug(LOGTAG, "Request to find location");

        // A second call during an active search only checks the timeout, so changes made by start
        // to the mode flags apply to the search already running.
        if (!listening) {

            if (hasEnabledProvider(context)) {
                Location bestLastKnownLocation = getBestLastKnownLocation(context);

                // A last known fix replaces the current one only if it ranks better. With no
                // current fix, any non-null last known fix is taken.
                if (isBetterLocation(bestLastKnownLocation, lastLocation)) {
                    setLocation(bestLastKnownLocation);
                    logDebug(LOGTAG, "Location set to last known location from system's " + lastLocation.getProvider() + ", lat: " + lastLocation.getLatitude() + " long: " + lastLocation.getLongitude() + " acc: " + lastLocation.getAccuracy());
                }

                // Continuous mode always registers. One-shot mode skips registering only when the
                // kept fix is already under two minutes old and within 100 m.
                if (continuousUpdates || !isRecentAndAccurate(lastLocation)) {
                    registerLocationListeners(context);
                    if (rotationRequested)
                        registerRotationListener();
                } else
                    logDebug(LOGTAG, "Current location is less than 2 minutes old and within ideal accuracy, not registering");

            } else {
                // Example: the first call with no provider retries after 5 s. Each later failing
                // run then posts another retry after 30 s, until a fix arrives or the last
                // listener leaves.
                if (!retryScheduled) {
                    logWarning(LOGTAG, "No location providers, scheduling another check in 5s.");
                    scheduleLocationCheck(FIVESECS_RETRY_AFTER_NOPROVIDER);
                    retryScheduled = true;
                } else {
                    logWarning(LOGTAG, "No location providers, scheduling another check in 30s.");
                    scheduleLocationCheck(THIRTYSECS_RETRY_AFTER_NOPROVIDER_CONTINUOUS);
                }
            }


        } else {
            logDebug(LOGTAG, "Location listeners already registered");
            // Continuous searches never time out here. They end only through removeListener.
            if (hasSearchTimedOut() && !continuousUpdates) {
                unregisterLocationListeners(context);
                unregisterRotationListener();
            }
        }
    }

    public void removeListener(Context context, FinderListener listener) {

        if (listeners.contains(listener)) {
            listeners.remove(listener);
            listenerCount--;
        }

        // Removing an unknown listener still reaches this check. When none remain, location
        // updates, the sensor and any pending retries are all dropped.
        if (listenerCount == 0) {
            if (listening) {
                searchStartTime = 0;
                unregisterLocationListeners(context);
            }
            // The compass may run outside a search (setRotationEnabled), so it is released either way.
            unregisterRotationListener();
            handler.removeCallbacks(locationCheckTask);
            retryScheduled = false;
        }

        logDebug(LOGTAG, "Unregistered external listener with LocationFinder");
    }

    /**
     * The flags are stored before findLocation reads them. Calling start again during a search
     * changes how the running search ends, but does not re-register the providers.
     */
    public void start(Context context, boolean continuousUpdates, boolean requestsGPS, boolean requestRotation) {

            this.continuousUpdates = continuousUpdates;
            this.gpsRequested = requestsGPS;
            this.rotationRequested = requestRotation;

            findLocation(context);
    }

    public void addListener(FinderListener listener) {

        logDebug(LOGTAG, "Registering external listener with LocationFinder");
        // Adding the same listener twice is ignored, which keeps listenerCount in step with the
        // list.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listenerCount++;
        }

        if (lastLocation != null)
            listener.onLocationChanged(lastLocation);
    }

    /**
     * Turns the compass on or off apart from any location search. The flag also decides whether
     * later searches register the sensor.
     */
    public void setRotationEnabled(boolean enabled) {

        rotationRequested = enabled;

        if (rotationRequested && !rotationRegistered) {
            registerRotationListener();
        } else if (!rotationRequested && rotationRegistered) {
            unregisterRotationListener();
        }
    }

    private int getDisplayRotation() {

        Display display = windowManager.getDefaultDisplay();

        return display.getRotation();
    }

    /**
     * Splits the circle into 16 sectors of 22.5 degrees, each centered on its direction, with
     * north wrapping across 0. For example, 350 gives north and 12 gives north-north-east. Exactly
     * 348.75 gives north-north-west, because the north test uses a strict greater-than.
     */
    public static String getCompassDirection(Context context, float bearing) {

        String direction;

        if (bearing > 348.75 || bearing <= 11.25)
            direction = context.getString(R.string.text_direction_north);
        else if (bearing <= 33.75)
            direction = context.getString(R.string.text_direction_north_north_east);
        else if (bearing <= 56.25)
            direction = context.getString(R.string.text_direction_north_east);
        else if (bearing <= 78.75)
            direction = context.getString(R.string.text_direction_east_north_east);
        else if (bearing <= 101.25)
            direction = context.getString(R.string.text_direction_east);
        else if (bearing <= 123.75)
            direction = context.getString(R.string.text_direction_east_south_east);
        else if (bearing <= 146.25)
            direction = context.getString(R.string.text_direction_south_east);
        else if (bearing <= 168.75)
            direction = context.getString(R.string.text_direction_south_south_east);
        else if (bearing <= 191.25)
            direction = context.getString(R.string.text_direction_south);
        else if (bearing <= 213.75)
            direction = context.getString(R.string.text_direction_south_south_west);
        else if (bearing <= 236.25)
            direction = context.getString(R.string.text_direction_south_west);
        else if (bearing <= 258.75)
            direction = context.getString(R.string.text_direction_west_south_west);
        else if (bearing <= 281.25)
            direction = context.getString(R.string.text_direction_west);
        else if (bearing <= 303.75)
            direction = context.getString(R.string.text_direction_west_north_west);
        else if (bearing <= 326.25)
            direction = context.getString(R.string.text_direction_north_west);
        else
            direction = context.getString(R.string.text_direction_north_north_west);

        return direction;
    }

    /**
     * Requires the GPS provider to be enabled and, on API 23 and above, the fine location
     * permission to be granted. Below API 23 the permission is assumed.
     */
    public boolean isGpsAvailable(Context context) {

        boolean hasGpsLocationPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                hasGpsLocationPermission = false;

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasGpsLocationPermission;
    }

    /**
     * Same test as isGpsAvailable, but for the network provider with the coarse location
     * permission.
     */
    public boolean isNetworkAvailable(Context context) {

        boolean hasNetworkLocationPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                hasNetworkLocationPermission = false;

        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && hasNetworkLocationPermission;
    }
}

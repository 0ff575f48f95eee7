/*
 * Collects device positions from the Android LocationManager, or from a GPSGenerator that replays
 * a route, and passes them to registered IPositioningServiceCallback listeners. onLocationChanged
 * updates one shared VehiclePosition under m_lock, calls onNewPosition on each listener and then
 * checkCurrentLocation. That method reports onNewSignificantPosition after a move of 100 m or more
 * and saves the coordinates to SharedPreferences at most once a minute. getLastKnownLocation tries
 * the live position first, then the default coordinates, then the saved ones. Local broadcasts
 * turn the simulator on or off, change its speed and switch on the default coordinates.
 */
package com.solrelio.mapsplugin.service.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrelio.mapsplugin.common.GPSGenerator;
import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.IPositioningService;
import com.solrelio.mapsplugin.common.IPositioningServiceCallback;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.VehiclePosition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides geo position service to get callbacks when Geo updates are
 * delivered.
 */
public class PositionService implements IPositioningService, LocationListener {

    private static final String TAG = "PositionService";
    private static final String s_KeyLatitude = "latitude";
    private static final String s_KeyLongitude = "longitude";
    private static final String s_KeyHasLocation = "hasLocation";
    /**
     * Minimum gap in uptime milliseconds between writes of the significant location to
     * SharedPreferences.
     */
    private static final long PERSISTENT_STORAGE_UPDATE_INTERVAL = 60000;

    private List<IPositioningServiceCallback> m_positionListeners = new ArrayList<IPositioningServiceCallback>();
    private VehiclePosition m_vehiclePos = null;

    static LocationManager m_locManager;
    /**
     * Set to the most recently constructed instance; every requestLocationUpdates and
     * removeUpdates call passes this object as the listener.
     */
    public static PositionService m_me = null;

    private final Object m_lock = new Object();

    private final Context m_context;
    private final SharedPreferences m_persistentStorage;

    private AtomicBoolean m_isLocationUpdatesStarted = new AtomicBoolean(false);

    private Location m_lastSignificantLocation = null;
    /**
     * Distance in meters that a fix must move from the last significant location to count as
     * significant.
     */
    private final float m_minSignificantDistance = 100.0F;

    private GPSGenerator m_simulator = null;
    private List<GeoLocation> m_routeForSimulate = null;
    private long m_speed = DAFAULT_SIM_SPEED;
    private static final long DAFAULT_SIM_SPEED = 27;
    /**
     * Reused output buffer for Location.distanceBetween, whose first element receives the distance
     * in meters.
     */
    private float[] m_checkLocationResults = new float[1];
    /**
     * Set when GPS is found enabled at startup, so that the next fix also delivers the GPS status
     * to listeners.
     */
    private boolean m_shouldSentGPSStatus = false;
    private boolean m_isGPSAvailable = false;
    private boolean m_useDefaultCoord = false;

    private BroadcastReceiver m_receiver;

    /**
     * Uptime of the last SharedPreferences write, or -1 if nothing has been written yet.
     */
    private long m_lastUpdateTimestamp = -1;

    static final int PERMISSION_REQUEST_CODE = 1263;

    public static final double DEFAULT_LOCATION_LATITUDE = 32.70625;
    public static final double DEFAULT_LOCATION_LONGITUDE = -117.15188;

    public PositionService(Context context) {
        m_locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        m_me = this;
        m_speed = NavSDK.getInstance().getGPSSimulatorSpeed();

        m_receiver = new ConnectionHandler();
        m_context = context;
        // The GPS simulator's status, speed and default-coordinates switches arrive as local broadcasts.
        IntentFilter filter = new IntentFilter(NavSDK.BROADCAST_ACTION_GPS_SIMULATOR_STATUS);
        filter.addAction(NavSDK.BROADCAST_ACTION_GPS_SIMULATOR_SPEED);
        filter.addAction(NavSDK.BROADCAST_ACTION_USE_DEFAULT_COORDINATES);
        LocalBroadcastManager.getInstance(context).registerReceiver(m_receiver, filter);

        // The preferences must be opened before getLastKnownLocation runs below. With no position
        // yet and default coordinates off, that call falls back to the saved coordinates.
        m_persistentStorage = m_context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        Location loc = getLastKnownLocation();
        if (loc != null) {
            m_vehiclePos = new VehiclePosition();
            m_vehiclePos.setGeoPosition(new GeoLocation(loc.getLatitude(), loc.getLongitude()));
            m_vehiclePos.setSpeed(loc.getSpeed());
            m_vehiclePos.setHeading(loc.getBearing());
        }
    }

    @Override
    public void startLocationUpdates() {
        // Proceeds only if updates are not already running. The started flag is set only if at
        // least one provider was registered, so without any granted permission a later call tries
        // again.
        if (m_locManager != null && !m_isLocationUpdatesStarted.get()) {
            boolean result = false;

            if (m_locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                m_shouldSentGPSStatus = true;
                m_isGPSAvailable = true;
            }

            if (ActivityCompat.checkSelfPermission(m_context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A minimum time and distance of 0 ask the provider for every update it produces.
                m_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_me);
                result = true;
            }

            if (ActivityCompat.checkSelfPermission(m_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                m_locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, m_me);
                result = true;
            }
            m_isLocationUpdatesStarted.set(result);
        }
    }

    @Override
    public void stopLocationUpdates() {
        if (m_locManager != null) {
            m_locManager.removeUpdates(m_me);
            m_isLocationUpdatesStarted.set(false);
        }
    }

    private void checkCurrentLocation(Location currentLoc) {
        boolean result = false;

        // The first fix, when no significant location exists yet, always counts as significant.
        if (m_lastSignificantLocation != null && currentLoc != null) {
            Location.distanceBetween(m_lastSignificantLocation.getLatitude(),
                    m_lastSignificantLocation.getLongitude(), currentLoc.getLatitude(),
                    currentLoc.getLongitude(), m_checkLocationResults);

            if (m_checkLocationResults.length > 0
                    && m_checkLocationResults[0] >= m_minSignificantDistance)
                result = true;
        }

        if (m_lastSignificantLocation == null || result) {
            m_lastSignificantLocation = currentLoc;
            synchronized (m_lock) {
                for (IPositioningServiceCallback listener : m_positionListeners) {
                    // Listeners get the shared VehiclePosition, not the Location passed in.
                    listener.onNewSignificantPosition(m_vehiclePos);
                }
            }
            // Throttled by uptime: significant fixes at 10 s, 40 s and 75 s write at 10 s and 75 s
            // only. The coordinates are stored as floats.
            if (m_lastUpdateTimestamp == -1
                    || SystemClock.uptimeMillis() - m_lastUpdateTimestamp >= PERSISTENT_STORAGE_UPDATE_INTERVAL) {
                m_persistentStorage.edit().putFloat(s_KeyLatitude, (float) m_lastSignificantLocation.getLatitude()).apply();
                m_persistentStorage.edit().putFloat(s_KeyLongitude, (float) m_lastSignificantLocation.getLongitude()).apply();
                m_persistentStorage.edit().putBoolean(s_KeyHasLocation, true).apply();
                m_lastUpdateTimestamp = SystemClock.uptimeMillis();
            }
        }
    }

    private static final int c_timeHightPrecision = 0;

    @Override
    public Location getLastKnownLocation() {
        // Each call builds a new Location with a fixed accuracy of 10; speed and bearing are set
        // only in the default-coordinates branch.
        Location resultLoc = new Location("GPS");
        resultLoc.setAccuracy(10);

        if (m_vehiclePos == null) {
            if (m_useDefaultCoord) {
                resultLoc.setLatitude(DEFAULT_LOCATION_LATITUDE);
                resultLoc.setLongitude(DEFAULT_LOCATION_LONGITUDE);
                resultLoc.setBearing(0);
                resultLoc.setSpeed(0);
            } else {
                if (m_persistentStorage != null
                        && m_persistentStorage.getBoolean(s_KeyHasLocation, false)) {
                    float latitude = m_persistentStorage.getFloat(s_KeyLatitude, 0);
                    float longitude = m_persistentStorage.getFloat(s_KeyLongitude, 0);

                    resultLoc.setLatitude(latitude);
                    resultLoc.setLongitude(longitude);
                } else {
                    return null;
                }
            }
        } else {
            resultLoc.setLatitude(m_vehiclePos.getGeoPosition().getLatitude());
            resultLoc.setLongitude(m_vehiclePos.getGeoPosition().getLongitude());
        }

        return resultLoc;
    }

    @Override
    public VehiclePosition getCurrentPosition() {
        return m_vehiclePos;
    }

    /**
     * Live updates are stopped and any running generator is halted before a new one starts at the
     * current simulator speed. The route is kept so that a simulator-on broadcast can replay it.
     */
    @Override
    public void setRoute(List<GeoLocation> route) {
        stopLocationUpdates();
        if (m_simulator != null) {
            m_simulator.setIsGenerate(false);
        }
        m_routeForSimulate = route;
        m_simulator = new GPSGenerator(this, m_speed);
        m_simulator.startGenerate(route);
    }

    @Override
    public void removeRoute() {
        if (m_simulator != null) {
            m_simulator.setIsGenerate(false);
            m_simulator = null;
            m_routeForSimulate = null;
        }
        // Picks the best enabled provider with fine accuracy. Both location permissions must be
        // granted before it registers.
        if (m_locManager != null && !m_isLocationUpdatesStarted.get()) {
           Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            String bestProvider = m_locManager.getBestProvider(criteria, true);
            if (ActivityCompat.checkSelfPermission(m_context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(m_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                m_locManager.requestLocationUpdates(bestProvider, 0, 0, m_me);
                Location location = m_locManager.getLastKnownLocation(bestProvider);

                if (location != null) {
                    // Replays the provider's last known fix through the normal update path, so
                    // listeners get a position without waiting for a new one.
                    onLocationChanged(location);
                }
                m_isLocationUpdatesStarted.set(true);
            }
        }
    }

    @Override
    public void registerCallback(IPositioningServiceCallback listener) {
        synchronized (m_lock) {
            if (!m_positionListeners.contains(listener)) {
                m_positionListeners.add(listener);

                // A newly added listener immediately receives the current position, if there is
                // one.
                if (m_vehiclePos != null) {
                    listener.onNewPosition(m_vehiclePos);
                }
            }
        }
    }

    @Override
    public void unRegisterCallback(IPositioningServiceCallback listener) {
        synchronized (m_lock) {
            m_positionListeners.remove(listener);

            // Removing the last listener also stops the platform location updates.
            if (m_positionListeners.size() == 0) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (m_lock) {
            if (m_vehiclePos == null) {
                m_vehiclePos = new VehiclePosition();
            }
            if (m_vehiclePos.getGeoPosition() == null) {
                m_vehiclePos.setGeoPosition(new GeoLocation(location.getLatitude(), location
                        .getLongitude()));
            } else {
                // The existing GeoLocation is updated in place, so every listener receives the
                // same VehiclePosition object, changed on each fix.
                m_vehiclePos.getGeoPosition().setLatitude(location.getLatitude());
                m_vehiclePos.getGeoPosition().setLongitude(location.getLongitude());
            }

            m_vehiclePos.setSpeed(location.getSpeed());
            m_vehiclePos.setHeading(location.getBearing());

            for (IPositioningServiceCallback listener : m_positionListeners) {
                listener.onNewPosition(m_vehiclePos);
                if (m_shouldSentGPSStatus) {
                    listener.onChangeGPSStatus(m_isGPSAvailable);
                    // The flag is cleared inside the loop, so only the first listener in the list
                    // receives the GPS status for this fix.
                    m_shouldSentGPSStatus = false;
                }
            }
        }
        // Runs after the lock is released; checkCurrentLocation takes the lock again only while
        // notifying listeners.
        checkCurrentLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e(TAG, "onProviderDisabled");
        // Only the GPS provider going away changes availability, and each listener is told that
        // GPS is unavailable.
        if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            for (IPositioningServiceCallback listener : m_positionListeners) {
                m_isGPSAvailable = false;
                listener.onChangeGPSStatus(m_isGPSAvailable);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e(TAG, "onProviderDisabled");
        // Restarting re-registers with the providers and checks again whether GPS is enabled.
        stopLocationUpdates();
        startLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e(TAG, "onStatusChanged");
    }

    private class ConnectionHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched case-insensitively against literal names rather than the NavSDK
            // constants used in the filter.
            if (intent.getAction().equalsIgnoreCase(
                    "com.abatatech.gps.simulator.status")) {
                // With the status extra false or missing, the simulator stops and live updates
                // resume. With it true, the remembered route is replayed through setRoute, which
                // stops live updates.
                if(!intent.getBooleanExtra(
                        "com.abatatech.gps.simulator.extended.data", false)) {
                    if (m_simulator != null) {
                        m_simulator.setIsGenerate(false);
                        m_simulator = null;
                    }
                    startLocationUpdates();
                } else {
                    if (m_routeForSimulate != null) {
                        setRoute(m_routeForSimulate);
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(
                    "com.abatatech.gps.simulator.speed")) {
                // Falls back to the default speed of 27 when the extra is missing, and applies the
                // new speed to a running simulator at once.
                m_speed = intent.getLongExtra("com.abatatech.gps.simulator.speed",
                        DAFAULT_SIM_SPEED);
                if(m_simulator != null) {
                    m_simulator.setSpeed(m_speed);
                }
            } else if (intent.getAction().equalsIgnoreCase(
                    "com.abatatech.gps.use.default.coordinates")) {
                m_useDefaultCoord = intent.getBooleanExtra(
                        "com.abatatech.gps.use.default.coordinates.data", false);
                // While no position exists, getLastKnownLocation returns the default coordinates
                // here, so the vehicle position is seeded from them. Listeners are not notified.
                if(m_useDefaultCoord && m_vehiclePos == null) {
                    Location loc = getLastKnownLocation();
                    if (loc != null) {
                        m_vehiclePos = new VehiclePosition();
                        m_vehiclePos.setGeoPosition(new GeoLocation(loc.getLatitude(), loc.getLongitude()));
                        m_vehiclePos.setSpeed(loc.getSpeed());
                        m_vehiclePos.setHeading(loc.getBearing());
                    }
                }
            }
        }
    }

}

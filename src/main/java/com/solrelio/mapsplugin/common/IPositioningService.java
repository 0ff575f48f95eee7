/*
 * Turns location updates on and off and returns the last known location and the current vehicle
 * position. A route of GeoLocations can be set or removed, and listeners can be registered for
 * position and GPS status events.
 */
package com.solrelio.mapsplugin.common;

import android.location.Location;

import java.util.List;

public interface IPositioningService {
    void startLocationUpdates();
    void stopLocationUpdates();
    Location getLastKnownLocation();
    VehiclePosition getCurrentPosition();
    void setRoute(List<GeoLocation> route);
    void removeRoute();
    void registerCallback(IPositioningServiceCallback callback);
    void unRegisterCallback(IPositioningServiceCallback callback);
}

/*
 * Keeps a process-wide map from route alternative index to its list of map points; route
 * calculation fills and clears it, and other code reads it through getRoutes.
 */
package com.solrelio.mapsplugin.service.googlemaps;

import com.solrelio.mapsplugin.common.GeoLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleUtil
{
    private static HashMap<Integer, ArrayList<LatLng>> m_routes = new HashMap<>();

    protected static LatLng geoLocationToLatLng(GeoLocation geoLocation) {
        return new LatLng(geoLocation.getLatitude(), geoLocation.getLongitude());
    }

    public static HashMap<Integer, ArrayList<LatLng>> getRoutes() {
        return m_routes;
    }
    public static void setRoutes(int key, ArrayList<LatLng> routes) {
        m_routes.put(key,routes);
    }

    /**
     * Appends to the list under key, creating an empty list first; e.g. adding 3 points to a key
     * holding 5 leaves 8.
     */
    public static void addRoutes(int key, ArrayList<LatLng> points) {
        if (!m_routes.containsKey(key))
            m_routes.put(key, new ArrayList<LatLng>());
        m_routes.get(key).addAll(points);
    }
}

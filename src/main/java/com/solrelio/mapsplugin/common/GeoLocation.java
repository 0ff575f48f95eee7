/*
 * Carries one point as two doubles with plain getters and setters. The no-argument constructor
 * leaves both values at 0.0, and Gson fills them from JSON.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

/**
 * A mutable latitude/longitude pair in degrees, written by Gson under the keys the page uses.
 */
public class GeoLocation {
    @SerializedName("latitude")
    private double m_latitude;

    @SerializedName("longitude")
    private double m_longitude;

    public GeoLocation() {
    }

    public GeoLocation(double latitude, double longitude) {
        m_latitude = latitude;
        m_longitude = longitude;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public void setLatitude(double latitude) {
        m_latitude = latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }

    @Override
    public String toString() {
        // Builds the same JSON shape by hand, e.g. (52.5, 13.4) gives
        // {"latitude":52.5,"longitude":13.4}; the doubles are formatted by Java's default
        // number-to-string rules.
        return "{\"latitude\":" + m_latitude + ",\"longitude\":" + m_longitude + "}";
    }
}

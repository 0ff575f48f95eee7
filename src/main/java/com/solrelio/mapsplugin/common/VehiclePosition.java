/*
 * Gson maps the three fields to the keys geoPosition, speed and heading, with the GeoLocation
 * written as a nested object. The setters replace values in place, and setGeoPosition stores the
 * given reference itself.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

/**
 * The vehicle's last fix: position, speed in m/s and heading in degrees.
 */
public class VehiclePosition {
    @SerializedName("geoPosition")
    private GeoLocation m_geoPosition;

    @SerializedName("speed")
    private float m_speed;

    @SerializedName("heading")
    private float m_heading;

    public GeoLocation getGeoPosition() {
        return m_geoPosition;
    }

    public void setGeoPosition(GeoLocation geoPosition) {
        m_geoPosition = geoPosition;
    }

    public void setSpeed(float speed) {
        m_speed = speed;
    }

    public float getHeading() {
        return m_heading;
    }

    public void setHeading(float heading) {
        m_heading = heading;
    }
}

/*
 * Holds a GeoLocation together with a street name, serialized by Gson under the keys geolocation
 * and street; the no-argument constructor leaves both null for later setters.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

public class Geocode {
    @SerializedName("geolocation")
    private GeoLocation m_location = null;
    @SerializedName("street")
    private String m_street = null;

    public Geocode(GeoLocation location, String street) {
        m_location = location;
        m_street = street;
    }

    public Geocode() {
    }

    public void setStreet(String street) {
        m_street = street;
    }

    public String getStreet() {
        return m_street;
    }

    public GeoLocation getLocation() {
        return m_location;
    }

    public void setLocation(GeoLocation location) {
        m_location = location;
    }
}

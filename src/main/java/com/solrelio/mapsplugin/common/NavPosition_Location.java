/*
 * Immutable navigation position built from a bare geographic point, a caller-supplied name and a
 * heading, with Gson keys set by the annotations.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

public class NavPosition_Location  implements INavPosition {

    @SerializedName("geolocation")
    private GeoLocation m_location;

    @SerializedName("name")
    private String m_name;

    @SerializedName("heading")
    private double m_heading;

    /**
     * All three values are stored as given; nothing here rejects a null location or name.
     */
    public NavPosition_Location(GeoLocation location, String name, double heading) {
        m_location = location;
        m_name = name;
        m_heading = heading;
    }

    @Override
    public double getHeading() {
        return m_heading;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public GeoLocation getGeoPosition() {
        return m_location;
    }
}

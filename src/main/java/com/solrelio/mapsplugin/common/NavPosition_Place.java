/*
 * Navigation position backed by a Place, taking its name and location from that place.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

public class NavPosition_Place implements INavPosition {

    @SerializedName("place")
    private Place m_place;

    public NavPosition_Place(Place place) {
        m_place = place;
    }

    /**
     * A place carries no heading, so any caller reading a heading from this position type gets an
     * UnsupportedOperationException.
     */
    @Override
    public double getHeading() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        return m_place.getName();
    }

    @Override
    public GeoLocation getGeoPosition() {
        return m_place.getLocation();
    }

    public Place getPlace() {
        return m_place;
    }

}

/*
 * Snapshot of progress along a route: a point, the next maneuver, the distance and time remaining
 * to it and the current street name. Route keeps a list of these as its maneuvers, and Gson maps
 * the fields under the annotated keys.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

public class RoutePosition {

    @SerializedName("position")
    private GeoLocation m_position;

    // Description of the next maneuver in the route
    @SerializedName("nextManeuver")
    private Maneuver m_nextManeuver;

    @SerializedName("distanceToManeuver")
    private double m_distanceToManeuver;

    @SerializedName("timeToManeuver")
    private double m_timeToManeuver;

    @SerializedName("streetName")
    private String m_streetName;

    /**
     * Leaves the position, maneuver and street name null and both remaining amounts at 0.
     */
    public RoutePosition() {
    }

    /**
     * The parameter m_streetName shares the field's name, which is why the assignment below needs
     * this.
     */
    public RoutePosition(GeoLocation position, Maneuver nextManeuver, double distanceToManeuver, double timeToManeuver, String m_streetName) {
        m_position = position;
        m_nextManeuver = nextManeuver;
        m_distanceToManeuver = distanceToManeuver;
        m_timeToManeuver = timeToManeuver;
        // Without this the parameter would be assigned to itself and the field would stay null.
        this.m_streetName = m_streetName;
    }

    /**
     * Distance and time to the maneuver stay 0 and the street name stays null with this
     * constructor.
     */
    public RoutePosition(GeoLocation position, Maneuver nextManeuver) {
        m_position = position;
        m_nextManeuver = nextManeuver;
    }

    public double getDistanceToManeuver() {
        return m_distanceToManeuver;
    }

    /**
     * The parameter shadows the field, so the this prefix is what makes the value reach the field.
     */
    public void setDistanceToManeuver(double m_distanceToManeuver) {
        this.m_distanceToManeuver = m_distanceToManeuver;
    }

    public double getTimeToManeuver() {
        return m_timeToManeuver;
    }

    public void setTimeToManeuver(double m_timeToManeuver) {
        this.m_timeToManeuver = m_timeToManeuver;
    }

    public GeoLocation getPosition() {
        return m_position;
    }

    public void setPosition(GeoLocation position) {
        m_position = position;
    }

    public Maneuver getNextManeuver() {
        return m_nextManeuver;
    }

    public void setNextManeuver(Maneuver nextManeuver) {
        this.m_nextManeuver = nextManeuver;
    }

    public String getStreetName() {
        return m_streetName;
    }

    public void setStreetName(String m_streetName) {
        this.m_streetName = m_streetName;
    }
}

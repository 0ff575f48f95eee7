/*
 * Route between two navigation positions with length, travel time, an identifier, the geometry as
 * a list of points and the maneuver positions along the way. Gson keys come from the annotations,
 * and length is exposed under the key distance.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Route {

    /**
     * Stays -1 when the two-argument constructor is used, so -1 marks a route without an assigned
     * identifier.
     */
    @SerializedName("routeId")
    private int m_routeId = -1;

    @SerializedName("origin")
    private INavPosition m_origin;

    @SerializedName("destination")
    private INavPosition m_destination;

    @SerializedName("distance")
    private int m_length;

    @SerializedName("travelTime")
    private int m_travelTime;

    @SerializedName("shape")
    private List<GeoLocation> m_shape;

    @SerializedName("maneuvers")
    private List<RoutePosition> m_maneuvers;

    /**
     * Only the endpoints are set: length and travel time stay 0, the id stays -1, and shape and
     * maneuvers stay null until their setters are called.
     */
    public Route(INavPosition origin, INavPosition destination){
        m_origin = origin;
        m_destination = destination;
    }

    public Route(INavPosition origin, INavPosition dest, int length, int travelTime, int routeId){
        m_origin = origin;
        m_destination = dest;
        m_length = length;
        m_travelTime = travelTime;
        m_routeId = routeId;
        // Starting with empty lists lets callers read or append to the shape and maneuvers without
        // a null check.
        m_shape = new ArrayList<>();
        m_maneuvers = new ArrayList<>();
    }

    public int getRouteId(){
        return m_routeId;
    }

    /**
     *
     * @return length of the route
     */
    public int getLength(){
        return m_length;
    }

    /**
     *
     * @return travel time of the route
     */
    public int getTravelTime(){
        return m_travelTime;
    }

    public INavPosition getOrigin() { return m_origin; }
    public INavPosition getDestination() { return m_destination; }

    public List<GeoLocation> getShape() {
        return m_shape;
    }

    /**
     * Stores the given list reference itself, so later changes by the caller show up in this
     * route.
     */
    public void setShape(List<GeoLocation> shape) {
        m_shape = shape;
    }

    public List<RoutePosition> getManeuvers() {
        return m_maneuvers;
    }

    public void setManeuvers(List<RoutePosition> m_maneuvers) {
        this.m_maneuvers = m_maneuvers;
    }
}

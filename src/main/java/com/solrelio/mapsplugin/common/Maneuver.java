/*
 * Describes one route maneuver, with its street, type string, angle, distances and times, a
 * command string and a position, serialized by Gson under the key on each field. Each instance
 * gets a numeric id from a static counter when it is constructed.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

public class Maneuver
{
    /**
     * Names the maneuver kinds; the type field itself is a plain String, so nothing in this class
     * ties its value to these names.
     */
    public static enum EManeuverType
    {
        MISSING, CONTINUE_BY_FOOT, DESTINATION_AHEAD, DESTINATION_LEFT,
        DESTINATION_RIGHT, ENTER_FERRY, ENTER_HIGHWAY_AHEAD, ENTER_HIGHWAY_LEFT,
        ENTER_HIGHWAY_RIGHT, ENTER_ROUNDABOUT, EXIT_FERRY, EXIT_HIGHWAY_AHEAD,
        EXIT_HIGHWAY_LEFT, EXIT_HIGHWAY_RIGHT, FORK_LEFT, FORK_RIGHT, HARD_LEFT,
        HARD_RIGHT, LEFT, RIGHT, ROUNDABOUT_EXIT1, ROUNDABOUT_EXIT10, ROUNDABOUT_EXIT2,
        ROUNDABOUT_EXIT3, ROUNDABOUT_EXIT4, ROUNDABOUT_EXIT5, ROUNDABOUT_EXIT6, ROUNDABOUT_EXIT7,
        ROUNDABOUT_EXIT8, ROUNDABOUT_EXIT9, ROUNDABOUT_STRAIGHT, SLIGHT_LEFT, SLIGHT_RIGHT,
        STRAIGHT, U_TURN, U_TURN_RIGHT, MERGE
    }

    @SerializedName("maneuverStreet")
    private String m_maneuverStreet = null;
    @SerializedName("maneuverType")
    private String m_maneuverType = "undefine";
    @SerializedName("maneuverAngle")
    private float m_maneuverAngle = 0;
    @SerializedName("distanceToDest")
    private float m_distanceToDest = 0;
    @SerializedName("distanceToManeuver")
    private float m_distanceToManeuver = 0;
    @SerializedName("timeToDest")
    private float m_timeToDest = 0;
    @SerializedName("timeToManeuver")
    private float m_timeToManeuver = 0;
    /**
     * Both start as empty strings rather than null, so reading them before a setter gives empty
     * text.
     */
    @SerializedName("maneuverCommand")
    private String m_maneuverCommand = "";
    @SerializedName("currentLocation")
    private String m_currentLocation = "";
    @SerializedName("id")
    private long m_id = 0;
    /**
     * Optional position of the maneuver; it stays null until setGeoLocation is called.
     */
    @SerializedName("geoLocation")
    private GeoLocation m_geolocation = null;
    @SerializedName("length")
    private float m_length = 0;

    /**
     * Static, so Gson leaves it out of serialized output, and it is shared by all instances.
     */
    private static long ms_counter = 0;

    public Maneuver(String maneuverStreet, String maneuverType)
    {
        m_maneuverStreet = maneuverStreet;
        m_maneuverType = maneuverType;

        // Incrementing before copying gives ids 1, 2, 3 in construction order within the process.
        ms_counter++;
        m_id = ms_counter;
    }

    public float getDistanceToManeuver()
    {
        return m_distanceToManeuver;
    }

    public void setDistanceToManeuver(float m_distanceToManeuver)
    {
        this.m_distanceToManeuver = m_distanceToManeuver;
    }

    public float getDistanceToDest()
    {
        return m_distanceToDest;
    }

    public void setDistanceToDest(float m_distanceToDest)
    {
        this.m_distanceToDest = m_distanceToDest;
    }

    public float getTimeToManeuver()
    {
        return m_timeToManeuver;
    }

    public void setTimeToManeuver(float m_timeToManeuver)
    {
        this.m_timeToManeuver = m_timeToManeuver;
    }

    public float getTimeToDest()
    {
        return m_timeToDest;
    }

    public void setTimeToDest(float m_timeToDest)
    {
        this.m_timeToDest = m_timeToDest;
    }

    public String getManeuverCommand()
    {
        return m_maneuverCommand;
    }

    public void setManeuverCommand(String m_maneuverCommand)
    {
        this.m_maneuverCommand = m_maneuverCommand;
    }

    public float getManeuverAngle()
    {
        return m_maneuverAngle;
    }

    public void setManeuverAngle(float m_maneuverAngle)
    {
        this.m_maneuverAngle = m_maneuverAngle;
    }

    public String getManeuverStreet()
    {
        return m_maneuverStreet;
    }

    public void setCurrentLocation(String currentLocation)
    {
        m_currentLocation = currentLocation;
    }

    public String getCurrentLocation()
    {
        return m_currentLocation;
    }

    public void setManeuverStreet(String m_maneuverStreet)
    {
        this.m_maneuverStreet = m_maneuverStreet;
    }

    public String getManeuverType()
    {
        return m_maneuverType;
    }

    public void setManeuverType(String m_maneuverType)
    {
        this.m_maneuverType = m_maneuverType;
    }

    public long getId()
    {
        return m_id;
    }

    /**
     * Replaces the counter-assigned id without changing ms_counter, so a later constructor may
     * hand out the same number.
     */
    public void setId(long id)
    {
        this.m_id = id;
    }

    public GeoLocation getGeoLocation()
    {
        return m_geolocation;
    }

    public void setGeoLocation(GeoLocation geoLocation)
    {
        this.m_geolocation = geoLocation;
    }
}

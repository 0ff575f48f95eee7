/*
 * Carries guidance values toward the destination and the next maneuver, plus the vehicle position,
 * under the Gson keys given on each field.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

public class GuidanceInfo
{
    /**
     * The int fields start at -1 and keep that value until a setter or a deserialized key assigns
     * them.
     */
    @SerializedName("timeToDestination")
    private int m_timeToDestination = -1;
    @SerializedName("distToDestination")
    private int m_distToDestination = -1;
    @SerializedName("nextManeuver")
    private Maneuver m_nextManeuver = null;
    @SerializedName("timeToManeuver")
    private int m_timeToManeuver = -1;
    @SerializedName("distToManeuver")
    private int m_distToManeuver = -1;
    @SerializedName("vehiclePosition")
    private VehiclePosition m_vehiclePosition = null;

    /**
     * Creates an empty VehiclePosition, so getVehiclePosition returns non-null unless null is set
     * later. Gson also calls this constructor, so keys absent from the JSON keep these defaults.
     */
    public GuidanceInfo()
    {
        m_vehiclePosition = new VehiclePosition();
    }

    public int getTimeToDestination()
    {
        return m_timeToDestination;
    }

    public void setTimeToDestination(int timeToDestination)
    {
        m_timeToDestination = timeToDestination;
    }

    public int getDistToDestination()
    {
        return m_distToDestination;
    }

    public void setDistToDestination(int m_distToDestination)
    {
        this.m_distToDestination = m_distToDestination;
    }

    public Maneuver getNextManeuver()
    {
        return m_nextManeuver;
    }

    public void setNextManeuver(final Maneuver nextManeuver)
    {
        m_nextManeuver = nextManeuver;
    }

    public int getTimeToManeuver()
    {
        return m_timeToManeuver;
    }

    public void setTimeToManeuver(int m_timeToManeuver)
    {
        this.m_timeToManeuver = m_timeToManeuver;
    }

    public int getDistToManuever()
    {
        return m_distToManeuver;
    }

    public void setDistToManeuver(int m_distToManeuver)
    {
        this.m_distToManeuver = m_distToManeuver;
    }

    public VehiclePosition getVehiclePosition()
    {
        return m_vehiclePosition;
    }

    public void setVehiclePosition(VehiclePosition m_vehiclePosition)
    {
        this.m_vehiclePosition = m_vehiclePosition;
    }
}

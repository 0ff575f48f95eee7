/*
 * Receives guidance events: start and end, progress info, arrival with the destination and its
 * address, off-route detection with a recalculation id, and changes to the maneuver list.
 */
package com.solrelio.mapsplugin.common;

import java.util.List;

public interface IGuidanceServiceCallback {
    void onGuidanceStarted(Route route);
    void onGuidanceFinished();
    void onGuidanceInfo(GuidanceInfo guidanceInfo);
    void onVehicleArrived(int routeId, INavPosition destination, String destinationAddress);
    void onOffRouteDetected(int recalculationId);
    void onManeuversChanged(List<Maneuver> maneuvers);
}

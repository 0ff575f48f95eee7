/*
 * Calculates a route between two positions in a chosen route mode, looks routes up by id and keeps
 * listeners for calculations.
 */
package com.solrelio.mapsplugin.common;

public interface IRoutingService {
    boolean calculateRoute(INavPosition origin, INavPosition destination, ERouteMode routeMode, IRouteCalcCallback callback);
    Route getRouteByID(int routeID);
    void registerRouteCallback(IRouteCalcCallback callback);
    void unRegisterRouteCallback(IRouteCalcCallback callback);
}

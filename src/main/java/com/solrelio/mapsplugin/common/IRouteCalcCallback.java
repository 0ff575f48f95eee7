/*
 * Follows a route calculation from its start through percent progress to the finished Route or an
 * error code.
 */
package com.solrelio.mapsplugin.common;

public interface IRouteCalcCallback {
    boolean onRouteStarted(INavPosition origin, INavPosition destination);
    boolean onRouteProgress(double percent);
    boolean onRouteFinished(Route route);
    int onRouteFailed(int error);
}

/*
 * Starts and stops guidance along a Route, keeps guidance listeners and reports the navigation
 * mode.
 */
package com.solrelio.mapsplugin.common;

public interface IGuidanceService {
    void startGuidance(Route route);
    void stopGuidance();
    void registerCallback(IGuidanceServiceCallback callback);
    void unRegisterCallback(IGuidanceServiceCallback callback);
    ENavigationMode getNavigationMode();
}

/*
 * Told of every new position, of significant positions and of GPS availability changes.
 */
package com.solrelio.mapsplugin.common;

public interface IPositioningServiceCallback {
    void onNewPosition(VehiclePosition position);
    void onNewSignificantPosition(VehiclePosition position);
    void onChangeGPSStatus(boolean isAvailable);
}

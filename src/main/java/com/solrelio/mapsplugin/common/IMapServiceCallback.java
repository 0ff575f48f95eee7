/*
 * Told that a map view was prepared, or failed with an error code.
 */
package com.solrelio.mapsplugin.common;

public interface IMapServiceCallback {
    void onMapViewPrepare(IMapView mapView);
    void onMapViewFailedToPrepare(int x, int y, int error);
}

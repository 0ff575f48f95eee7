/*
 * Prepares a map view at a given position and size, reporting through the callback.
 */
package com.solrelio.mapsplugin.common;

public interface IMapService {
    IMapView prepareMapView(int x, int y, int width, int height, IMapServiceCallback callback);
}

/*
 * Receives a geocode search's start, each result, finish, error and travel duration.
 */
package com.solrelio.mapsplugin.common;

public interface IGeocodeSearchCallback {
    boolean onSearchStarted();
    boolean onGeocodeFound(Geocode geocode);
    boolean onSearchFinished(int totalFoundCount);
    int onSearchError(int error);
    void onDurationCalculated(int seconds);
}

/*
 * Receives a place search's start, each place found, finish and error.
 */
package com.solrelio.mapsplugin.common;

public interface IPlaceSearchCallback {
    boolean onSearchStarted();
    boolean onPlaceFound(Place place);
    boolean onSearchFinished(int reason);
    int onSearchError(int reason);
}

/*
 * Looks up geocodes at a float coordinate, optionally with the travel duration, or computes only
 * the duration; results arrive through the callback.
 */
package com.solrelio.mapsplugin.common;

public interface IGeocodeSearchService {
    void searchGeocode(float latitude, float longitude, boolean calculateDestinationDuration, IGeocodeSearchCallback callback);
    void calculateTimeToDestinationInSeconds(float latitude, float longitude, IGeocodeSearchCallback callback);
}

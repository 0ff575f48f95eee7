/*
 * Searches places near a coordinate by keyword, types and categories, or autocompletes a keyword,
 * with at most numResults results; results arrive through the callback.
 */
package com.solrelio.mapsplugin.common;

public interface IPlaceSearchService {
    void searchByKeyword(float latitude, float longitude, String keyword, String[] types, String[] categories, int numResults, IPlaceSearchCallback callback);
    void autocomplete(float latitude, float longitude, String keyword, int numResults, IPlaceSearchCallback callback);
}

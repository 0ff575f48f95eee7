/*
 * Lists the calls the page side handles for client-app requests. These cover destination search
 * lists, route calculation between two positions, guidance start and stop by route id, map
 * preparation in a rectangle and geocode lookup at a coordinate.
 */
package com.solrelio.mapsplugin.service.wlappservice;

import com.solrelio.mapsplugin.common.ERouteMode;
import com.solrelio.mapsplugin.common.INavPosition;

/**
 * The page side of the client-app services: shows search results, routes and guidance.
 */
public interface IWLAppServiceUIHandler {
	void onShowDestinationList(float latitude, float longitude, String country, String[] searchString, String[] searchTerms, int maxResults);
	void onCalculateRoute(INavPosition navSource, INavPosition navDestination, ERouteMode routeMode);
	void startGuidance(int routeId);
	void stopGuidance();
	void onPrepareMap(int mapX, int mapY, int mapWidth, int mapHeight);
	void onSearchGeocode(float latitude, float longitude, boolean empty);
}

/*
 * Operations a native map view offers to the plugin. MapsPlugin inserts getView() into a WebView's
 * parent and calls setIsShow whenever it shows or hides that view, so isShow follows those calls.
 */
package com.solrelio.mapsplugin.common;

import android.view.MotionEvent;
import android.view.View;

public interface IMapView
{
	View getView();

	boolean isShow();
	void setIsShow(boolean isShow);

	boolean getShouldFollowingLocation();
	void setShouldFollowingLocation(boolean follow);

	void setZoomLevel(int zoomLevel);
	GeoLocation getGeolocation();
	void setGeolocation(GeoLocation geolocation);

	int getZoomLevel();

	boolean isRotateMap();

	boolean setIsRotateMap(boolean isRotateMap);
	void dispatchTouchEvent(MotionEvent event);

	void addRouteLayer(int routeId);
	void removeRouteLayer();

	void addPin(GeoLocation geoPoint);
	void addPin(Place place);

	void setMapCenter(int x, int y);

	EPerspectiveMode getPerspectiveMode();
	void setPerspectiveMode(EPerspectiveMode mode);

	EMapMode getMapMode();
	void setMapMode(EMapMode mode);

	void resizeMap(int x, int y, int width, int height);

	void setOnPinClickCallback(IMapViewCallback callback);
}

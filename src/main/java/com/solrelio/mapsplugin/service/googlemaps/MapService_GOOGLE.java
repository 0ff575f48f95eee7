/*
 * Creates the Google map view for the plugin, built on the WEBLINK context and initialized with
 * the caller's callback before it is returned.
 */
package com.solrelio.mapsplugin.service.googlemaps;

import android.util.Log;

import com.solrelio.mapsplugin.common.IMapService;
import com.solrelio.mapsplugin.common.IMapServiceCallback;
import com.solrelio.mapsplugin.common.IMapView;
import com.solrelio.weblink.sdk.WEBLINK;

public class MapService_GOOGLE implements IMapService {
    private static final String TAG = "MapService_GoogleMaps";

    public MapService_GOOGLE() {
        Log.v(TAG, "ctor ");
    }

    /**
     * Each call builds and initializes a new MapView_GOOGLE, so callers never share a view.
     */
    @Override
    public IMapView prepareMapView(int x, int y, int width, int height, IMapServiceCallback callback) {

        MapView_GOOGLE mapview = new MapView_GOOGLE(WEBLINK.instance.getContext());
        mapview.initialize(callback);

        return mapview;
    }


}

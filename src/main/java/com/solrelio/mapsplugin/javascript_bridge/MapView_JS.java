/*
 * Lets page JavaScript drive map views already created through MapService_JS. Every call takes a
 * map id and looks it up in the SparseArray passed to the constructor. When no map is stored under
 * that id, the call does nothing or returns a default. Most calls go straight to the IMapView on
 * the calling thread, while showHideMapView posts its work to the main looper. Pin clicks come
 * back through a MapViewCallback that writes into m_webView, which setWebView can replace.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.EMapMode;
import com.solrelio.mapsplugin.common.EPerspectiveMode;
import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.IMapView;
import com.solrelio.mapsplugin.common.IMapViewCallback;
import com.solrelio.mapsplugin.common.Place;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class MapView_JS {

    private static final String TAG = "MapView_JS";
    private static String ROTATE_CAR = "rotate_car";
    private static String ROTATE_MAP = "rotate_map";
    /**
     * Holds the array passed in, so maps stored in it later become reachable here.
     */
    private SparseArray<IMapView> m_maps = null;
    private NavServices_JS m_navService = null;
    private WebView m_webView;

    MapView_JS(NavServices_JS navService_js, SparseArray<IMapView> maps, IWebviewWrapper iWebviewWrapper) {
        m_maps = maps;
        m_navService = navService_js;
        m_webView = (WebView) iWebviewWrapper.getWebView();
    }

    @JavascriptInterface
    public void resize(final int mapId, final int x, final int y, final int width, final int height) {
        // Goes straight to resizeMap, so the map is resized on the thread that called the bridge,
        // not on the main looper.
        resizeMap(mapId, x, y, width, height);
    }

    /**
     * First reads the JSON as a Place. A result that is null or has no location is treated like a
     * parse error. The text is then read again as a GeoLocation and wrapped in a Place whose only
     * non-empty text is "Location". Either way the pin is added and the map is moved to its
     * location. If both parses fail, the error is logged and nothing changes.
     */
    @JavascriptInterface
    public void addPin(int mapId, String jsonPlaceOrGeoLocation) {

        IMapView map = m_maps.get(mapId);
        if (map != null) {
            Place destinationPlace = null;
            try {
                Gson gson = new Gson();
                destinationPlace = gson.fromJson(jsonPlaceOrGeoLocation, Place.class);
                if (destinationPlace == null || destinationPlace.getLocation() == null) {
                    throw new JsonSyntaxException("Place has no location");
                }
                map.addPin(destinationPlace);
                map.setGeolocation(destinationPlace.getLocation());
            } catch (JsonSyntaxException e) {
                try {
                    // try parse geolocation instead
                    Gson gson = new Gson();
                    GeoLocation geoLocation = gson.fromJson(jsonPlaceOrGeoLocation, GeoLocation.class);
                    map.addPin(new Place(geoLocation, "", "Location", "", ""));
                    map.setGeolocation(geoLocation);
                } catch (JsonSyntaxException ee) {
                    Log.e(TAG, "Add pin failed with error:" + ee.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Each call hands the map a new MapViewCallback built around this callback name.
     */
    @JavascriptInterface
    public void setOnPinClickCallback(int mapId, String callback) {
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            IMapViewCallback mapViewCallback = new MapViewCallback(callback);
            map.setOnPinClickCallback(mapViewCallback);
        }
    }

    @JavascriptInterface
    public void showHideMapView(final int mapId, final boolean isShow) {
        // The map is looked up on the calling thread, and the show or hide step runs later on the
        // main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        final IMapView map = m_maps.get(mapId);
        if (map != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    m_navService.getOwner().showHideMap(isShow, m_webView, map);
                    // After the owner shows or hides the view, a redraw is requested 100 ms later
                    // and the current perspective mode is set again.
                    map.getView().postInvalidateDelayed(100);
                    EPerspectiveMode perspectiveMode = map.getPerspectiveMode();
                    if (perspectiveMode != null) {
                        map.setPerspectiveMode(perspectiveMode);
                    }
                }
            });
        }
    }

    private void resizeMap(final int mapId, final int x, final int y, final int width, final int height) {

        Handler handler = new Handler(Looper.getMainLooper());
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.resizeMap(x, y, width, height);
        }
    }

    @JavascriptInterface
    public int getZoomLevel(int mapId) {
        // -1 tells the caller that no map has this id.
        int zoomLevel = -1;
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            zoomLevel = map.getZoomLevel();
        }
        return zoomLevel;
    }

    @JavascriptInterface
    public void setZoomLevel(int mapId, int zoomLevel) {
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.setZoomLevel(zoomLevel);
        }
    }

    @JavascriptInterface
    public void setMapCenter(int mapId, int centerX, int centerY) {
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.setMapCenter(centerX, centerY);
        }
    }

    @JavascriptInterface
    public void setGeolocation(int mapId, String jsonGeoLocation) {
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            Gson gson = new Gson();
            try {
                // Malformed JSON is logged and leaves the map as it was.
                GeoLocation geoLocation = gson.fromJson(jsonGeoLocation, GeoLocation.class);
                map.setGeolocation(geoLocation);
            } catch (JsonSyntaxException ee) {
                Log.e(TAG, "Set geolocation failed with error:" + ee.getMessage());
                return;
            }
        }
    }

    @JavascriptInterface
    public boolean setMapRotateType(int mapId, String rotateType) {
        // Only an exact "rotate_map" turns rotation on, while "rotate_car" and any other string
        // turn it off. The map's own result is returned, or false for an unknown id.
        boolean result = false;
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            if (rotateType.equals(ROTATE_MAP)) {
                result = map.setIsRotateMap(true);
            } else {
                result = map.setIsRotateMap(false);
            }

        }
        return result;
    }

    @JavascriptInterface
    public void setShouldFollowingLocation(int mapId, boolean shouldFollowLocation) {
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.setShouldFollowingLocation(shouldFollowLocation);
        }
    }

    @JavascriptInterface
    public boolean getShouldFollowingLocation(int mapId) {
        // False here cannot tell a missing map from a map that does not follow the location.
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            return map.getShouldFollowingLocation();
        }
        return false;
    }

    @JavascriptInterface
    public String getPerspectiveMode(int mapId)
    {
        // Returns the enum constant's name, or null when the map is unknown or has no mode.
        IMapView map = m_maps.get(mapId);
        if (map == null) {
            return null;
        }
        EPerspectiveMode mode = map.getPerspectiveMode();
        if (mode!= null) {
            return mode.name();
        } else {
            return null;
        }
    }

    @JavascriptInterface
    public void setPerspectiveMode(int mapId, String perspectiveMode)
    {
        // The text must match an EPerspectiveMode constant name exactly, case included. An unknown
        // name is logged, and the call returns before the map is looked up.
        EPerspectiveMode mode;
        try {
            mode = EPerspectiveMode.valueOf(perspectiveMode);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Set perspective mode failed with error:" + e.getMessage());
            return;
        }
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.setPerspectiveMode(mode);
        }
    }

    @JavascriptInterface
    public void setMapMode(int mapId, String mapMode)
    {
        // Parsed the same way as the perspective mode, against EMapMode constant names.
        EMapMode mode;
        try {
            mode = EMapMode.valueOf(mapMode);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Set map mode failed with error:" + e.getMessage());
            return;
        }
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.setMapMode(mode);
        }
    }

    @JavascriptInterface
    public void addRouteLayer(int mapId, int routeId)
    {
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.addRouteLayer(routeId);
        }
    }

    @JavascriptInterface
    public void removeRouteLayer(int mapId)
    {
        IMapView map = m_maps.get(mapId);
        if (map != null) {
            map.removeRouteLayer();
        }
    }

    /**
     * Callbacks read m_webView when an event fires, so MapViewCallback objects already installed
     * also write into the new WebView after this call.
     */
    public void setWebView(final WebView webView) {
        m_webView = webView;
    }

    class MapViewCallback implements IMapViewCallback {

        private String m_callback;

        public MapViewCallback(String callback) {
            m_callback = callback;
        }

        @Override
        public void onPinClick(Place place, int posX, int posY) {
            Gson gson = new Gson();

            // Sends the place as JSON plus its screen position; a click at (40, 75) sends "40" and
            // "75".
            String jsonPlace = gson.toJson(place);
            WebViewJSWriter jsWriter = null;

            jsWriter = new WebViewJSWriter(m_webView);
            jsWriter.executeStorageFunction(m_callback, "onPinClick", new String[]{jsonPlace, String.valueOf(posX), String.valueOf(posY)}, false);
        }
    }

}

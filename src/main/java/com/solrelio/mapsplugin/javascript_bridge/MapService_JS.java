/*
 * Creates map views for page JavaScript and keeps them, keyed by integer id, in a SparseArray that
 * getMaps also hands out. prepareMapView returns an id at once and builds the view on the main
 * thread. The MapServiceCallback created with that id stores the view in m_maps when the SDK
 * reports it ready, and tells the page through executeStorageFunction. Touch events received by
 * onMotionEvent are passed on to each shown map in its own coordinates.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.IMapServiceCallback;
import com.solrelio.mapsplugin.common.IMapView;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.google.gson.Gson;

public class MapService_JS {

    private WebView m_webView;
    /**
     * Incremented under a lock on this object, so ids start at 0 and go up by one per
     * prepareMapView call, even for maps that later fail to prepare.
     */
    private int m_nextMapId = 0;
    private SparseArray<IMapView> m_maps;
    private NavServices_JS m_navServices;

    public MapService_JS(NavServices_JS navServices_JS, IWebviewWrapper iWebviewWrapper) {
        m_webView = (WebView) iWebviewWrapper.getWebView();
        m_navServices = navServices_JS;
        m_maps = new SparseArray<>();
    }

    /**
     * The id is returned before the map exists. It enters m_maps only when onMapViewPrepare runs,
     * so until then calls that look it up find nothing. The view is created and added to the owner
     * on the main looper.
     */
    @JavascriptInterface
    public int prepareMapView(final int x, final int y, final int width, final int height, final String callback) {
        final int mapId;
        synchronized (this) {
            mapId = m_nextMapId++;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
              @Override
              public void run() {
              IMapView newMap = NavSDK.getInstance().getMapService().prepareMapView(x, y, width, height, new MapServiceCallback(callback, mapId));

              m_navServices.getOwner().addMap(m_webView, newMap);

              }
          });
        return mapId;
    }

    @JavascriptInterface
    public String getDefaultDistanceUnits() {
        return NavSDK.getInstance().getDistanceUnit();
    }

    @JavascriptInterface
    public String getDefaultGeolocation() {
        // With a position service but no last known location this stays null, and Gson turns it
        // into the string "null".
        GeoLocation actualPosition = null;

        if (NavSDK.getInstance().getPositionService() != null)
        {
            // Get the actual position of the user
            Location lastKnownLocation = NavSDK.getInstance().getPositionService().getLastKnownLocation();
            if (lastKnownLocation != null) {
                actualPosition = new GeoLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            }
        }
        // Fixed fallback position when no position service is available
        else actualPosition = new GeoLocation(32.70625, -117.151880);

        return new Gson().toJson(actualPosition);
    }

    public void onMotionEvent(MotionEvent ev) {
        int size = m_maps.size();
        for (int i = 0; i < size; i++) {
            IMapView map = m_maps.get(i);
            if (map != null && map.isShow()) {
                MotionEvent mapEv = MotionEvent.obtain(ev);
                // Shifts the copy into the map view's own frame: a touch at (300, 200) over a view
                // placed at (100, 50) reaches the map at (200, 150). The copy is recycled after
                // dispatch.
                mapEv.setLocation(ev.getX() - map.getView().getX(),ev.getY() - map.getView().getY());
                map.dispatchTouchEvent(mapEv);
                mapEv.recycle();
            }
        }
    }

    /**
     * Returns the live array, so maps stored later are visible to whoever holds it.
     */
    protected SparseArray<IMapView> getMaps() {
        return m_maps;
    }

    class MapServiceCallback implements IMapServiceCallback {

        private static final String TAG = "MapServiceCallback";
        private String m_callback;
        private int m_mapId;

        public MapServiceCallback(String callback, int mapId) {
            m_callback = callback;
            m_mapId = mapId;
        }

        @Override
        public void onMapViewPrepare(IMapView mapView) {

            synchronized (m_maps) {
                m_maps.put(m_mapId, mapView);
            }
            WebViewJSWriter jsWriter = null;

            Log.v(TAG, "MapServiceCallback : MapView is ready");
            jsWriter = new WebViewJSWriter(m_webView);
            jsWriter.executeStorageFunction(m_callback, "onMapViewPrepare", new String[]{String.valueOf(m_mapId)}, false);
            // NavServices_JS hears that map preparation finished only when NavSDK holds autostart
            // parameters.
            if (NavSDK.getInstance().getAutostartParams()!=null) {
                m_navServices.onMapPrepareFinished();
            }
            Log.v(TAG, "MapServiceCallback : MapView is ready - 2");

        }

        @Override
        public void onMapViewFailedToPrepare(int x, int y, int error) {
            Log.e(TAG, "onMapViewPrepare : An error occured (" + error + ") for map " + m_mapId);
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            // On failure nothing is stored, so the id already given to the page never resolves to
            // a map.
            jsWriter.executeStorageFunction(m_callback, "onMapViewFailedToPrepare", new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(error)}, false);
        }
    }
}

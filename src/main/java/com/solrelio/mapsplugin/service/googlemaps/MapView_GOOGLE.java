/*
 * Wraps a Google Maps view behind the plugin's map-view interface and drives its camera, location
 * marker, place pin and route polyline. Fixes from the navigation SDK's positioning service reach
 * LocationChangeHandler and pass through a LocationInterpolatorAdapter. The adapter hands them
 * back through onNewMockPosition, which moves the marker and camera. Map calls mostly run as
 * Runnables on a Handler and use m_googleMap, which is set only in initialize's asynchronous ready
 * callback, so initialize must come first. Touches and most setters pause auto-centering through
 * m_shouldCenterMapOnNewGPSLocation, and a Timer turns it back on after a timeout while following
 * is enabled; the zoom level is saved in shared preferences.
 */
package com.solrelio.mapsplugin.service.googlemaps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrelio.mapsplugin.R;
import com.solrelio.mapsplugin.common.EMapMode;
import com.solrelio.mapsplugin.common.EPerspectiveMode;
import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.IMapServiceCallback;
import com.solrelio.mapsplugin.common.IMapView;
import com.solrelio.mapsplugin.common.IMapViewCallback;
import com.solrelio.mapsplugin.common.IPositioningServiceCallback;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Place;
import com.solrelio.mapsplugin.common.VehiclePosition;
import com.solrelio.mapsplugin.service.common.ILocationInterpolatorCallback;
import com.solrelio.mapsplugin.service.common.LocationInterpolatorAdapter;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements ILocationInterpolatorCallback so the interpolator adapter registered in initialize
 * can deliver smoothed fixes back through onNewMockPosition.
 */
public class MapView_GOOGLE implements IMapView, ILocationInterpolatorCallback
{
    /**
     * Shared by all instances and incremented by each constructor, so successive map views get
     * Android view ids 0, 1, 2 and so on.
     */
    private static int m_viewId;
    private int m_zorderLevel = 0;
    
    private MapView m_view;
    private int m_width;
    private int m_height;
    /**
     * Null until onMapReady runs; Runnables posted before that dereference it, so callers must
     * wait for onMapViewPrepare.
     */
    private GoogleMap m_googleMap;
    /**
     * Static, so each construction overwrites it and getGoogleApiKey returns the key read by the
     * most recently built instance.
     */
    private static String m_googleApiKey;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so every
     * posted map update runs on that thread in posting order.
     */
    private Handler m_handler = new Handler();
    private static final double MIN_LONGITUDE = -180;
    private static final double MAX_LONGITUDE = 180;
    private static final double MIN_LATITUDE = -90;
    private static final double MAX_LATITUDE = 90;
    private static final String TAG = "MapView_GoogleMaps";
    
    private IMapViewCallback m_onPinClickJSCallback;
    private Timer m_timer = null;
    /**
     * When false, onNewMockPosition returns at once, so neither the marker, the camera nor
     * m_coordinates follow new fixes.
     */
    private AtomicBoolean m_shouldCenterMapOnNewGPSLocation = new AtomicBoolean(true);
    /**
     * Identifies the current timer task so that a task which fires after being replaced can tell
     * it is stale and do nothing.
     */
    private MapUpdateLocationTimerTask m_timerTask = null;
    private boolean m_shouldFollowingLocation = false;
    /**
     * Screen pixel where the tracked position should appear; 0 or any value outside the view falls
     * back to the view's centre in GetPositionAccordingToCenter.
     */
    private int m_mapCenterX = 0;
    private int m_mapCenterY = 0;
    /**
     * getGeolocation returns this same object, so callers holding it see later fixes change it in
     * place.
     */
    private GeoLocation m_coordinates = new GeoLocation(0, 0);
    private AtomicBoolean m_isShow = new AtomicBoolean(false);
    private AtomicBoolean m_isRotateMapAllowed  = new AtomicBoolean(false);
    private EPerspectiveMode m_perspectiveMode;
    private EMapMode m_eMapMode;
    // 2D type of map corresponds to 0 degree tilt
    private static final float MAP_2D_TYPE_ANGLE = 0f;
    // 3D type of map corresponds to 90 degree tilt
    private static final float MAP_3D_TYPE_ANGLE = 90f;
    // Delay after user interaction before the map re-centers on the GPS position
    private static final int MAP_LOCATION_UPDATE_TIME_OUT = 10 * 1000;
    private static final int DEFAULT_ZOOM_LEVEL = 14;

    /**
     * Read by moveCamera for every camera update; no shown method changes m_bearing, so moveCamera
     * always sets bearing 0.
     */
    private float m_tilt = 0;
    private float m_bearing = 0;
    /**
     * Replaced in the constructor by the saved value, and kept within MIN_ZOOM..MAX_ZOOM by
     * setZoomLevel.
     */
    private int m_zoomLevel = DEFAULT_ZOOM_LEVEL;
    /**
     * Private preferences file named after TAG, shared by all instances, so a zoom set on one view
     * is restored by the next one built.
     */
    private final SharedPreferences m_persistentStorage;

    private static final String s_KeyZoomLevel = "ZoomLevel";
    /**
     * setZoomLevel ignores values outside 2..22, and onMapReady also sets MIN_ZOOM as the map's
     * minimum zoom preference.
     */
    private static final int MIN_ZOOM = 2;
    private static final int MAX_ZOOM = 22;
    
    //Pin images
    private BitmapDescriptor m_startPinImage;
    private BitmapDescriptor m_endPinImage;
    private BitmapDescriptor m_placePinImage;
    /**
     * Every icon is scaled to 40 by 40 bitmap pixels whatever the screen density.
     */
    private static final int ICON_SIZE = 40;
    /**
     * Only one place pin exists at a time; addPin removes the old marker before adding the new
     * one.
     */
    private Marker m_placePin = null;
    private Polyline m_routeLine = null;
    private static final int ROUTE_WIDTH = 4;
    private static final int ROUTE_COLOR = Color.rgb(38, 191, 187);
    
    private LocationInterpolatorAdapter m_locationInterpolatorAdapter;
    private LocationChangeHandler m_locationHandler;    
    private Marker m_myLocationMarker;
    /**
     * Metres, as returned by Location.distanceTo.
     */
    private static final float SIGNIFICANT_DISTANCE = 5f;
    private Marker m_startRoutePin;
    private Marker m_endRoutePin;
    /**
     * -1 means no route has been added yet.
     */
    private int m_routeID = -1;
    /**
     * Holds the exact list object from GoogleUtil's route table; isFollowingRoute compares it by
     * reference, not by content.
     */
    private ArrayList<LatLng> m_polylinePoints;
    /**
     * Set true when the map is ready, so the first fix after that is also applied directly, not
     * only through the interpolator.
     */
    private boolean m_isFirstLoad = false;
    /**
     * Lets the anonymous OnMapReadyCallback pass this view to the service callback, since inside
     * it "this" is the callback.
     */
    private MapView_GOOGLE m_me;
    
    //Current location marker icon
    private final BitmapDescriptor m_myLocationAvatarImage;

    //rescale the 'Google' logo on every layout change
    private View.OnLayoutChangeListener m_onLayoutChangeListener = new View.OnLayoutChangeListener() {
        // Registered in onMapReady, after a removal so that repeated ready callbacks never stack
        // duplicate listeners.
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            rescaleGoogleLogo();
        }
    };
    
    /**
     * Registered with the positioning service in initialize; it turns each VehiclePosition into an
     * android Location for the interpolator.
     */
    private class LocationChangeHandler implements IPositioningServiceCallback
    {

        @Override
        public void onNewPosition(VehiclePosition position) 
        {
            try
            {
                // Fixes that arrive before the map is ready are dropped.
                if(m_googleMap == null || position == null)
                {
                    return;
                }   
                
                // Copies latitude, longitude and heading into a Location whose accuracy is fixed
                // at 200 metres, whatever the source reported.
                Location mockLoc = new Location("Mock");
                mockLoc.setLatitude(position.getGeoPosition().getLatitude());
                mockLoc.setLongitude(position.getGeoPosition().getLongitude());
                mockLoc.setBearing(position.getHeading());
                mockLoc.setAccuracy(200);
                
                // The interpolator later calls onNewMockPosition with smoothed fixes derived from
                // this one.
                m_locationInterpolatorAdapter.startReceivingFixes(mockLoc); 
                
                // Gives an immediate marker and camera update for the first fix instead of waiting
                // for the interpolator.
                if(m_isFirstLoad)
                {
                    onNewMockPosition(mockLoc);
                    m_isFirstLoad = false;
                }
            }
            catch(Throwable e)
            {
                // Any Throwable is logged and swallowed, so a malformed position never propagates
                // back into the positioning service.
                Log.e(TAG, "onNewPosition", e);
            }
        }

        @Override
        public void onNewSignificantPosition(VehiclePosition position) {
        }

        @Override
        public void onChangeGPSStatus(boolean isEnabled) {
            // The flag ends up true; the false step only touches the atomic flag, and nothing else
            // happens between the two calls.
            setIsShow(false);
            setIsShow(true);
        }
    }
    
    
    /**
     * Called by the interpolator and also directly with the last known location; it returns
     * without storing anything while auto-centering is paused.
     */
    @Override
    public void onNewMockPosition(Location sender) {
        if(!m_shouldCenterMapOnNewGPSLocation.get()) {
            return;
        }
        // Distance is measured from the previously stored coordinates before they are overwritten;
        // the first fix is measured from (0, 0), which is usually far away, but it still places
        // the marker because none exists yet.
        final Location previousLocation = new Location("GPS");
        previousLocation.setLatitude(m_coordinates.getLatitude());
        previousLocation.setLongitude(m_coordinates.getLongitude());
        final float distance = previousLocation.distanceTo(sender);

        m_coordinates.setLatitude(sender.getLatitude());
        m_coordinates.setLongitude(sender.getLongitude());
        // getGeolocation returns m_coordinates itself, so these two setters write the values just
        // stored again.
        final GeoLocation location = getGeolocation();
        location.setLatitude(sender.getLatitude());
        location.setLongitude(sender.getLongitude());
        // The marker and camera calls run on the Handler's thread, while the distance and
        // coordinates are computed on the caller's thread.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The marker and camera follow only fixes that moved less than 5 m from the last
                // stored position, or any fix while there is no marker yet.
                if(distance < SIGNIFICANT_DISTANCE || m_myLocationMarker == null)
                {
                    if(m_myLocationMarker == null)
                    {
                        // The new marker starts at the centre-adjusted position, and the next
                        // statement at once moves it to the raw fix.
                        m_myLocationMarker = m_googleMap.addMarker(new MarkerOptions().
                                                                   icon(m_myLocationAvatarImage).
                                                                   position(GetPositionAccordingToCenter(new LatLng(m_coordinates.getLatitude(), m_coordinates.getLongitude()))));
                    }
                        
                    m_myLocationMarker.setPosition(GoogleUtil.geoLocationToLatLng(location));
                    if (sender.hasBearing()) {
                        m_myLocationMarker.setRotation(sender.getBearing());
                    }
                    // The camera target is shifted so that the fix lands on the chosen screen
                    // point, not on the view's centre.
                    moveCamera(GetPositionAccordingToCenter(GoogleUtil.geoLocationToLatLng(location)));
                }
                // Runs even for rejected fixes: it saves the zoom, animates to it and calls
                // updateTimer(false).
                setZoomLevel(m_zoomLevel);
            }
        });
    }
    
    /**
     * Builds the view, loads the icons and restores the saved zoom but touches no map; initialize
     * must run before the map can be used.
     */
    public MapView_GOOGLE(Context context) { 
        Log.v(TAG, "ctor context: " + context);
        GoogleMapOptions options = new GoogleMapOptions();

        m_view = new MapView(context, options);
        MapsInitializer.initialize(context);       
        m_view.setId(m_viewId);
        m_viewId++;
        m_width = m_view.getWidth();
        m_height = m_view.getHeight();
        // Overwrites the static key shared by all instances.
        m_googleApiKey = context.getResources().getString(R.string.google_maps_key);

        MapsInitializer.initialize(context);       

        m_startPinImage = loadIcon(context, R.drawable.icon_start, ICON_SIZE);
        m_endPinImage = loadIcon(context, R.drawable.icon_dest, ICON_SIZE);
        m_placePinImage = loadIcon(context, R.drawable.pin_normal, ICON_SIZE);

        m_myLocationAvatarImage = loadIcon(context, R.drawable.icon_car_location, ICON_SIZE);
        m_me = this;
        
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        m_persistentStorage = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        m_zoomLevel = m_persistentStorage.getInt(s_KeyZoomLevel, DEFAULT_ZOOM_LEVEL);
    }
    
    /**
     * Calls onCreate with an empty Bundle and asks for the map asynchronously; the interpolator
     * and position handler are set up at once, before the map is ready.
     */
    @SuppressWarnings("null")
    protected void initialize(final IMapServiceCallback callback)
    {
        Log.v(TAG, "initialize()");
        m_view.onCreate(new Bundle());
        m_view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The view's onResume runs inside the ready callback, so it is resumed only once a
                // map exists.
                m_view.onResume();
                m_view.removeOnLayoutChangeListener(m_onLayoutChangeListener);
                m_view.addOnLayoutChangeListener(m_onLayoutChangeListener);

                ++m_zorderLevel;
                m_googleMap = googleMap;

                m_googleMap.setMinZoomPreference(MIN_ZOOM);
                // A long press builds a Place whose address is the text "lat,lon", for example
                // "48.1,11.5". It reports the press's screen pixel to the pin-click callback and
                // then drops a pin there, replacing any earlier one.
                m_googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() 
                {
                    public void onMapLongClick(LatLng point) 
                    {
                        Point screenPoint = googleMap.getProjection().toScreenLocation(point);
                        
                        Place place = new Place();
                        place.setLocation(new GeoLocation(point.latitude, point.longitude));
                        place.setAddress(point.latitude + "," + point.longitude);
                        
                        if(m_onPinClickJSCallback != null){
                            m_onPinClickJSCallback.onPinClick(place, screenPoint.x, screenPoint.y);
                        }
                        
                        addPin(place);
                    }
                });
 
                // Returning true marks every marker click as handled, so the map's default
                // behaviour of opening an info window and moving the camera never runs.
                m_googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
                {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });
                
                // Seeds the marker and camera with the last known location, if any, before live
                // fixes arrive.
                Location lastLoc = NavSDK.getInstance().getPositionService().getLastKnownLocation();
                if(lastLoc != null)
                {
                    onNewMockPosition(lastLoc);
                }
                // Set after the seeding call, so the next live fix is also applied directly.
                m_isFirstLoad = true;
                
                callback.onMapViewPrepare(m_me);
            }
        });
        // The adapter is replaced on every initialize call, while the position handler below is
        // created and registered only once.
        m_locationInterpolatorAdapter = new LocationInterpolatorAdapter();
        m_locationInterpolatorAdapter.registerCallback(this);
        // The null check stops a second initialize call from registering another callback with the
        // positioning service.
        if(m_locationHandler == null)
        {
            m_locationHandler = new LocationChangeHandler();
            NavSDK.getInstance().getPositionService().registerCallback(m_locationHandler);
        }
    }

    /**
     * Shrinks the watermark view found by its tag to the default density's share of the screen's
     * dpi.
     */
    private void rescaleGoogleLogo() {
        int densityDpi = m_view.getContext().getResources().getDisplayMetrics().densityDpi;
        // For example, at 480 dpi the factor is 160 / 480, or about 0.33, and at 160 dpi it is 1.
        float scaleFactor = DisplayMetrics.DENSITY_DEFAULT / (float)densityDpi;
        View googleWatermark = m_view.findViewWithTag("GoogleWatermark");
        googleWatermark.setScaleX(scaleFactor);
        googleWatermark.setScaleY(scaleFactor);
    }
    
    @Override
    public View getView() {
        return m_view;
    }

    @Override
    public int getZoomLevel() {
        return m_zoomLevel;
    }

    /**
     * Animates the zoom on the Handler's thread and restarts a pending re-centering timer.
     */
    @Override
    public void setZoomLevel(final int zoomLevel){
        // Out-of-range values are ignored silently, and nothing is saved.
        if(zoomLevel > MAX_ZOOM || zoomLevel < MIN_ZOOM){
            return;
        }
        // apply() writes asynchronously, so a crash right after may lose the value.
        m_persistentStorage.edit().putInt(s_KeyZoomLevel, zoomLevel).apply();
        m_zoomLevel = zoomLevel;
        m_handler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                // Reads the field when the Runnable runs, so when several calls are queued each
                // animation uses the latest value.
                m_googleMap.animateCamera(CameraUpdateFactory.zoomTo(m_zoomLevel));
            }
        });
        // With false, updateTimer only restarts a timer that is already running; it starts none
        // otherwise.
        updateTimer(false);
    }

    /**
     * Only stores the point; it takes effect on the next centre-adjusted camera move.
     */
    @Override
    public void setMapCenter(int x, int y)
    {
        m_mapCenterX = x;
        m_mapCenterY = y;
    }
    
    @Override
    public EPerspectiveMode getPerspectiveMode(){
        return m_perspectiveMode;
    }

    @Override
    public void setPerspectiveMode(final EPerspectiveMode perspectiveMode){
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Assigned on the Handler's thread, so getPerspectiveMode may return the old mode
                // until this Runnable has run.
                m_perspectiveMode = perspectiveMode;
                switch(perspectiveMode){
                    case PM_2D:
                        m_tilt = MAP_2D_TYPE_ANGLE;
                        break;
                    case PM_3D:
                        m_tilt = MAP_3D_TYPE_ANGLE;
                        break;
                }
                // Keeps the current target and reapplies the stored bearing and zoom with the new
                // tilt.
                moveCamera(m_googleMap.getCameraPosition().target);
                // The compass is switched off again on every perspective change.
                m_googleMap.getUiSettings().setCompassEnabled(false);
            }
        });
        updateTimer(false);
    }

    @Override
    public EMapMode getMapMode() {
        return m_eMapMode;
    }

    @Override
    public void setMapMode(final EMapMode mapMode) {
        // Only MM_MAP and MM_SATELLITE pass isValidMapMode; any other value, including null, is
        // logged and ignored.
        if (!isValidMapMode(mapMode)) {
            Log.w(TAG, "Map mode not supported: " + mapMode + ". Doing nothing.");
            return;
        }
        m_eMapMode = mapMode;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                switch (mapMode) {
                case MM_MAP:
                    m_googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case MM_SATELLITE:
                    m_googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case MM_HYBRID:
                    m_googleMap.setMapType(3);
                    break;
                }
            }
        });
        updateTimer(false);
    }

    @Override
    public GeoLocation getGeolocation(){
        return m_coordinates;
    }

    @Override
    public void setGeolocation(GeoLocation location){
        // Bounds are inclusive: latitude 90 is accepted, latitude 91 is rejected and logged.
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        if(latitude > MAX_LATITUDE || latitude < MIN_LATITUDE || longitude > MAX_LONGITUDE || longitude < MIN_LONGITUDE){
            Log.e(TAG, "Invalid coordinates. Doing nothing.");
            return;
        }
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The offset is computed inside the Runnable because it reads the camera and
                // projection in effect at that moment.
                final LatLng latLng = GetPositionAccordingToCenter(new LatLng(latitude, longitude));
                m_coordinates.setLatitude(latitude);
                m_coordinates.setLongitude(longitude);
                // Calls the map directly rather than the moveCamera helper, so the current zoom,
                // tilt and bearing are kept.
                m_googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });
        updateTimer(false);
    }

	/**
	 * Runs on the Timer's own thread and turns auto-centering back on once the timeout ends.
	 */
	private class MapUpdateLocationTimerTask extends TimerTask {
		@Override
		public void run() {
			// Locks the same monitor as the synchronized updateTimer, so a task cannot act while a
			// new one is being installed.
			synchronized (MapView_GOOGLE.this) {
				// A task replaced by a later updateTimer call exits here.
				if (m_timerTask != this) {
					return;
				}
				m_shouldCenterMapOnNewGPSLocation.set(true);
				m_timer = null;
			}
		}
	}
	
    /**
     * Fetches the route's points by id, draws them as a polyline with start and end pins and, when
     * the GPS simulator is on, gives the route to the positioning service.
     */
    @Override
    public void addRouteLayer(int routeID) {
    	List<GeoLocation> listGeoLocation = new ArrayList<>();
    	// The id and list are stored even when the id is unknown; in that case the list is null
    	// and the method returns before drawing.
    	m_polylinePoints = GoogleUtil.getRoutes().get(routeID);
    	m_routeID = routeID;
    	
    	if (m_polylinePoints == null)
    	{
    	    return;
    	}
    	
    	for(LatLng loc : m_polylinePoints)
    	{
    		// Points are copied for the simulator only when it is enabled; otherwise the list
    		// stays empty and is not used.
    		if (NavSDK.getInstance().isRouteGPSSimulatorEnabled())
    			listGeoLocation.add(new GeoLocation(loc.latitude, loc.longitude));
    	}

        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the old line first keeps at most one route polyline on the map.
                if( m_routeLine != null)
                {
                    m_routeLine.remove();
                }
                
                // DirectionConverter turns the point list into PolylineOptions with the given
                // width and color.
                PolylineOptions routeOptions = DirectionConverter.createPolyline(m_view.getContext(), m_polylinePoints, ROUTE_WIDTH, ROUTE_COLOR);
                m_routeLine = m_googleMap.addPolyline(routeOptions);
                
                // Assumes the route has at least one point. The start and end pins are added when
                // absent and otherwise moved to the new route's ends.
                addStartPositionPin(m_polylinePoints.get(0));
                addEndPositionPin(m_polylinePoints.get(m_polylinePoints.size() - 1));
                // Turns auto-centering back on so the camera follows the vehicle along the new
                // route.
                m_shouldCenterMapOnNewGPSLocation.set(true);                
            }
        });
        if (NavSDK.getInstance().isRouteGPSSimulatorEnabled())
        	NavSDK.getInstance().getPositionService().setRoute(listGeoLocation);
        if(m_locationHandler == null)
        {
            m_locationHandler = new LocationChangeHandler();
        }
    }

    /**
     * Clears the line and both route pins, tells the positioning service to drop its route and
     * cancels the interpolator, all on the Handler's thread.
     */
    @Override
    public void removeRouteLayer() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_routeLine != null)
                {
                    m_routeLine.remove();
                    m_routeLine = null;
                }
                if(m_startRoutePin != null)
                {
                    m_startRoutePin.remove();
                    m_startRoutePin = null;
                }
                if(m_endRoutePin != null)
                {
                    m_endRoutePin.remove();
                    m_endRoutePin = null;
                }
                NavSDK.getInstance().getPositionService().removeRoute();
                m_locationInterpolatorAdapter.cancelGetLocation();

            }
        });
    }

    /**
     * Forwards the event to the map view before updating the centering state.
     */
    @Override
    public void dispatchTouchEvent(MotionEvent ev) {
        m_view.dispatchTouchEvent(ev);
        // A press pauses auto-centering; 10 ms later updateTimer(true) starts a fresh 10-second
        // timer if following is on, so a tap at time t resumes centering at about t + 10.01 s
        // unless another touch comes first.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            m_shouldCenterMapOnNewGPSLocation.set(false);
            // restart the re-centering timer after a short delay
            m_handler.postDelayed(new Runnable() {
                public void run() {
                    updateTimer(true);
                }
            }, 10);
        }
    }
    
    @Override
    public boolean isShow() {
        return m_isShow.get();
    }
    @Override
    public void setIsShow(boolean isShow) {
        m_isShow.set(isShow);
    }

    @Override
    public boolean isRotateMap() {
        return m_isRotateMapAllowed.get();
    }

    /**
     * Stores the flag without changing the map's gestures, turns auto-centering back on and, if a
     * last location exists, recentres on the stored coordinates at the default zoom.
     */
    @Override
    public boolean setIsRotateMap(boolean isRotateMapAllowed) {
        m_isRotateMapAllowed.set(isRotateMapAllowed);
        m_shouldCenterMapOnNewGPSLocation.set(true);
        // When no location has been known yet, only the flags change.
        if(NavSDK.getInstance().getPositionService().getLastKnownLocation() != null)
        {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    setZoomLevel(DEFAULT_ZOOM_LEVEL);
                    moveCamera(GetPositionAccordingToCenter(GoogleUtil.geoLocationToLatLng(m_coordinates)));
                }
            });
        }
        // Always returns true.
        return true;
    }
    
    
    /**
     * True only while a route id is set and the table still maps it to the same list object seen
     * by addRouteLayer.
     */
    private boolean isFollowingRoute()
    {
        return m_routeID != -1 && m_polylinePoints == GoogleUtil.getRoutes().get(m_routeID);
    }

    /** Add a pin at the specified location and deletes any previous one. */
    @Override
    public void addPin(final GeoLocation geolocation) {
        // The marker is replaced on the Handler's thread, so two quick calls leave only the later
        // pin.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if(m_placePin != null)
                {
                    m_placePin.remove();
                }
                m_placePin = m_googleMap.addMarker(new MarkerOptions().icon(m_placePinImage).
                                                        position(GoogleUtil.geoLocationToLatLng(geolocation)));
            }
        });
    }

    /**
     * Uses only the place's location; its address and other fields are not shown on the map.
     */
    @Override
    public void addPin(Place place) {
        addPin(place.getLocation());
    }
    
    /**
     * Called from the long-press handler; when it is null, long presses still drop a pin.
     */
    @Override
    public void setOnPinClickCallback(IMapViewCallback callback) {
        this.m_onPinClickJSCallback = callback;
    }
    
    /**
     * The field changes at once, but the centering state follows 100 ms later on the Handler's
     * thread.
     */
    @Override
    public void setShouldFollowingLocation(boolean should){
        m_shouldFollowingLocation = should;
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Auto-centering is set to match the flag; when following, the camera jumps to the
                // last known location right away.
                m_shouldCenterMapOnNewGPSLocation.set(m_shouldFollowingLocation);
                if (m_shouldFollowingLocation) {

                    Location lastLocation = NavSDK.getInstance().getPositionService().getLastKnownLocation();
                    if(lastLocation != null){
                        onNewMockPosition(lastLocation);
                    }

                }
            }
        }, 100);
    }

    @Override
    public boolean getShouldFollowingLocation(){
        return m_shouldFollowingLocation;
    }
    
    /**
     * Stores the size at once and applies position and size on the Handler's thread.
     */
    @Override
    public void resizeMap(final int x, final int y, final int width, final int height) {
        m_width = width;
        m_height = height;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Layout is changed only when the view already has LayoutParams, which it gets
                // once it is added to a parent; before that the view is left alone.
                if (m_view.getLayoutParams() != null) {
                    m_view.getLayoutParams().width = width;
                    m_view.getLayoutParams().height = height;
                    m_view.setX(x);
                    m_view.setY(y);
                    m_view.requestLayout();
                }
            }
        });
    }
    
    /**
     * Null until the first instance is constructed.
     */
    public static String getGoogleApiKey() {
        return m_googleApiKey;
    }
        
    /** Restarts the re-centering timer if it was running or if a restart is requested. */
    private synchronized void updateTimer(boolean updateTimer)
    {
        // With false, a running timer is cancelled and rescheduled, and nothing happens when none
        // runs. With true, centering pauses and a new 10-second timer starts if following; if
        // following is off, centering stays paused until another method turns it on.
        boolean timerCancelled = false;
        if(m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
            timerCancelled = true;
        }
        if(updateTimer || timerCancelled){
            m_shouldCenterMapOnNewGPSLocation.set(false);
            if(m_shouldFollowingLocation){
                m_timer = new Timer();
                m_timerTask = new MapUpdateLocationTimerTask();
                m_timer.schedule(m_timerTask, MAP_LOCATION_UPDATE_TIME_OUT);
            }
        }
    }
    
    /**
     * Accepts only MM_MAP and MM_SATELLITE.
     */
    private boolean isValidMapMode(EMapMode mapMode) {
        return (mapMode != null) && (mapMode == EMapMode.MM_SATELLITE ||
                mapMode == EMapMode.MM_MAP);
    }
    
    /**
     * Returns the camera target that puts the given location at the chosen screen point, using a
     * linear lat/lon shift based on the current projection.
     */
    private LatLng GetPositionAccordingToCenter(LatLng location)
    {
        // ensure the central x/y positions are relative to the map's height
        final int width = m_view.getWidth();
        final int height = m_view.getHeight();
        // The default centre is half the view's current size, cut down to whole pixels.
        final int defaultCenterY = (int) (height / 2.0);
        final int defaultCenterX = (int) (width / 2.0);
        // if provided x/y values are missing or are outside the bounds of the
        // map, then use the default centers instead
        final int centerX = m_mapCenterX > 0 && m_mapCenterX < width ? m_mapCenterX : defaultCenterX;
        // Both bounds are strict, so a coordinate of 0 or one equal to the view's size falls back
        // to the default centre.
        final int centerY = m_mapCenterY > 0 && m_mapCenterY < height ? m_mapCenterY : defaultCenterY;
        // get the geolocation at the current center of the map
        LatLng curr = m_googleMap.getCameraPosition().target;
        // get the geolocation at our new center
        LatLng center = m_googleMap.getProjection().fromScreenLocation(new Point(centerX, centerY));
        // Example: target (10, 20), screen point maps to (9.99, 20), location (50, 8), giving
        // latitude 10 - (9.99 - 50) = 50.01 and longitude 20 - (20 - 8) = 8.
        double lat = curr.latitude - (center.latitude - location.latitude);
        double lon = curr.longitude - (center.longitude - location.longitude);
        return new LatLng(lat, lon);
    }
    
    /**
     * Moves instantly, without animation, and sets target, bearing, zoom and tilt together, so any
     * of them changed elsewhere is overwritten.
     */
    private void moveCamera(LatLng position)
    {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        m_googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder
                .target(position).bearing(m_bearing).zoom(m_zoomLevel).tilt(m_tilt).build()));
    }
    
    /**
     * Returns a square icon of newSize pixels, or null if BitmapDescriptorFactory throws a
     * NullPointerException.
     */
    private BitmapDescriptor loadIcon(Context context, int iconID, int newSize)
    {
        BitmapDescriptor iconBitmap;
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),iconID);
        // Passing false turns off bilinear filtering when scaling.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm,
                newSize, newSize , false);
        // BitmapDescriptorFactory needs the maps library to be initialized, which the constructor
        // does before loading icons.
        try {
            iconBitmap = BitmapDescriptorFactory.fromBitmap(resizedBitmap);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        }
        return iconBitmap;
    }
    
    /**
     * Adds the end marker on first use and only moves it after that, so each route shows one end
     * pin.
     */
    private void addEndPositionPin(LatLng loc)
    {
        // Reusing the marker avoids a second end pin when a new route is added without removing
        // the old one.
        if(m_endRoutePin == null)
        {
            m_endRoutePin = m_googleMap.addMarker(new MarkerOptions().
                    icon(m_endPinImage).
                    position(new LatLng(loc.latitude, loc.longitude)));
        }
        else
        {
            m_endRoutePin.setPosition(new LatLng(loc.latitude, loc.longitude));
        }
    }
    
    private void addStartPositionPin(LatLng loc)
    {
        if(m_startRoutePin == null)
        {
            m_startRoutePin = m_googleMap.addMarker(new MarkerOptions().
                    icon(m_startPinImage).
                    position(new LatLng(loc.latitude, loc.longitude)));
        }
        else
        {
            m_startRoutePin.setPosition(new LatLng(loc.latitude, loc.longitude));
        }
    }
    
    /**
     * Repacks ARGB as RGBA with full alpha, dropping the source alpha.
     */
    protected int convertColor(int color) {
        int alpha = 0xff;
        // Example: 0xFF26BFBB becomes (0x26BFBB << 8) | 0xFF = 0x26BFBBFF; the int result is
        // negative whenever red is 0x80 or more.
        return (color & 0xffffff) << 8 | alpha;
    }
    
}

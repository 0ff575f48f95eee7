/*
 * Process-wide holder for the map, guidance, place search, geocode, positioning and application
 * services plus user settings shared across the plugin. Callers get the single instance, call init
 * to build the services and start location updates, read services through the getters, and call
 * terminate to stop updates and drop them. Settings such as language, distance unit, map rotation,
 * GPS simulator state and autostart parameters live on the same instance. terminate does not reset
 * them, so they persist across init and terminate cycles. The GPS broadcast constants are public
 * so senders and receivers can share the action and extra keys.
 */
package com.solrelio.mapsplugin.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.solrelio.mapsplugin.service.common.ApplicationService;
import com.solrelio.mapsplugin.service.common.PositionService;
import com.solrelio.mapsplugin.service.googlemaps.GeocodeSearchService_GOOGLE;
import com.solrelio.mapsplugin.service.googlemaps.GuidanceService_GOOGLE;
import com.solrelio.mapsplugin.service.googlemaps.MapService_GOOGLE;
import com.solrelio.mapsplugin.service.googlemaps.PlaceSearchService_GOOGLE;
import com.solrelio.mapsplugin.service.wlappservice.WLAppServiceManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class NavSDK {

    private static final String TAG = "MapService_TCS";

    public static final String BROADCAST_ACTION_GPS_SIMULATOR_SPEED = "com.abatatech.gps.simulator.speed";

    public static final String EXTENDED_ACTION_DATA_GPS_SIMULATOR_SPEED = "com.abatatech.gps.simulator.speed";

    public static final String BROADCAST_ACTION_GPS_SIMULATOR_STATUS = "com.abatatech.gps.simulator.status";

    public static final String EXTENDED_ACTION_DATA_GPS_SIMULATOR_STATUS = "com.abatatech.gps.simulator.extended.data";

    public static final String BROADCAST_ACTION_USE_DEFAULT_COORDINATES = "com.abatatech.gps.use.default.coordinates";

    public static final String EXTENDED_ACTION_USE_DEFAULT_COORDINATES = "com.abatatech.gps.use.default.coordinates.data";

    /**
     * Fixed at compile time, so the switch in init always takes the GOOGLE branch in this code.
     */
    private static final EMapSDKType MAP_SDK = EMapSDKType.GOOGLE;

    private IMapService m_mapService;
    private IGuidanceService m_guidanceService;
    private IPlaceSearchService m_placeSearchService;
    private IGeocodeSearchService m_geocodeSearchService;
    private IPositioningService m_positionService;
    private IApplicationService m_applicationService;

    /**
     * Atomic flags allow reads and writes from different threads without extra locking; init
     * resets only the rotate-map flag.
     */
    private AtomicBoolean m_isRotateMap = new AtomicBoolean(false);
    private String m_languageCode = "en";
    private String m_distanceUtits = "mi";

    private static NavSDK instance;
    private long m_speed = 27;

    private AtomicBoolean m_isRouteGPSSimulatorEnabled = new AtomicBoolean(false);
    private Uri m_autostartParams;

    private AtomicBoolean m_useDefaultGPSCoordinates=new AtomicBoolean(false);

    private NavSDK() {
    }

    /**
     * Lazily creates the single instance on first call; later calls return the same object.
     */
    public static NavSDK getInstance(){
        if (instance == null){
            instance = new NavSDK();
        }
        return instance;
    }


    /**
     * Returns false only when MAP_SDK matches no case; even then the application service is still
     * created.
     */
    public boolean init(Context context){
        boolean result = true;

        // Initializes WLAppServiceManager, which registers the client-app services
        WLAppServiceManager.getInstance().init();

        // Creating services
        switch (MAP_SDK) {
            case GOOGLE:
                Log.v(TAG, "Creating all services.");

                // Each service is reused if it already exists, so a second init without terminate
                // keeps the same instances rather than replacing them.
                m_mapService = m_mapService!=null?m_mapService:new MapService_GOOGLE();
                m_guidanceService = m_guidanceService!=null?m_guidanceService:new GuidanceService_GOOGLE();
                m_placeSearchService = m_placeSearchService!=null?m_placeSearchService:new PlaceSearchService_GOOGLE();
                m_geocodeSearchService = m_geocodeSearchService!=null?m_geocodeSearchService:new GeocodeSearchService_GOOGLE();
                m_positionService = m_positionService!=null?m_positionService:new PositionService(context);

                // Runs on every init, including a repeated one, so location updates are restarted
                // on the existing position service.
                m_positionService.startLocationUpdates();
                break;
            default:
                result = false;
                break;
        }

        m_isRotateMap.set(false);

        // Created outside the switch so it exists regardless of which map SDK branch ran.
        m_applicationService = m_applicationService!=null?m_applicationService:new ApplicationService();

        return result;
    }

    /**
     * Stops the position service's location updates and drops the references; the getters return
     * null until the next init builds new instances.
     */
    public void terminate() {

        // The null check lets terminate run before init or twice in a row without failing.
        if (m_positionService != null) {
            m_positionService.stopLocationUpdates();
        }
        m_mapService = null;
        m_guidanceService = null;
        m_placeSearchService = null;
        m_positionService = null;
        m_geocodeSearchService = null;
        m_applicationService = null;
    }

    public IMapService getMapService() {
        return m_mapService;
    }

    /**
     * Returns the guidance service cast to IRoutingService; if the stored guidance service does
     * not implement that interface the cast throws ClassCastException, and it returns null after
     * terminate.
     */
    public IRoutingService getRoutingService() {
        return (IRoutingService) m_guidanceService;
    }

    public IPlaceSearchService getPlaceSearchService(){
        return m_placeSearchService;
    }

    public IGeocodeSearchService getGeocodeSearchService() {return m_geocodeSearchService;}

    public IGuidanceService getGuidanceService(){
        return m_guidanceService;
    }

    public IPositioningService getPositionService() {return m_positionService;}

    public IApplicationService getApplicationService() {
        return m_applicationService;
    }

    public boolean isRouteGPSSimulatorEnabled() {
        return m_isRouteGPSSimulatorEnabled.get();
    }

    public void setIsRouteGPSSimulatorEnabled(boolean value){
        m_isRouteGPSSimulatorEnabled.set(value);
    }

    public void setUseDefaultGPSCoordinates(boolean isUse){
        m_useDefaultGPSCoordinates.set(isUse);
    }

    public boolean isUseDefaultGPSCoordinates(){
        return m_useDefaultGPSCoordinates.get();
    }

    public void setGPSSimulatorSpeed(long speed){m_speed = speed;}

    public long getGPSSimulatorSpeed(){
        return m_speed;
    }

    public boolean getIsRotateMap(){
        return m_isRotateMap.get();
    }

    public void setIsRotateMap(boolean value){
        m_isRotateMap.set(value);
    }

    public void setLanguage(String language) {
        m_languageCode = language;
    }

    public String getLanguageCode() {
        return m_languageCode;
    }

    public void setDistanceUnit(String units) {
        m_distanceUtits = units;
    }

    public String getDistanceUnit() {
        return m_distanceUtits;
    }

    public void setAutostartParams(Uri autostartParams){
        m_autostartParams = autostartParams;
    }

    public Uri getAutostartParams(){
        return m_autostartParams;
    }
}

/*
 * Exposes route calculation and route data as a request/response service on the "route" resource
 * path, backed by the NavSDK routing, guidance and position services. onProcessRequest picks a
 * handler from the path, query and request method. It posts that handler on m_handler after a
 * short delay and returns the request ID at once; each handler then replies through the given
 * IServiceResponseNotification. A GET on "route" creates and registers the single RouteCallBack,
 * which keeps the last finished route for the "default" paths and pushes calculation events as
 * JSON to every registered notification handler. A POST on "route" only hands origin and
 * destination to the UI handler, so its outcome reaches callers solely as notifications.
 */
package com.solrelio.mapsplugin.service.wlappservice;

import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.solrelio.mapsplugin.common.ERouteMode;
import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.INavPosition;
import com.solrelio.mapsplugin.common.IRouteCalcCallback;
import com.solrelio.mapsplugin.common.Maneuver;
import com.solrelio.mapsplugin.common.NavPosition_Place;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Place;
import com.solrelio.mapsplugin.common.Route;
import com.solrelio.mapsplugin.common.RoutePosition;
import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceHandler;
import com.solrelio.wlappservices.IServiceNotificationHandler;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both IServiceHandler and IWLAppService; the overridden methods are the entry points
 * from the service framework, and every other method is reached through them.
 */
public class RoutingService implements IServiceHandler, IWLAppService {

    public static final String TAG              = "RoutingService";
    public static final String NAME             = "com.wlservices.solrelio.routingservice";
    public static final String PROVIDER_NAME    = "com.solrelio.autonavapp";
    public static final String RESOURCE_PATH    = "route";
    
    /**
     * Single-element list holding RESOURCE_PATH, filled once by the static block; getProtocols
     * hands out this same list instance.
     */
    public static final List<String> PROTOCOLS  = new ArrayList<String>() ;
    static 
    {
        PROTOCOLS.add(RESOURCE_PATH);
    }

    /**
     * Keys used in JSON replies and notifications; values under ROUTE_EVENT come from RouteEvent
     * and values under ERROR come from Errors.
     */
    public static final String ROUTE_INFO                   = "routeInfo";
    public static final String ORIGIN                       = "origin";
    public static final String DESTINATION                  = "destination";
    public static final String ROUTE_ID                     = "routeID";
    public static final String ROUTE_DISTANCE               = "routeDistance";
    public static final String ROUTE_DURATION               = "routeDuration";
    public static final String LOCATION_NAME                = "name";
    public static final String GEOCOORDINATES               = "geocoordinates";
    public static final String LATITUDE                     = "lat";    
    public static final String LONGITUDE                    = "long";
    public static final String PREVIEW                      = "preview";
    public static final String GEO_POINT                    = "geoPoint";
    public static final String INSTRUCTIONS                 = "instructions";
    public static final String MANEUVERS                    = "maneuvers";
    public static final String MANEUVER_POINT               = "maneuverPoint";
    public static final String DISTANCE                     = "distance";
    public static final String DURATION                     = "duration";
    public static final String TOWARDS_ROAD_NAME            = "towardsRoadName";
    public static final String DETAILS                      = "details";
    public static final String MANEUVER_TYPE                = "maneuverType";
    public static final String DIRECTION                    = "direction";
    public static final String START_LOCATION               = "startLocation";
    public static final String END_LOCATION                 = "endLocation";
    public static final String TRAVEL_DISTANCE              = "travelDistance";
    public static final String TRAVEL_DURATION              = "travelDuration";
    public static final String ERROR                        = "Error";
    public static final String ROUTE_MODE                   = "routeMode";
    public static final String ROUTE                        = "route";
    public static final String ROUTE_LEGS                   = "routeLegs";
    public static final String PERCENTAGE_COMPLETE          = "percentageComplete";
    public static final String ROUTE_EVENT                  = "routeEvent";
    public static final String ERROR_DETAILS                = "errorDetails";
    public static final String ROUTE_RESULT                 = "routeResult";
    public static final String ROUTE_NOTIFICATION           = "routeNotification";
    public static final String ROUTE_POINTS                 = "routePoints";

   
    /**
     * Paths that address the route held by RouteCallBack instead of a numeric route ID; the
     * handlers test for "default" with contains, so any path holding that word takes the stored
     * route.
     */
    public static final String RESOURCE_PATH_ROUTE_ID_DEFAULT  = "route/default";    
    public static final String RESOURCE_PATH_INSTRUCTIONS_DEFAULT  = "route/default/instructions";
    private static final String RESOURCE_PATH_PREVIEW_DEFAULT  = "route/default/preview";

    /**
     * Created lazily by success() and never replaced afterwards, so at most one callback per
     * service instance is registered with the SDK.
     */
    private RouteCallBack m_routeCallBack;
    /**
     * Maps request ID to cancel flag. A present key means the request can still be cancelled; a
     * true value means onCancelRequest was called for it.
     */
    private SparseBooleanArray m_cancelRequestMap   = new SparseBooleanArray();
    /**
     * Subscribers for push notifications on the "route" path; guarded by this service's monitor,
     * which notify also holds while walking the list.
     */
    private ArrayList<IServiceNotificationHandler> m_notificationHandlers   = new ArrayList<IServiceNotificationHandler> ();
    /**
     * Last issued request ID; IDs start at 1 and grow by one, which the range check in
     * onCancelRequest relies on.
     */
    private int m_requestID = 0;    
    /**
     * Bound to the Looper of the thread that constructs the service, so every posted handler runs
     * on that thread, one at a time.
     */
    private Handler m_handler = new Handler();
    
    
    /**
     * Splits the path at the first '?' into resource path and query, so
     * "route/5?returnPreview=true" gives "route/5" and {returnPreview=[true]}. A failing query
     * parse leaves params null, which getRouteInfo treats as no options. Branch order matters:
     * plain "route" is tested first, then paths ending in a digit, then "instructions", then
     * "preview". For example, "route/5/preview" does not reach route info because it ends in a
     * letter. Every reply carries the ID returned here.
     */
    @Override
    public int onProcessRequest(final String path, final ServiceRequest request,
            final IServiceResponseNotification notification) {
        // Registers the ID as cancellable before dispatch; every branch except route info removes
        // that entry again right away.
        final int requestID = getNextRequestID();
        String[] splitString = null;
        if(path!= null && path.contains("?"))
            splitString = path.split("\\?", 2);
        final String resourcePath = (splitString == null)?path:splitString[0];
        
        HashMap<String, List<String>> params = null;
        try {
           // The cast holds because splitQuery builds a LinkedHashMap, which is a HashMap subclass
           // that keeps parameter order.
           params = ( splitString == null) ?null: (HashMap<String, List<String>>) splitQuery(splitString[1]);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }

        Log.e("====>", "getNextRequestID: "+m_requestID+",  path: " + resourcePath + ", request: " + request.toString() + " , method: "+request.getRequestMethod());
        
        if(resourcePath != null) {
            // A POST on "route" starts a calculation; once its entry is deleted here it can no
            // longer be cancelled.
            if(resourcePath.equals(RESOURCE_PATH) && request.getRequestMethod() == ERequestMethod.POST ){
                synchronized (RoutingService.this) { m_cancelRequestMap.delete(requestID); }
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      calculateRoute(requestID, resourcePath, request, notification);                      
                    }
                }, 10);
                return requestID;
            }
            else if(resourcePath.equals(RESOURCE_PATH) && request.getRequestMethod() == ERequestMethod.GET ){
                synchronized (RoutingService.this) { m_cancelRequestMap.delete(requestID); }
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      success(requestID, request, notification);                   
                    }                   
                }, 10);
                return requestID;
            }
            else if(((resourcePath.startsWith(RESOURCE_PATH) && resourcePath.matches(".*[0-9]")) || resourcePath.equals(RESOURCE_PATH_ROUTE_ID_DEFAULT)) && request.getRequestMethod() == ERequestMethod.GET ){
                // Copied into a final local so the anonymous Runnable can capture it.
                final HashMap<String, List<String>> finalParams = params;
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getRouteInfo(requestID, resourcePath, request, notification,finalParams);
                    }
                }, 10);
                return requestID;
             }
            else if(((resourcePath.startsWith(RESOURCE_PATH) && resourcePath.endsWith("instructions")) || resourcePath.equals(RESOURCE_PATH_INSTRUCTIONS_DEFAULT)) && request.getRequestMethod() == ERequestMethod.GET ){
                synchronized (RoutingService.this) { m_cancelRequestMap.delete(requestID); }
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getInstructions(requestID, resourcePath, request, notification);
                    }
                }, 10);
                return requestID;
            }
            else if(((resourcePath.startsWith(RESOURCE_PATH) && resourcePath.endsWith(PREVIEW)) || resourcePath.equals(RESOURCE_PATH_PREVIEW_DEFAULT)) && request.getRequestMethod() == ERequestMethod.GET ) {
                synchronized (RoutingService.this) { m_cancelRequestMap.delete(requestID); }
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getRoutePreview(requestID, resourcePath, request, notification);
                    }
                }, 10);
                return requestID;
            }
            else if(resourcePath.startsWith(RESOURCE_PATH_ROUTE_ID_DEFAULT) && request.getRequestMethod() == ERequestMethod.DELETE ) {
                synchronized (RoutingService.this) { m_cancelRequestMap.delete(requestID); }
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "cancel route");
                        cancelRoute(requestID, resourcePath, request, notification);
                    }
                }, 10);
                return requestID;
            }
        }

        // Anything unmatched, including a null path or a wrong method, fails with
        // UnsupportedRequest after 100 ms. The cancel entry lives until then, so onCancelRequest
        // returns true meanwhile but changes nothing.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (RoutingService.this) 
                {
                    m_cancelRequestMap.delete(requestID);
                }
                notification.onRequestFailed(request, EServiceErrorCode.UnsupportedRequest, null);
            }
        }, 100);
        return requestID;
    }
    
    /**
     * Ignores any route ID in the path and acts only on the route stored by the callback. With a
     * stored route, guidance is stopped and the reply is {"routeID":n}; without one, the reply is
     * an Error of NO_ROUTES_CALCULATED. A JSONException skips the reply entirely.
     */
    protected void cancelRoute(int requestID, String resourcePath,
            ServiceRequest request,
            IServiceResponseNotification notification) {
        
      ServiceResponse response = new ServiceResponse();      
      // m_routeCallBack is created only by success(), so before a GET on "route" no route is
      // stored.
      Route route = (m_routeCallBack == null) ? null : m_routeCallBack.getRoute();
      JSONObject responseJSONObject = new JSONObject();
    
      try {
        if(route != null)
        {
          int routeID = route.getRouteId();
          NavSDK.getInstance().getGuidanceService().stopGuidance();          
          Log.e(TAG, "route has stopped");
          responseJSONObject.put(ROUTE_ID, routeID);
        }
        else
        {
          responseJSONObject.put(ERROR, Errors.NO_ROUTES_CALCULATED.toString());   
        }
        
        response.setRequestID(requestID);
        response.setResponseBody(responseJSONObject.toString().getBytes());
        notification.onResponseReceived(request, response);
        Log.e(TAG, "send message");
      } catch (JSONException e) {
        Log.e(TAG, e.getMessage());
      }        
    }
    
    /**
     * Replies {"Connection":"Success"} before registering, so the caller gets its answer even on
     * the first call. Repeated calls reply the same way but register no second callback, because
     * m_routeCallBack is checked first.
     */
    protected void success(int requestID, ServiceRequest request,
            IServiceResponseNotification notification) {
        ServiceResponse response = new ServiceResponse();
        response.setRequestID(requestID);       
        JSONObject responseJSONObject = new JSONObject();
        
        try {
            responseJSONObject.put("Connection","Success");
        } catch (JSONException e) {
          Log.e(TAG, e.getMessage());
        }
        
        response.setResponseBody(responseJSONObject.toString().getBytes());
        notification.onResponseReceived(request, response);
        
        if(m_routeCallBack == null) {
          m_routeCallBack = new RouteCallBack(this);
          NavSDK.getInstance().getRoutingService().registerRouteCallback(m_routeCallBack);
        }
    }
    
    /**
     * Sends one byte array, encoded in the platform default charset, to each subscriber under the
     * "route" path. The loop runs under this service's monitor, so register and unregister calls
     * from other threads wait until it ends.
     */
    private void notify(final String notification) {
                synchronized(RoutingService.this)
                {                      
                    byte[] buffer = notification.getBytes();
                    for(IServiceNotificationHandler handler: m_notificationHandlers)
                    {                
                        handler.onNotification("route", buffer);
                    } 
                }
    }

    /**
     * A path containing "default" takes the callback's stored route; otherwise the first segment
     * after "route/" is the ID. For example, "route/7/preview" splits to ["", "7/preview"], then
     * to ["7", "preview"], giving ID 7. A non-numeric ID leaves route null and yields the
     * NO_ROUTES_CALCULATED error. The reply is {"preview":{"routePoints":[...]}} and is sent only
     * when no JSONException occurs.
     */
    protected void getRoutePreview(int requestID, String resourcePath,
            ServiceRequest request, IServiceResponseNotification notification) {
      Route route = null;
      if(resourcePath.contains("default"))
      {
        route = (m_routeCallBack == null) ? null : m_routeCallBack.getRoute();
      }
      else
      {
        String[] routeArray = resourcePath.split("route/");
        // Guards paths without "route/", such as "routepreview"; those leave a single element and
        // therefore no ID.
        String[] routeSegments = (routeArray.length > 1) ? routeArray[1].split("/") : new String[0];
        if(routeSegments.length > 0)
        {
          try {
            int routeID = Integer.parseInt(routeSegments[0]);
            route = NavSDK.getInstance().getRoutingService().getRouteByID(routeID);
          } catch (NumberFormatException e) {
            Log.e(TAG, "invalid route ID: " + routeSegments[0]);
          }
        }
      }
      
      JSONObject responseJSON = new JSONObject();
      
      try {
                
        if(route != null)
        {     
          JSONObject previewJSON = new JSONObject();
          JSONArray previewRoutePoints = getRoutePreviewsAsJSONArray(route);
          previewJSON.put(ROUTE_POINTS, previewRoutePoints);
          responseJSON.put(PREVIEW, previewJSON);                      
        } else {
          responseJSON.put(ERROR, Errors.NO_ROUTES_CALCULATED.toString());   
        }
        
        ServiceResponse response = new ServiceResponse();
        response.setRequestID(requestID);
        response.setResponseBody(responseJSON.toString().getBytes());
        notification.onResponseReceived(request, response);
      } 
      catch (JSONException e) {
        Log.e(TAG, e.getLocalizedMessage());
      }           
                
    }
    
    /**
     * Same route lookup as getRoutePreview. The reply wraps the single-leg array from
     * getInstructionsAsJSONArray under instructions.routeLegs.
     */
    protected void getInstructions(int requestID, String resourcePath,
            ServiceRequest request, 
            IServiceResponseNotification notification) {
      Route route = null;
      if(resourcePath.contains("default"))
      {
        route = (m_routeCallBack == null) ? null : m_routeCallBack.getRoute();
      }
      else
      {
        String[] routeArray = resourcePath.split("route/");
        String[] routeSegments = (routeArray.length > 1) ? routeArray[1].split("/") : new String[0];
        if(routeSegments.length > 0)
        {
          try {
            int routeID = Integer.parseInt(routeSegments[0]);
            route = NavSDK.getInstance().getRoutingService().getRouteByID(routeID);
          } catch (NumberFormatException e) {
            Log.e(TAG, "invalid route ID: " + routeSegments[0]);
          }
        }
      }
      
      JSONObject responseJSON = new JSONObject();
      
      try {
              
        if(route != null)
        {              
          JSONArray instructionsJSONARray = getInstructionsAsJSONArray(route);
          JSONObject routeLegsJSON = new JSONObject();
          routeLegsJSON.put(ROUTE_LEGS, instructionsJSONARray);
          responseJSON.put(INSTRUCTIONS, routeLegsJSON);                 
        } else {
          responseJSON.put(ERROR, Errors.NO_ROUTES_CALCULATED.toString());   
        }
      } 
      catch (JSONException e) {         
        Log.e(TAG, e.getLocalizedMessage());
      }          
    
      // Unlike getRoutePreview, the reply is sent even after a JSONException, carrying whatever
      // keys were set before it.
      ServiceResponse response = new ServiceResponse();
      response.setRequestID(requestID);
      response.setResponseBody(responseJSON.toString().getBytes());
      notification.onResponseReceived(request, response);
    }
    
    
    /**
     * Reads and removes the cancel flag in one locked step. A flag set by onCancelRequest before
     * this runs suppresses the whole reply, and a cancel arriving afterwards finds no entry and
     * returns false. The ID is the whole remainder after "route/", so "route/12" gives 12, while
     * "route/1/2" is not a number and yields the error reply. returnInstructions=true adds
     * routeLegs and returnPreview=true adds routePoints at top level beside routeInfo. Only the
     * first value of each option counts, and it must be exactly "true".
     */
    protected void getRouteInfo(int requestID, String resourcePath,
            ServiceRequest request,
            IServiceResponseNotification notification,
            HashMap<String, List<String>> params) {            
          
        boolean cancelRequest = false;
        synchronized(RoutingService.this) 
        {
          // SparseBooleanArray.get yields false for an absent key, so an entry that was already
          // removed counts as not cancelled.
          cancelRequest = m_cancelRequestMap.get(requestID);
          m_cancelRequestMap.delete(requestID);
        }
        
        if(!cancelRequest) {
            Log.e(TAG, "called getRouteInfo()");
            Route route = null;
            
            if(resourcePath.contains("default"))
            {
              route = (m_routeCallBack == null) ? null : m_routeCallBack.getRoute();
            }
            else
            {
              String[] routeArray = resourcePath.split("route/");
              if(routeArray.length > 1)
              {
                String routeNo = routeArray[1];
                try {
                  int routeID = Integer.parseInt(routeNo);
                  route = NavSDK.getInstance().getRoutingService().getRouteByID(routeID);
                } catch (NumberFormatException e) {
                  Log.e(TAG, "invalid route ID: " + routeNo);
                }
              }
            }
            
          JSONObject responseJSON = new JSONObject();
          
          try {            
            
            if(route != null)
            {              
              if(params != null && params.containsKey("returnInstructions") && "true".equals(params.get("returnInstructions").get(0)))
              {
                JSONArray instructionsJSONARray = getInstructionsAsJSONArray(route);
                responseJSON.put(ROUTE_LEGS, instructionsJSONARray);
              }
              if(params != null && params.containsKey("returnPreview") && "true".equals(params.get("returnPreview").get(0)))
              {
                JSONArray previewRoutePoints = getRoutePreviewsAsJSONArray(route);
                responseJSON.put(ROUTE_POINTS, previewRoutePoints);
              }                                
            
              JSONObject routeInfoJSON = new JSONObject();
              // Origin and destination are stored as the JSON text produced by formatNavPosition,
              // so they appear as quoted strings rather than nested objects. When
              // formatNavPosition returns null, org.json put drops the key.
              routeInfoJSON.put(ORIGIN, formatNavPosition(route.getOrigin()));
              routeInfoJSON.put(DESTINATION, formatNavPosition(route.getDestination()));
              routeInfoJSON.put(ROUTE_ID, route.getRouteId());
              routeInfoJSON.put(ROUTE_DISTANCE, route.getLength());
              routeInfoJSON.put(ROUTE_DURATION, route.getTravelTime());
            
              responseJSON.put(ROUTE_INFO, routeInfoJSON);               
            } else {
              responseJSON.put(ERROR, Errors.NO_ROUTES_CALCULATED.toString());   
            }
          } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
          }
          
          ServiceResponse response = new ServiceResponse();
          response.setRequestID(requestID);
          response.setResponseBody(responseJSON.toString().getBytes());
          notification.onResponseReceived(request, response);
        }                   
    }
    
    /**
     * Builds {"name":...,"geoPoint":{"lat":...,"long":...}} and returns its text, so callers embed
     * a string, not an object. Returns null on JSONException, for example when a coordinate is
     * NaN, which org.json rejects.
     */
    private String formatNavPosition(INavPosition position) 
    {
        try 
        {
            JSONObject locationJSON = new JSONObject();
            locationJSON.put(LOCATION_NAME, position.getName());
            
            JSONObject geoPoint = new JSONObject();
            geoPoint.put(LATITUDE, position.getGeoPosition().getLatitude());
            geoPoint.put(LONGITUDE, position.getGeoPosition().getLongitude());
            locationJSON.put(GEO_POINT, geoPoint);
                    
            return locationJSON.toString();
          }catch(JSONException e) {
            return null;
        } 
    }

    /**
     * The request body is form-encoded, for example
     * destination[name]=A&destination[address]=B&destination[geocoordinates][latitude]=48.1&destination[geocoordinates][longitude]=11.5&routeMode=1.
     * The origin is always the device's current position. No reply is sent through notification
     * here, so the outcome can reach a caller only through RouteCallBack notifications. A missing
     * destination key or a bad number ends in the catch-all, and no calculation starts.
     */
    protected void calculateRoute(int requestID, String resourcePath,
            ServiceRequest request,
            IServiceResponseNotification notification) {
              try {                
          Log.e(TAG, new String(request.getRequestBody()));
          
            HashMap<String, List<String>> params = (HashMap<String, List<String>>)splitQuery(new String(request.getRequestBody()));
            Object[] key = params.keySet().toArray();
            for(int i=0; i< params.keySet().size(); i++)
            {
              Log.e(TAG, key[i].toString());
            }
                                      
          //parse destination
          String destinationName = params.get("destination[name]").get(0);
          String destinationAddress = params.get("destination[address]").get(0);
          double latitude = Double.parseDouble(params.get("destination[geocoordinates][latitude]").get(0));
          double longitude = Double.parseDouble(params.get("destination[geocoordinates][longitude]").get(0));
          GeoLocation location = new GeoLocation(latitude, longitude);
          Place place = new Place();
          place.setName(destinationName);
          place.setAddress(destinationAddress);
          place.setLocation(location);                    
          NavPosition_Place destination = new NavPosition_Place(place);
          
          // This default holds when routeMode is absent: params.get then returns null, and the
          // NullPointerException is swallowed below. A non-numeric or out-of-range index throws a
          // different exception, which reaches the outer catch and aborts the calculation.
          ERouteMode routeMode = ERouteMode.RM_FASTEST ;
 
          try
          {
            int routeModeIndex = Integer.parseInt(params.get("routeMode").get(0));
            // The parsed index selects ERouteMode.values()[index], so routeMode=1 picks the second
            // constant. Only RM_FASTEST and RM_SHORTEST are passed on; any other constant falls
            // back to RM_FASTEST.
            switch (ERouteMode.values()[routeModeIndex]) {
            case RM_FASTEST:
              routeMode = ERouteMode.RM_FASTEST;
              break;
            case RM_SHORTEST:
              routeMode = ERouteMode.RM_SHORTEST;
              break;
            default:
              routeMode = ERouteMode.RM_FASTEST;
              break;
            }
          }
          catch (NullPointerException e)
          {
          }
          
          
          Place originPlace =  new Place();
          // The origin gets only a name and a location, with no address.
          originPlace.setName("origin");
          originPlace.setLocation(NavSDK.getInstance().getPositionService().getCurrentPosition().getGeoPosition());
          NavPosition_Place origin =  new NavPosition_Place(originPlace);
          // Hands origin, destination and mode to the UI handler; nothing here waits for or
          // reports the result.
          WLAppServiceManager.getInstance().getUIHandler().onCalculateRoute(origin, destination, routeMode);
        } catch (Exception e) {
          Log.e(TAG, "error " + e.getLocalizedMessage());
        } 
    }
    
    /**
     * Splits on '&' and on the first '=' of each pair, URL-decoding key and value as UTF-8.
     * Repeated keys collect their values in order, and keys keep first-seen order: "a=1&a=2&b"
     * gives {a=[1,2], b=[null]}. A pair with no value ("a=") or no '=' stores a null value. A pair
     * starting with '=' keeps its whole text, undecoded, as the key. A malformed escape such as
     * "%zz" makes URLDecoder throw IllegalArgumentException to the caller.
     */
    public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
      final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
      final String[] pairs = query.split("&");
      for (String pair : pairs) {
          final int idx = pair.indexOf("=");
          final String key = (idx>0) ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
          
          
          if (!query_pairs.containsKey(key)) {
              query_pairs.put(key, new LinkedList<String>());
          }
          final String value = ((idx > 0) && pair.length()>(idx + 1)) ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8"): null;
          query_pairs.get(key).add(value);
      }
      return query_pairs;
    }
    
    /**
     * Pre-increments, so the first ID is 1 and an ID of 0 is never issued.
     */
    private int getNextRequestID() {
        ++m_requestID;                
        // An entry exists from issue until getRouteInfo, the unsupported path or a branch that
        // cannot be cancelled removes it. Only while it exists can the request be cancelled.
        m_cancelRequestMap.put(m_requestID, false);        
        return m_requestID;
    }
    
    /**
     * Returns an array with exactly one leg covering the whole route. The leg holds its start and
     * end as formatNavPosition text, the total length and travel time, and a maneuvers array. Each
     * maneuver pairs a RoutePosition's point, distance and time to the maneuver and street name
     * with the command, type and angle of its next maneuver. A JSONException stops the loop, but
     * the partly filled leg is still returned.
     */
    private JSONArray getInstructionsAsJSONArray(Route route)
    {
      JSONObject legsJSONObj = new JSONObject();
      try {
        legsJSONObj.put(START_LOCATION, formatNavPosition(route.getOrigin()));                
        legsJSONObj.put(END_LOCATION, formatNavPosition(route.getDestination()));        
        legsJSONObj.put(TRAVEL_DISTANCE, route.getLength());                    
        legsJSONObj.put(TRAVEL_DURATION, route.getTravelTime());                                
          JSONArray maneuversJSONArray = new JSONArray();
          // step - extract each individual maneuver
          List<RoutePosition> routePositions = route.getManeuvers();
         
          for (RoutePosition position:routePositions) 
          {
            JSONObject maneuversJSON = new JSONObject();
            GeoLocation maneuverLocation = position.getPosition();
            JSONObject maneuverPoint = new JSONObject();
            maneuverPoint.put(LATITUDE, maneuverLocation.getLatitude());
            maneuverPoint.put(LONGITUDE, maneuverLocation.getLongitude());
            maneuversJSON.put(MANEUVER_POINT, maneuverPoint);
            maneuversJSON.put(DISTANCE, position.getDistanceToManeuver());
            maneuversJSON.put(DURATION, position.getTimeToManeuver());
            maneuversJSON.put(TOWARDS_ROAD_NAME, position.getStreetName());
            Maneuver nextManeuver = position.getNextManeuver();
            maneuversJSON.put(DETAILS, nextManeuver.getManeuverCommand());
            maneuversJSON.put(MANEUVER_TYPE, nextManeuver.getManeuverType());
            maneuversJSON.put(DIRECTION, nextManeuver.getManeuverAngle());
            maneuversJSONArray.put(maneuversJSON);                           
          }    
          legsJSONObj.put(MANEUVERS, maneuversJSONArray);                   
      } catch (JSONException e ) {
          e.printStackTrace();
      }
      JSONArray legsJSONArr = new JSONArray();
      legsJSONArr.put(legsJSONObj);
      return legsJSONArr;
    }    
    
    /**
     * Turns the route shape into [{"lat":...,"long":...}, ...] in shape order. An empty shape
     * gives an empty array, and a JSONException returns the points added so far.
     */
    private JSONArray getRoutePreviewsAsJSONArray(  Route route)
    {
      List<GeoLocation> routePoints = route.getShape();
      JSONArray routePointsJSONArr = new JSONArray();
      try{
        for(GeoLocation routePoint : routePoints)
        {
          JSONObject routePointJSON = new JSONObject();
          routePointJSON.put(LATITUDE, routePoint.getLatitude());
          routePointJSON.put(LONGITUDE, routePoint.getLongitude());
          routePointsJSONArr.put(routePointJSON); 
        }
           
      } catch (JSONException e ) {
          e.printStackTrace();
      }
      return routePointsJSONArr;
    }   

    /**
     * Only marks the request; the flag takes effect solely in getRouteInfo, which then sends no
     * reply. Returns true when the ID has been issued and its entry still exists, for example a
     * route-info request within its 10 ms delay or an unsupported one within 100 ms. Other
     * requests lose their entry at dispatch, so cancelling them returns false.
     */
    @Override
    public boolean onCancelRequest(int requestID) {
        boolean retValue = true;
        if( requestID > 0 && requestID <= m_requestID && m_cancelRequestMap.indexOfKey(requestID)>= 0)
        {
            m_cancelRequestMap.put(requestID, true);
            retValue = true;
        }
        else
        {
            retValue = false;
        }
        
        return retValue;
    }
    

    
    /**
     * Accepts subscriptions only for exactly "route"; other paths and nulls are ignored without
     * error. The list allows duplicates, so a handler registered twice receives every notification
     * twice until it is unregistered twice.
     */
    @Override
    public void registerForNotification(final String sourcePath,
            final IServiceNotificationHandler handler) {
        if(sourcePath != null && handler != null && sourcePath.compareTo(RESOURCE_PATH) == 0)
        {
                    synchronized(RoutingService.this)
                    {
                        m_notificationHandlers.add(handler);
                        Log.e(TAG, handler.toString() + " " + handler.getClass().getName());        
                    }
        }
        Log.e(TAG, "Number of registered handlers " + m_notificationHandlers.size());        
    }
    

    /**
     * ArrayList.remove drops one occurrence, matched by equals; an unknown handler is ignored.
     */
    @Override
    public void unregisterFromNotification(final String sourcePath,
        final IServiceNotificationHandler handler) {
        if(sourcePath != null && handler != null && sourcePath.compareTo(RESOURCE_PATH) == 0)
        {
                    synchronized(RoutingService.this)
                    {
                      m_notificationHandlers.remove(handler);                
                    }
        }                       
    }
    

    /**
     * Drops every subscriber regardless of path; the route callback stays registered with the SDK.
     */
    @Override
    public void removeAllNotifications() {
                synchronized(RoutingService.this)
                {
                  m_notificationHandlers.clear();
                }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProviderName() {
       return PROVIDER_NAME;  
    }

    @Override
    public String getResourcePath() {
        return RESOURCE_PATH;
    }
   
    @Override
    public List<String>  getProtocols() {        
        return PROTOCOLS;
    } 

    
    /**
     * Receives route calculation events from the SDK routing service it was registered with and
     * turns each into JSON sent through the owning service's notify. It also keeps the last
     * finished route, which every "default" path and cancelRoute read. A new calculation replaces
     * that route only when it finishes, so a failed one leaves the previous route in place.
     */
    public class RouteCallBack implements IRouteCalcCallback {

      private Route m_route;
      /**
       * Explicit reference to the owning service; as an inner class it also has the implicit one,
       * which calls to formatNavPosition use.
       */
      private RoutingService m_routingService;
      
      public RouteCallBack(  RoutingService routingService)
      {
        m_routingService = routingService;
      }
      
      public Route getRoute() {
        return m_route;
      }
      
      
      private void sendNotification(String message) {
        m_routingService.notify(message);
      }
      
      /**
       * Notifies {"routeNotification":{"routeEvent":"ROUTE_STARTED"}} without origin or
       * destination, and always returns true.
       */
      @Override
      public boolean onRouteStarted(INavPosition origin, INavPosition destination) {
          Log.e(TAG, "route calc started");          
          try {
              JSONObject notification = new JSONObject();
              JSONObject notificationEvent = new JSONObject();
              notificationEvent.put(ROUTE_EVENT, RouteEvent.ROUTE_STARTED.toString());
              notification.put(ROUTE_NOTIFICATION,  notificationEvent);
              sendNotification(notification.toString());
          } catch (JSONException e) {
              Log.e(TAG, e.getLocalizedMessage());
          }
          return true;
      }

      /**
       * Forwards the completion percentage as given, for example
       * {"routeNotification":{"routeEvent":"ROUTE_PROGRESS","percentageComplete":42.0}}.
       */
      @Override
      public boolean onRouteProgress(double dCompletePercent) {
          Log.e(TAG, "route progess");
          try {
              JSONObject notification = new JSONObject();
              JSONObject notificationEvent = new JSONObject();
              notificationEvent.put(ROUTE_EVENT, RouteEvent.ROUTE_PROGRESS.toString());
              notificationEvent.put(PERCENTAGE_COMPLETE, dCompletePercent);
              notification.put(ROUTE_NOTIFICATION,  notificationEvent);
              sendNotification(notification.toString());
          } catch (JSONException e) {
              Log.e(TAG, e.getLocalizedMessage());
          }
          return true;
      }

      /**
       * Stores the route first, so a request answered afterwards sees it. It then sends two
       * notifications in order: a routeResult with origin, destination and a route summary, and a
       * routeNotification with ROUTE_FINISHED and the route ID. Each is built in its own try, so a
       * failure in the first does not stop the second.
       */
      @Override
      public boolean onRouteFinished(Route route) {
          m_route = route;                    
          JSONObject routeResult = new JSONObject();
          try {
              routeResult.put(ORIGIN, formatNavPosition(route.getOrigin()));
              routeResult.put(DESTINATION, formatNavPosition(route.getDestination()));
              JSONObject routeJSONInfo = new JSONObject();
              routeJSONInfo.put(ROUTE_ID, route.getRouteId());
              routeJSONInfo.put(ROUTE_DISTANCE, route.getLength());
              routeJSONInfo.put(ROUTE_DURATION, route.getTravelTime());
              routeResult.put(ROUTE, routeJSONInfo);
              
              JSONObject notification = new JSONObject();
              notification.put(ROUTE_RESULT,  routeResult);
              sendNotification(notification.toString());
          
          } catch (JSONException e){
            Log.e(TAG, e.getLocalizedMessage());          
          }
              
          try {
            JSONObject notification = new JSONObject();
            JSONObject notificationJSON = new JSONObject();            
            notificationJSON.put(ROUTE_EVENT, RouteEvent.ROUTE_FINISHED.toString());
            notificationJSON.put(ROUTE_ID, route.getRouteId());
            notification.put(ROUTE_NOTIFICATION,  notificationJSON);
          
            sendNotification(notification.toString());
          } catch (JSONException e) {
              Log.e(TAG, e.getLocalizedMessage());
          }
                
          return true;
      }

      /**
       * Maps error codes 0 to 3 onto Errors values; any other code leaves routeError empty. Sends
       * the bare error object first, for example {"Error":"INVALID_ORIGIN"} for code 2. It then
       * sends the same object wrapped as errorDetails in a ROUTE_FAILED routeNotification, and
       * always returns 0.
       */
      @Override
      public int onRouteFailed(int nErrorCode) {        
        try {
          JSONObject routeError = new JSONObject();
          switch (nErrorCode) {
            case 0:
              routeError.put(ERROR, Errors.ROUTE_CALC_FAILED.toString());
              break;
    
            case 1:
              routeError.put(ERROR, Errors.INVALID_DESTINATION.toString());
              break;
            case 2:
              routeError.put(ERROR, Errors.INVALID_ORIGIN.toString());
              break;
            case 3:
              routeError.put(ERROR, Errors.INVALID_WAYPOINT.toString());
              break;
            default:
              break;
            }
    
            sendNotification(routeError.toString());
            
            JSONObject routeNotification = new JSONObject();
            JSONObject notification = new JSONObject();
            notification.put(ROUTE_EVENT, RouteEvent.ROUTE_FAILED.toString());
            notification.put(ERROR_DETAILS, routeError);
             
            routeNotification.put(ROUTE_NOTIFICATION, notification);
            sendNotification(routeNotification.toString()); 
          } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage()); 
          }
       
          return 0;
      }
    } 
 
    /**
     * toString yields the text sent under routeEvent in notifications, which matches each
     * constant's name.
     */
    public enum RouteEvent {

      ROUTE_STARTED("ROUTE_STARTED"),
      ROUTE_PROGRESS("ROUTE_PROGRESS"),
      ROUTE_FINISHED("ROUTE_FINISHED"),
      ROUTE_FAILED("ROUTE_FAILED"),
      ROUTE_SELECTED("ROUTE_SELECTED");
      
      private final String text;

      private RouteEvent(final String text) {
          this.text = text;
      }

      @Override
      public String toString() {
          return text;
      }
    }  
    
    /**
     * toString yields the text placed under the Error key of replies and notifications.
     */
    public enum Errors {
  
      ROUTE_CALC_FAILED("ROUTE_CALC_FAILED"),
      INVALID_ORIGIN("INVALID_ORIGIN"),
      INVALID_DESTINATION("INVALID_DESTINATION"),
      INVALID_WAYPOINT("INVALID_WAYPOINT"),
      INVALUD_ROUTE_ID("INVALID_ROUTE_ID"),
      NO_ROUTES_CALCULATED("NO_ROUTES_CALCULATED"),
      ACCESS_DENIED("ACCESS_DENIED");
      private final String text;

      private Errors(final String text) {
          this.text = text;
      }

      @Override
      public String toString() {
          return text;
      }
    }

    
}

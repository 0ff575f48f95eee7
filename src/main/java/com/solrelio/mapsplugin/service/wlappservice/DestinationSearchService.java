/*
 * Serves the "destination" resource for a service framework and decides what to do from the
 * request method and path. onProcessRequest issues each request an increasing id with a cancel
 * flag, then schedules the work on m_handler. An exact GET of "destination" gets a fixed startup
 * reply. A GET with a query runs a keyword search near the last known position and replies with a
 * JSON list of places through PlaceSearchCallBack. A POST with a form body asks the UI handler to
 * show a destination list and broadcasts an additionalAction notification. A PUT broadcasts a
 * fixed notification to every registered handler. The cancel map, the id counter and the handler
 * list are shared across threads and guarded by synchronized(this). Each scheduled step reads and
 * removes its cancel flag before doing any work.
 */
package com.solrelio.mapsplugin.service.wlappservice;

import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.IPlaceSearchCallback;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Place;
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

@SuppressWarnings("unused")
public class DestinationSearchService implements  IServiceHandler, IWLAppService {	

	
    /**
     * Identity that getName, getProviderName and getResourcePath hand to the framework when
     * WLAppServiceManager registers this service.
     */
    public static final String NAME = "com.wlservices.solrelio.destinationservice";
    public static final String PROVIDER_NAME = "com.solrelio.autonavapp";
    public static final String RESOURCE_PATH = "destination";
    
    /**
     * Filled once by the static block with RESOURCE_PATH and returned as-is by getProtocols.
     */
    public static final List<String> PROTOCOLS = new ArrayList<String>();
    
    private static final String TAG = "SearchService";
    public static final String LOCATION_STRING_NAME = "name";
    public static final String LOCATION_STRING_GEOPOINT = "geoPoint";
    public static final String LOCATION_STRING_ADDRESS = "address";
    public static final String LOCATION_STRING_LAT = "lat";
    public static final String LOCATION_STRING_LONG = "long";
    
    /**
     * toString yields the spaced text, e.g. "CUSTOM ACTION SELECTED", which is what goes into
     * notification JSON.
     */
    public enum UserAction {
    	ROUTE_CALCULATED("ROUTE CALCULATED"),
    	CUSTOM_ACTION_SELECTED("CUSTOM ACTION SELECTED"),
    	DISMISSED("DISMISSED");
    	
    	private final String text;
    	UserAction(String text) {
            this.text = text;
        }
        @Override
        public String toString(){
        	return text;
        }
    }
    
    /**
     * toString text is placed under the "error" key in response bodies, e.g. {"error":"NO RESULTS
     * FOUND"}.
     */
    public enum Error {
    	INVALID_LOCATION_STRING("INVALID LOCATION STRING"),
    	NO_RESULTS_FOUND("NO RESULTS FOUND");
    	
    	private final String text;
    	Error(String text){
    		this.text = text;
    	}
    	@Override
    	public String toString() {
    		return text;
    	}
    }
    
    public static final String DESTINATION = "destination";
    public static final String NOTIFICATION = "notification";
    public static final String USER_ACTION = "userAction";
    public static final String ADDITIONAL_ACTION = "additionalAction";
    public static final String NOTIFICATION_ADDRESS = "notificationAddress";
    public static final String ACTION_NAME = "actionName";
    public static final String ERROR = "error";
    public static final String SEARCH_STRING = "searchString";
    public static final String SEARCH_RADIUS = "searchRadius";
    
    /**
     * Passed both to the place search and to the UI list as the result limit.
     */
    private static final int NUM_RESULTS = 15;
    
    /**
     * Request id to cancel flag. An entry exists from getNextRequestID until the scheduled step
     * reads and deletes it; onCancelRequest succeeds only while it exists.
     */
    private SparseBooleanArray m_cancelRequestMap = new SparseBooleanArray();
    private ArrayList<IServiceNotificationHandler> m_notificationHandlers = new ArrayList<IServiceNotificationHandler>();
    
    /**
     * Last issued id; it starts at 0, so the first request gets 1.
     */
    private int m_requestID = 0;
    /**
     * new Handler() binds to the Looper of the constructing thread and throws if that thread has
     * none; all request work runs on that thread.
     */
    private Handler m_handler  = new Handler();
    
    static {
        PROTOCOLS.add(RESOURCE_PATH);
    }
    

	@Override
	public synchronized boolean onCancelRequest(int requestID) {
		boolean bCancelled = false;
		// Only ids already issued qualify; after three requests, 4 or 0 returns false without a
		// lookup.
		if(requestID > 0 && requestID <= m_requestID)
        {
			// is it in the map, if so, set it to true
            if (m_cancelRequestMap.indexOfKey(requestID) >= 0)
            {
            	m_cancelRequestMap.put(requestID, true);
                bCancelled = true;
            }
        }

        return bCancelled;
	}

	@Override
	public void registerForNotification(String resourcePath,
			IServiceNotificationHandler serviceHandler) {
		
		if(serviceHandler == null){
			Log.e(TAG, "handler is null");
		}
		
		if(resourcePath == null){
			Log.e(TAG, "resourcePath is null");
		}else{
			Log.e(TAG, resourcePath + "is resourcePath");
		}
		
		// Only the exact path "destination" registers. Adding the same handler twice puts it in
		// the list twice, so it is notified twice.
		if(resourcePath != null && serviceHandler != null && resourcePath.compareTo(RESOURCE_PATH) == 0) {
            synchronized(this)
            {
            	m_notificationHandlers.add(serviceHandler);
            	Log.e(TAG, serviceHandler.toString() + " " + serviceHandler.getClass().getName());
            }
        }
		
		// Reads the size outside the lock, so the logged count can be stale.
		Log.e(TAG, "Number of registered handlers " + m_notificationHandlers.size());
		
	}

	@Override
	public void unregisterFromNotification(String resourcePath,
			IServiceNotificationHandler serviceHandler) {

		if(resourcePath != null && serviceHandler != null && resourcePath.compareTo(RESOURCE_PATH) == 0) {
            synchronized(this)
            {
            	// ArrayList.remove drops one occurrence, so a twice-registered handler needs two
            	// unregister calls.
            	m_notificationHandlers.remove(serviceHandler);
            }
        }		
	}

	@Override
	public void removeAllNotifications() {
        synchronized(this) {
            m_notificationHandlers.clear();
        }
	}

	@Override
	public int onProcessRequest(final String resourcePath, final ServiceRequest request, final IServiceResponseNotification notification) {
		// The id and its cancel entry are created before the path is checked, so even unsupported
		// requests get an id.
		int requestID = getNextRequestID();
        boolean bRequestOK = false;

        if(resourcePath!=null){
	        // The exact-match GET is tested first; any longer path such as
	        // "destination?searchString=cafe" falls to the next branch.
	        if((resourcePath.equals(RESOURCE_PATH)) && (request.getRequestMethod() == ERequestMethod.GET)) {
	            bRequestOK = true;
	
	            m_handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    processGetDestinationRequest(requestID, request, notification);
	                }
	            }, 10);
	        }
	
	        else if((resourcePath.startsWith(RESOURCE_PATH)) && (request.getRequestMethod() == ERequestMethod.GET)) {
	            bRequestOK = true;
	
	            m_handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	try {
							findDestination(requestID, request, notification, resourcePath);
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
						}
	                }
	            }, 10);
	        }
	
	        else if((resourcePath.startsWith(RESOURCE_PATH)) && (request.getRequestMethod() == ERequestMethod.POST)) {
	            bRequestOK = true;
	
	            m_handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	try {
							showDestination(requestID, request, notification, resourcePath);
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
						}
	                }
	            }, 10);
	        }
	
	        else if((resourcePath.startsWith(RESOURCE_PATH)) && (request.getRequestMethod() == ERequestMethod.PUT)) {
	            bRequestOK = true;
	            // No later step reads this entry, so it is removed at once and a cancel for a PUT
	            // id returns false.
	            synchronized (this) { m_cancelRequestMap.delete(requestID); }
	
	            m_handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	onDestinationNotification();
	                }
	            }, 10);
	        }        
        }
        
        // This also covers a null path and any method other than the ones handled above.
        if(!bRequestOK)
        {
            // unsupported request: report the failure asynchronously through the handler
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized(DestinationSearchService.this)
                    {
                    	m_cancelRequestMap.delete(requestID);
                    }

                    notification.onRequestFailed(request, EServiceErrorCode.UnsupportedRequest, null);
                }
            }, 100);
        }

        // Returned before any scheduled work runs, so the caller can cancel with it within the
        // delay.
        return requestID;
	}
	
	@Override
	public List<String> getProtocols() {
		return PROTOCOLS;
	}
	
	private void onDestinationNotification() {
		// Triggered by PUT; every registered handler receives the same fixed payload.
		notify(getNotificationData());
	}
	
	private void processGetDestinationRequest(int requestID, ServiceRequest request,
            IServiceResponseNotification notification) {
        boolean bRequestCancelled = false;

        synchronized(this) {
            // SparseBooleanArray.get returns false for a missing key, so an id whose entry is gone
            // counts as not cancelled.
            bRequestCancelled = m_cancelRequestMap.get(requestID);
            m_cancelRequestMap.delete(requestID);
        }

        if(!bRequestCancelled)
        {
            // Fixed reply used only to confirm the connection on an exact GET of "destination".
            final String HAS_CONNECTED = "{\"Startup\":\"Host Connection Success\"}";
            
            ServiceResponse serviceResponse = new ServiceResponse();
            serviceResponse.setRequestID(requestID);
            serviceResponse.setResponseBody(HAS_CONNECTED.getBytes());
            notification.onResponseReceived(request, serviceResponse);
        }
	}
	
	/**
	 * Builds an object holding userAction and destination nested under "notification". A
	 * JSONException leaves the object partly filled and still returns it.
	 */
	private String getNotificationData(){
		String userAction = UserAction.CUSTOM_ACTION_SELECTED.toString();
		JSONObject json = new JSONObject();
		JSONObject _notification = new JSONObject();
		try {
			json.put(USER_ACTION, userAction);
			json.put(DESTINATION, "abalta");
			_notification.put(NOTIFICATION, json);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return _notification.toString();
	}
	
	private void notify(String data){
		// Handlers are called while the lock is held, so register and unregister wait until the
		// broadcast ends. getBytes uses the platform default charset.
		synchronized(this){
			byte[] notificationBody = data.getBytes();
			  for(IServiceNotificationHandler handler : m_notificationHandlers){
				  handler.onNotification(RESOURCE_PATH, notificationBody);
			  }
		}
	}
	
	private void doAction(String actionName, String notificationAddress) {
		// Android's JSONObject.put with a null value leaves the key out, so without an action the
		// nested additionalAction object is empty.
		JSONObject json = new JSONObject();
		JSONObject _additionalAction = new JSONObject();
		try {
			json.put(ACTION_NAME, actionName);
			json.put(NOTIFICATION_ADDRESS, notificationAddress);
			_additionalAction.put(ADDITIONAL_ACTION, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		notify(_additionalAction.toString());
	}

	private void showDestination(int requestID, ServiceRequest request,
			IServiceResponseNotification notification, String resourcePath) throws JSONException {
		HashMap<String, List<String>> map;
		String searchString = null;
		boolean bRequestCancelled = false;
		String searchRadius = null;
		String actionName = null;
		String notificationAddress = null;
		
        synchronized(this) {
            bRequestCancelled = m_cancelRequestMap.get(requestID);
            m_cancelRequestMap.delete(requestID);
        }

        if(!bRequestCancelled) {
        	try {
        		// The body is read as form-encoded pairs, e.g.
        		// "searchString=cafe&searchRadius=500&additionalAction[actionName]=x".
        		String requestBody = new String(request.getRequestBody());
				map = (HashMap<String, List<String>>) splitQuery(requestBody);
				Log.e(TAG, map.toString());
				// A missing searchString key throws NullPointerException, which is answered with
				// INVALID LOCATION STRING.
				searchString =  map.get("searchString").get(0);
				Log.e(TAG, map.toString());
				
				try{
					// Optional; a missing key leaves searchRadius null.
					searchRadius = map.get("searchRadius").get(0);
				}catch(NullPointerException e){}
				
				try{
					// actionName is set only when both action keys are present; if either is
					// missing, both stay null.
					String name = map.get("additionalAction[actionName]").get(0);
					notificationAddress = map.get("additionalAction[notificationAddress]").get(0);
					actionName = name;
				}catch(NullPointerException e){
					notificationAddress = null;
				}
				
				search(searchString, searchRadius, requestID, request, notification);
				// For POST, search() sends no response, so a successful POST results only in the
				// UI call and this broadcast.
				doAction(actionName, notificationAddress);
				
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
				String error = Error.INVALID_LOCATION_STRING.toString();
				JSONObject json = new JSONObject();
				json.put(ERROR, error);
				String response = json.toString();
				
				ServiceResponse serviceResponse = new ServiceResponse();
	            serviceResponse.setRequestID(requestID);
	            serviceResponse.setResponseBody(response.getBytes());
	            notification.onResponseReceived(request, serviceResponse);
			} catch (NullPointerException | IllegalArgumentException e) {
				Log.e(TAG, e.getMessage());
				String error = Error.INVALID_LOCATION_STRING.toString();
				JSONObject json = new JSONObject();
				json.put(ERROR, error);
				String response = json.toString();
				
				ServiceResponse serviceResponse = new ServiceResponse();
	            serviceResponse.setRequestID(requestID);
	            serviceResponse.setResponseBody(response.getBytes());
	            notification.onResponseReceived(request, serviceResponse);
			}
        }
	}
	
	private void findDestination(int requestID, ServiceRequest request,
            IServiceResponseNotification notification, String resourcePath) throws JSONException {
		HashMap<String, List<String>> map;
		String searchString = null;
		boolean bRequestCancelled = false;
		String searchRadius = null;
		
        synchronized(this)
        {
            bRequestCancelled = m_cancelRequestMap.get(requestID);
            m_cancelRequestMap.delete(requestID);
        }

        if(!bRequestCancelled)
        {
        	try {
				// The whole path is split on "&", so the first key keeps the "destination?"
				// prefix: "destination?searchRadius=500&searchString=cafe" gives keys
				// "destination?searchRadius" and "searchString". searchRadius must come first or
				// the lookup throws and an error response is sent.
				map = (HashMap<String, List<String>>) splitQuery(resourcePath);
				Log.e(TAG, map.toString());
				searchRadius =  map.get(DESTINATION + "?" + SEARCH_RADIUS).get(0);
				Log.e(TAG, map.toString());
				
				try{
					// searchString is optional here. When it is null, search() answers with
					// INVALID LOCATION STRING.
					searchString = map.get(SEARCH_STRING).get(0);
				}catch(NullPointerException e){}
				
				search(searchString, searchRadius, requestID, request, notification);
				
			} catch (NullPointerException | IllegalArgumentException e) {
				Log.e(TAG, e.getMessage());
				String error = Error.INVALID_LOCATION_STRING.toString();
				JSONObject json = new JSONObject();
				json.put(ERROR, error);
				String response = json.toString();
				
				ServiceResponse serviceResponse = new ServiceResponse();
	            serviceResponse.setRequestID(requestID);
	            serviceResponse.setResponseBody(response.getBytes());
	            notification.onResponseReceived(request, serviceResponse);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
				String error = Error.INVALID_LOCATION_STRING.toString();
				JSONObject json = new JSONObject();
				json.put(ERROR, error);
				String response = json.toString();
				
				ServiceResponse serviceResponse = new ServiceResponse();
	            serviceResponse.setRequestID(requestID);
	            serviceResponse.setResponseBody(response.getBytes());
	            notification.onResponseReceived(request, serviceResponse);
			}
        }
		
	}

	/**
	 * Outcomes: a null or empty string gives INVALID LOCATION STRING. No last known location gives
	 * NO RESULTS FOUND. A GET with a location starts an asynchronous search that answers through
	 * PlaceSearchCallBack. A POST with a location calls the UI. Only GET requests ever get a reply
	 * from this method.
	 */
	private void search(String searchString, String searchRadius, int requestID, ServiceRequest request, IServiceResponseNotification notification){
		String error = Error.INVALID_LOCATION_STRING.toString();
		if(searchString != null && !searchString.equals("")){
    		Location lastLocation = NavSDK.getInstance().getPositionService().getLastKnownLocation();
    		
    		if(lastLocation != null){
    			// Narrowed to float to match the searchByKeyword and onShowDestinationList
    			// signatures.
    			float latitude = (float) lastLocation.getLatitude();
    	    	float longitude = (float) lastLocation.getLongitude();
    			
	    		if(request.getRequestMethod() == ERequestMethod.GET){
	    			NavSDK.getInstance().getPlaceSearchService().searchByKeyword(latitude, longitude, 
	    					searchString, null, null, NUM_RESULTS, new PlaceSearchCallBack(requestID, request, notification));
	    			// Returning here skips the error reply below; the real reply comes from the
	    			// callback when the search finishes.
	    			return;
	    		}else if(request.getRequestMethod() == ERequestMethod.POST){
	    			WLAppServiceManager.getInstance().getUIHandler().onShowDestinationList(latitude, longitude, 
	    					searchString, null, null, NUM_RESULTS);
	    		}
	    	}
    		// Reached on a POST after the UI call too, but no reply is sent for POST.
    		error = Error.NO_RESULTS_FOUND.toString();
    		
    	}
		if(request.getRequestMethod() == ERequestMethod.GET){
			ServiceResponse serviceResponse = new ServiceResponse();
			serviceResponse.setRequestID(requestID);
			// Built by concatenation, e.g. {"error":"NO RESULTS FOUND"}.
			serviceResponse.setResponseBody(("{\"" + ERROR + "\":\"" + error + "\"}").getBytes());
			notification.onResponseReceived(request, serviceResponse);
		}
	}
	
	/**
	 * Splits on "&" and takes the key before the first "=", URL-decoded. A pair with no "=", or
	 * starting with "=", keeps its raw text as the key and a null value, and "a=" also gives null.
	 * Repeated keys collect their values in order: "a=1&a=2&b" gives {a:[1,2], b:[null]}. Bad
	 * percent escapes throw IllegalArgumentException, which both callers catch.
	 */
	public static Map<String, List<String>> splitQuery(String url) throws UnsupportedEncodingException {
	    final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
	    final String[] pairs = url.split("&");
	    for (String pair : pairs) {
	        final int idx = pair.indexOf("=");
	        final String key, value;
	        if(idx > 0){
	        	key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
	        }else{
	        	key = pair;
	        }
	        if (!query_pairs.containsKey(key)) {
	            query_pairs.put(key, new LinkedList<String>());
	        }
	        if(idx > 0 && pair.length() > idx+1){
	        	value = URLDecoder.decode(pair.substring(idx+1), "UTF-8");
	        }else{
	        	value = null;
	        }
	        
	        query_pairs.get(key).add(value);
	    }
	    return query_pairs;
	}

	/**
	 * Synchronized with onCancelRequest, so an id always has its cancel entry before anyone can
	 * cancel it.
	 */
	private synchronized int getNextRequestID() {
        m_requestID++;
        m_cancelRequestMap.put(m_requestID, false);
        return m_requestID;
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

	/**
	 * Collects places into its own per-search lists and sends one response to the originating
	 * request when the search finishes.
	 */
	private class PlaceSearchCallBack implements IPlaceSearchCallback{
		
		private int requestID;
		private ServiceRequest request;
		private IServiceResponseNotification notification;
		/**
		 * Per-request state, since each search gets a new callback instance.
		 */
		private List<Place> m_places = new ArrayList<Place>();
		private JSONArray m_jsonResponse = new JSONArray();
		
		
		public PlaceSearchCallBack(int requestID, ServiceRequest request, IServiceResponseNotification notification) {
			super();
			this.requestID = requestID;
			this.request = request;
			this.notification = notification;
		}

		@Override
		public boolean onSearchStarted() {
			Log.e(TAG, "search started");
			// Resets the lists so that, if the same instance is started again, earlier places are
			// not carried over.
			m_places.clear();
			m_jsonResponse = new JSONArray();
			
			return true;
		}

		@Override
		public boolean onPlaceFound(Place place) {
			Log.e(TAG, place.getName() + " " + place.getAddress());
			m_places.add(place);
			
			return true;
		}

		@Override
		public boolean onSearchFinished(int reason) {
			Log.e(TAG, "search finished");
			Log.e(TAG, "PLaces size: " + m_places.size());
			String response;
			try{
				if(m_places.size() > 0){
					for(Place place : m_places){
						JSONObject json = new JSONObject();
						json.put(LOCATION_STRING_NAME, place.getName());
						
						GeoLocation geoLocation = place.getLocation();
						JSONObject _geoLocation = new JSONObject();
						_geoLocation.put(LOCATION_STRING_LAT, geoLocation.getLatitude());
						_geoLocation.put(LOCATION_STRING_LONG, geoLocation.getLongitude());
						json.put(LOCATION_STRING_GEOPOINT, _geoLocation);
						
						json.put(LOCATION_STRING_ADDRESS, place.getAddress());
						m_jsonResponse.put(json);
					}
					JSONObject _json =  new JSONObject();
					_json.put(DESTINATION, m_jsonResponse);
					response = _json.toString();
					Log.e(TAG, response);
				}else{
					String error = Error.NO_RESULTS_FOUND.toString();
					JSONObject json = new JSONObject();
					json.put(ERROR, error);
					response = json.toString();
				}
			}catch(JSONException e){
				Log.e(TAG, e.getMessage());
				// Fallback body used if any place fails to serialize; places already added to
				// m_jsonResponse are dropped.
				response = "{\"error\":\"Unknown Error\"}";
			}
			
			ServiceResponse serviceResponse = new ServiceResponse();
            serviceResponse.setRequestID(requestID);
            serviceResponse.setResponseBody(response.getBytes());
            notification.onResponseReceived(request, serviceResponse);
			
			return false;
		}

		@Override
		public int onSearchError(int reason) {
			Log.e(TAG, "search error");
			return reason;
		}
		
	}
	
}

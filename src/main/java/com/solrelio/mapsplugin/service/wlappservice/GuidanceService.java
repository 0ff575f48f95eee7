/*
 * Exposes turn-by-turn guidance through a request and notification service interface.
 * onProcessRequest matches each request on resource path and method, posts the matching handler to
 * a Handler, and returns a request id right away. The handlers answer with JSON bodies built from
 * the navigation SDK and from the route and guidance snapshot cached by the inner callback. That
 * callback receives SDK guidance events, updates the same cached fields, and pushes JSON
 * notifications to every handler registered on the guidance path. Request ids come from a counter
 * that also seeds a cancel map, and each posted task removes its id before deciding whether to
 * run.
 */
package com.solrelio.mapsplugin.service.wlappservice;

import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.solrelio.mapsplugin.common.GuidanceInfo;
import com.solrelio.mapsplugin.common.IGuidanceServiceCallback;
import com.solrelio.mapsplugin.common.INavPosition;
import com.solrelio.mapsplugin.common.Maneuver;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Route;
import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceHandler;
import com.solrelio.wlappservices.IServiceNotificationHandler;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidanceService implements IServiceHandler, IWLAppService {

	public static final String TAG = "GuidanceService";

	/**
	 * getName and getProviderName return these identifiers as they are.
	 */
	public static final String NAME = "com.wlservices.solrelio.guidanceservice";
	public static final String PROVIDER_NAME = "com.solrelio.autonavapp";
	/**
	 * Filled once by the static block below with RESOURCE_PATH only; getProtocols hands out this
	 * same list object.
	 */
	public static final List<String> PROTOCOLS = new ArrayList<String>();

	/**
	 * The bare "guidance" path serves GET as a connection check, POST to start guidance and DELETE
	 * to cancel it; the sub-paths answer GET only. Notification registration accepts only the bare
	 * path.
	 */
	public static final String RESOURCE_PATH = "guidance";
	public static final String RESOURCE_PATH_CURRENT_ROUTE = "guidance/currentroute";
	public static final String RESOURCE_PATH_TRAVEL_INFO = "guidance/travelinfo";
	public static final String RESOURCE_PATH_MANEUVER_INFO = "guidance/maneuverinfo";
	public static final String RESOURCE_PATH_ALERTS = "guidance/alerts";

	/**
	 * JSON keys and values shared by the request responses and the pushed notifications, so both
	 * produce the same field names.
	 */
	public static final String GUIDANCE_ACTION = "guidanceAction";
	public static final String GUIDANCE_EVENT = "guidanceEvent";
	public static final String GUIDANCE_NOTIFICATION = "guidanceNotification";
	public static final String MANEUVER_NOTIFICATION = "maneuverNotification";
	public static final String ORIGIN = "origin";
	public static final String DESTINATION = "destination";

	public static final String LANES = "lanes";
	public static final String CURRENT_LOCATION = "currentLocation";

	public static final String WAY_POINTS = "waypoints";
	public static final String ROUTE_TYPE = "routeType";
	public static final String ROUTE_ID = "routeID";
	public static final String ROUTE_DISTANCE = "routeDistance";

	public static final String ROUTE_DURATION = "routeDuration";
	public static final String ROUTE_DURATION_WITH_TRAFFIC = "routeDurationWithTraffic";
	public static final String RESTRICTIONS = "restrictions";

	public static final String CURRENT_ROUTE = "currentRoute";
	public static final String TRAVEL_INFO = "travelInfo";
	public static final String ETA = "eta";
	public static final String REMAINING_DURATION = "remainingDuration";
	public static final String REMAINING_DURATION_WITH_TRAFFIC = "remainingDurationWithTraffic";
	public static final String REMAINING_DISTANCE = "remainingDistance";
	public static final String MANEUVER_POINT = "maneuverPoint";
	public static final String DISTANCE = "distance";
	public static final String DURATION = "duration";
	public static final String DISTANCE_TO_MANEUVER = "distanceToManeuver";
	public static final String DURATION_TO_MANEUVER = "durationToManeuver";
	public static final String COMPASS_DIRECTION = "compassDirection";
	public static final String NEXT_MANEUVER = "nextManeuver";
	public static final String MANEUVER_INFO = "maneuverInfo";
	public static final String DETAILS = "details";
	public static final String LANE_GUIDANCE = "laneGuidance";
	public static final String MANEUVER_LANES = "maneuverLanes";
	public static final String MANEUVER_TYPE = "maneuverType";
	public static final String SIDE_OF_STREET = "sideOfStreet";
	public static final String EXIT = "exit";
	public static final String TOWARDS_ROAD_NAME = "towardsRoadName";
	public static final String ERROR = "error";
	public static final String DISTANCE_UNIT = "distanceUnit";

	static {
		PROTOCOLS.add(GuidanceService.RESOURCE_PATH);
	}

	/**
	 * Turns SDK guidance events into JSON notifications and caches the state that request handlers
	 * read later. Every event except a maneuver change is wrapped under GUIDANCE_NOTIFICATION;
	 * maneuver changes go under MANEUVER_NOTIFICATION, so clients can tell the two apart by the
	 * top-level key.
	 */
	public class GuidanceServiceCallBack implements IGuidanceServiceCallback {

		private GuidanceService m_guidanceService;
		/**
		 * Set by onGuidanceStarted and by a successful POST in startGuidance; the event methods
		 * and the cancel and current-route handlers read its route id, so it must be set before
		 * any of them runs.
		 */
		private Route m_route;
		/**
		 * Newest snapshot from onGuidanceInfo; it stays null until the first update, and
		 * getTravelInfo and getManeuverInfo report GUIDANCE_NOT_STARTED while it is null.
		 */
		private GuidanceInfo m_guidanceInfo;

		public GuidanceServiceCallBack(GuidanceService parentObj) {
			m_guidanceService = parentObj;
		}

		private void sendNotification(String notification) {
			// Delivery goes through the outer notify, which holds the service lock while it walks
			// the registered handlers.
			m_guidanceService.notify(notification);
		}

		@Override
		public void onGuidanceStarted(Route route) {
			// Cached so that later events and the currentroute request can report which route is
			// being followed.
			m_route = route;
			JSONObject notification = new JSONObject();

			try {
				notification.put(GUIDANCE_EVENT,
						GuidanceEvent.GUIDANCE_STARTED.toString());
				notification.put(ROUTE_ID, route.getRouteId());
				JSONObject response = new JSONObject();
				response.put(GuidanceService.GUIDANCE_NOTIFICATION,
						notification);
				// Produces a body shaped like
				// {"guidanceNotification":{"guidanceEvent":"GUIDANCE_STARTED","routeID":7}} for
				// route 7.
				sendNotification(response.toString());
			} catch (JSONException e) {
				Log.e(GuidanceService.TAG, "Failed to send notification");
			}

		}

		@Override
		public void onGuidanceFinished() {
			// A finished guidance session is reported with the GUIDANCE_CANCELED event and the
			// route id cached at start.
			JSONObject notification = new JSONObject();

			try {
				notification.put(GUIDANCE_EVENT,
						GuidanceEvent.GUIDANCE_CANCELED.toString());
				notification.put(ROUTE_ID, m_route.getRouteId());
				JSONObject response = new JSONObject();
				response.put(GuidanceService.GUIDANCE_NOTIFICATION,
						notification);
				sendNotification(response.toString());
			} catch (JSONException e) {
				Log.e(GuidanceService.TAG, "Failed to send notification");
			}
		}

		@Override
		public void onGuidanceInfo(GuidanceInfo guidanceInfo) {
			// Cached before any JSON is built, so the request handlers see the newest snapshot
			// even if building the notification throws.
			m_guidanceInfo = guidanceInfo;
			JSONObject notification = new JSONObject();

			try {
				Maneuver nextManeuver = guidanceInfo.getNextManeuver();
				// With no next maneuver the message carries only the VEHICLE_OFF_ROAD event and
				// the route id, with no travel fields.
				if (nextManeuver != null) {

					int distToDestination = guidanceInfo
							.getDistToDestination();
					int distToManeuver = guidanceInfo.getDistToManuever();
					int durToManeuver = guidanceInfo.getTimeToManeuver();
					int durToDestination = guidanceInfo.getTimeToDestination();

					// Durations are treated as seconds and added to the current epoch
					// milliseconds. For example, 600 s gives now + 600000 ms, which is sent as
					// Date.toString text in the device time zone.
					long eta = durToDestination * 1000 + System.currentTimeMillis();
					Date date = new Date(eta);
					notification.put(ETA, date.toString());
					notification.put(REMAINING_DURATION, durToDestination);
					notification.put(REMAINING_DISTANCE, distToDestination);

					JSONObject maneuverInfo = new JSONObject();
					maneuverInfo.put(DISTANCE,
							nextManeuver.getDistanceToManeuver());
					maneuverInfo.put(DURATION,
							nextManeuver.getTimeToManeuver());
					maneuverInfo.put(COMPASS_DIRECTION,
							nextManeuver.getManeuverAngle());
					maneuverInfo.put(DETAILS,
							nextManeuver.getManeuverCommand());
					maneuverInfo.put(MANEUVER_TYPE, nextManeuver.getManeuverType());
					maneuverInfo.put(TOWARDS_ROAD_NAME, nextManeuver.getManeuverStreet());
					maneuverInfo.put(CURRENT_LOCATION, nextManeuver.getCurrentLocation());
					notification.put(NEXT_MANEUVER, maneuverInfo);
					notification.put(DURATION_TO_MANEUVER, durToManeuver);
					notification.put(DISTANCE_TO_MANEUVER, distToManeuver);
					// The distance unit travels with the numbers so the client can read the
					// distance fields correctly.
					notification.put(DISTANCE_UNIT,
							NavSDK.getInstance().getDistanceUnit());
				} else {
					notification.put(GUIDANCE_EVENT, GuidanceEvent.VEHICLE_OFF_ROAD.toString());
					notification.put(ROUTE_ID, m_route.getRouteId());
				}

				JSONObject response = new JSONObject();
				response.put(GuidanceService.GUIDANCE_NOTIFICATION,
						notification);
				sendNotification(response.toString());
			} catch (JSONException e) {
				Log.e(GuidanceService.TAG, "Failed to send notification");
			}
		}

		@Override
		public void onOffRouteDetected(int recalculationID) {
			JSONObject notification = new JSONObject();
			try {
				notification.put(GUIDANCE_EVENT,
						GuidanceEvent.VEHICLE_OFF_ROUTE.toString());
				notification.put(ROUTE_ID, m_route.getRouteId());

				JSONObject response = new JSONObject();
				response.put(GuidanceService.GUIDANCE_NOTIFICATION,
						notification);
				sendNotification(response.toString());
			} catch (JSONException e) {
				Log.e(GuidanceService.TAG, "Failed to send notification");
			}
		}

		/**
		 * Arrival is reported as GUIDANCE_FINISHED with the cached route id; the routeId, position
		 * and address arguments are not put in the message.
		 */
		@Override
		public void onVehicleArrived(int routeId, INavPosition destPostion,
									 String destAddress) {
			JSONObject notification = new JSONObject();
			try {
				notification.put(GUIDANCE_EVENT,
						GuidanceEvent.GUIDANCE_FINISHED);
				notification.put(ROUTE_ID, m_route.getRouteId());

				JSONObject response = new JSONObject();
				response.put(GuidanceService.GUIDANCE_NOTIFICATION,
						notification);
				sendNotification(response.toString());
			} catch (JSONException e) {
				Log.e(GuidanceService.TAG, "Failed to send notification");
			}
		}

		@Override
		public void onManeuversChanged(List<Maneuver> maneuvers) {
			try {
				// Only the first maneuver is reported. An empty list throws
				// IndexOutOfBoundsException, which the JSONException catch does not handle, so it
				// reaches the caller.
				Maneuver nextManeuver = maneuvers.get(0);
				JSONObject notification = new JSONObject();

				// Unlike onGuidanceInfo, the ETA here is a raw epoch-millisecond number, not a
				// date string. For example, 90 s to destination gives now + 90000.
				long eta = (long) (nextManeuver.getTimeToDest() * 1000) + System.currentTimeMillis();
				notification.put(ETA, eta);
				notification.put(REMAINING_DURATION,
						nextManeuver.getTimeToDest());
				notification.put(REMAINING_DISTANCE,
						nextManeuver.getDistanceToDest());

				JSONObject maneuverInfo = new JSONObject();
				maneuverInfo.put(DISTANCE,
						nextManeuver.getDistanceToManeuver());
				maneuverInfo.put(DURATION,
						nextManeuver.getTimeToManeuver());
				maneuverInfo.put(COMPASS_DIRECTION,
						nextManeuver.getManeuverAngle());
				maneuverInfo.put(DETAILS,
						nextManeuver.getManeuverCommand());
				maneuverInfo.put(MANEUVER_TYPE, nextManeuver.getManeuverType());
				maneuverInfo.put(TOWARDS_ROAD_NAME, nextManeuver.getManeuverStreet());
				maneuverInfo.put(CURRENT_LOCATION, nextManeuver.getCurrentLocation());
				notification.put(NEXT_MANEUVER, maneuverInfo);
				notification.put(DURATION_TO_MANEUVER,
						nextManeuver.getTimeToManeuver());
				notification.put(DISTANCE_TO_MANEUVER,
						nextManeuver.getDistanceToManeuver());
				notification.put(DISTANCE_UNIT,
						NavSDK.getInstance().getDistanceUnit());

				JSONObject response = new JSONObject();
				response.put(GuidanceService.MANEUVER_NOTIFICATION,
						notification);
				sendNotification(response.toString());
			} catch (JSONException e) {
				Log.e(GuidanceService.TAG, "Failed to send notification");
			}
		}

		/**
		 * Announces a route recalculation with the cached route id; the route itself is not
		 * re-read here.
		 */
		public void onRouteRecalculated() {
			JSONObject notification = new JSONObject();
			try {
				notification.put(GUIDANCE_EVENT, GuidanceEvent.ROUTE_RECALCULATED.toString());
				notification.put(ROUTE_ID, m_route.getRouteId());

				JSONObject response = new JSONObject();
				response.put(GuidanceService.GUIDANCE_NOTIFICATION,
						notification);
				sendNotification(response.toString());
			} catch (JSONException e) {
				Log.e(GuidanceService.TAG, "Failed to send notification");
			}
		}
	}

	/**
	 * Replaced by every GuidanceService constructor, so it belongs to the most recently built
	 * service. The request handlers below read its cached fields directly.
	 */
	private static GuidanceServiceCallBack s_guidanceServiceCallBack;

	/**
	 * Logs and returns null if no GuidanceService has been constructed yet.
	 */
	public static GuidanceServiceCallBack getGuidanceServiceCallBack() {
		if (s_guidanceServiceCallBack == null) {
			Log.e(TAG, "guidance callback is null");
			return null;
		}
		return s_guidanceServiceCallBack;
	}

	/**
	 * Maps each pending request id to its cancel flag. An entry exists from getNextRequestID until
	 * the posted task, or the fallback failure task, deletes it. onCancelRequest can flag only ids
	 * that are still present.
	 */
	private SparseBooleanArray m_cancelRequestMap = new SparseBooleanArray();

	private ArrayList<IServiceNotificationHandler> m_notificationHandlers = new ArrayList<IServiceNotificationHandler>();

	/**
	 * Last id handed out. It is incremented before use, so ids start at 1 and 0 is never issued.
	 */
	private int m_requestID = 0;

	/**
	 * Created with the no-argument constructor, so it uses the Looper of the thread that built the
	 * service, and every posted request runs on that thread.
	 */
	private Handler m_handler;

	public GuidanceService() {
		// Registers this instance as the target of the shared static callback's notifications.
		s_guidanceServiceCallBack = new GuidanceServiceCallBack(this);
		m_handler = new Handler();
	}

	/**
	 * The request id is returned at once, and the real work runs about 10 ms later on the handler
	 * thread. For example, GET "guidance/travelinfo" returns id 5 and then calls getTravelInfo. A
	 * null path or an unmatched path and method pair, such as PUT "guidance", is failed with
	 * UnsupportedRequest after 100 ms.
	 */
	@Override
	public int onProcessRequest(final String path, final ServiceRequest request,
			final IServiceResponseNotification notification) {

		// The id is allocated before the path is checked, so even an unsupported request gets an
		// id and a cancel entry.
		final int requestID = getNextRequestID();

		Log.e("====>", "getNextRequestID: " + m_requestID +",  path: " + path + ", request: " + request.toString() + " , method: " + request.getRequestMethod() );

		if (path != null) {
			if (path.equals(RESOURCE_PATH_TRAVEL_INFO)
					&& request.getRequestMethod() == ERequestMethod.GET) {
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// removeRequest both deletes the entry and reports the cancel flag, so a
						// cancel only takes effect if it arrives before the delayed task starts.
						if (removeRequest(requestID)) return;
						getTravelInfo(requestID, request, notification);
					}
				}, 10);

				return requestID;
			} else if (path.equals(RESOURCE_PATH_MANEUVER_INFO)
					&& request.getRequestMethod() == ERequestMethod.GET) {
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (removeRequest(requestID)) return;
						getManeuverInfo(requestID, request, notification);
					}
				}, 10);

				return requestID;
			} else if (path.equals(RESOURCE_PATH_CURRENT_ROUTE)
					&& request.getRequestMethod() == ERequestMethod.GET) {
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (removeRequest(requestID)) return;
						getCurrentRoute(requestID, request, notification);
					}
				}, 10);

				return requestID;
			} else if (path.equals(RESOURCE_PATH)
					&& request.getRequestMethod() == ERequestMethod.GET) {
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (removeRequest(requestID)) return;
						firstConnection(requestID, request, notification);
					}
				}, 10);

				return requestID;
			} else if (path.equals(RESOURCE_PATH_ALERTS)
					&& request.getRequestMethod() == ERequestMethod.GET) {
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (removeRequest(requestID)) return;
						getAlerts(requestID, request, notification, path);
					}
				}, 10);

				return requestID;
			}
			else if ( path.equals(RESOURCE_PATH) &&
					request.getRequestMethod() == ERequestMethod.POST ) {
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (removeRequest(requestID)) return;
						startGuidance(requestID, request, notification);
					}
				}, 10);

				return requestID;
			}

			else if ( path.equals(RESOURCE_PATH) &&
					request.getRequestMethod() == ERequestMethod.DELETE ) {
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (removeRequest(requestID)) return;
						cancelGuidance(requestID, request, notification);
					}
				}, 10);

				return requestID;
			}

		}

		// The fallback deletes the entry without reading the flag, so an unsupported request is
		// failed even if it was cancelled during the 100 ms delay.
		m_handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Locks on the outer instance because the map is shared with the synchronized id
				// and cancel methods.
				synchronized (GuidanceService.this) {
					m_cancelRequestMap.delete(requestID);
				}

				notification
						.onRequestFailed(request,
								EServiceErrorCode.UnsupportedRequest, null);
			}
		}, 100);

		return requestID;
	}

	/**
	 * Returns true only for an id in 1..m_requestID whose entry still exists, and marks it
	 * cancelled for the posted task to see. For example, with ids 1 to 3 issued and request 2
	 * already run, cancelling 2 returns false.
	 */
	@Override
	public synchronized boolean onCancelRequest(int iRequestId) {

		boolean bFound = false;

		if (iRequestId > 0 && iRequestId <= m_requestID) {
			if (m_cancelRequestMap.indexOfKey(iRequestId) >= 0) {
				m_cancelRequestMap.put(iRequestId, true);
				bFound = true;
			}
		}

		return bFound;
	}

	@Override
	public void registerForNotification(String path,
			IServiceNotificationHandler handler) {

		// Only the exact path "guidance" is accepted; sub-paths and null arguments are ignored
		// without error. Adding the same handler twice makes it receive each notification twice.
		if (path != null && handler != null) {
			if (path.compareTo(RESOURCE_PATH) == 0) {
				synchronized (this) {
					m_notificationHandlers.add(handler);
					Log.e(TAG, handler.toString() + " " + handler.getClass().getName());
				}
			}
		}
		Log.e(TAG, "Number of registered handlers "
				+ m_notificationHandlers.size());
	}

	@Override
	public void unregisterFromNotification(String path,
			IServiceNotificationHandler handler) {

		if (path != null && handler != null) {
			if (path.compareTo(RESOURCE_PATH) == 0) {
				synchronized (this) {
					// ArrayList.remove removes only the first equal occurrence, so a handler added
					// twice needs two calls to be removed.
					m_notificationHandlers.remove(handler);
				}
			}
		}
	}

	@Override
	public void removeAllNotifications() {

		synchronized (this) {
			// Drops every handler under the same lock that notify holds while delivering.
			m_notificationHandlers.clear();
		}
	}

	@Override
	public List<String> getProtocols() {

		// Callers receive the shared static list itself.
		return PROTOCOLS;
	}

	/**
	 * Incrementing the counter and inserting the not-cancelled entry under one lock lets
	 * onCancelRequest find the id as soon as it is returned.
	 */
	private synchronized int getNextRequestID() {
		++m_requestID;
		m_cancelRequestMap.put(m_requestID, false);

		return m_requestID;
	}

	/**
	 * Drops the id from the cancel map and returns whether it had been cancelled.
	 */
	private synchronized boolean removeRequest(int requestID) {
		// SparseBooleanArray.get gives false for a missing key, so an id that was already removed
		// reads as not cancelled.
		boolean cancelled = m_cancelRequestMap.get(requestID);
		m_cancelRequestMap.delete(requestID);
		return cancelled;
	}

	/**
	 * Encodes with the platform default charset and delivers while holding the service lock, so
	 * register, unregister and clear calls wait until every handler has returned.
	 */
	private void notify(String strNotifyData) {

		synchronized (this) {
			byte[] data = strNotifyData.getBytes();
			for (IServiceNotificationHandler it : m_notificationHandlers) {
				it.onNotification(RESOURCE_PATH, data);
			}
		}
	}

	// Handle Requests
	private void getManeuverInfo(int requestID, ServiceRequest request,
			IServiceResponseNotification serviceNotification) {

		// Answers {"maneuverInfo":{...}} with the travel totals and the next maneuver, or
		// {"maneuverInfo":{"error":"GUIDANCE_NOT_STARTED"}} when the SDK has no guidance service
		// or no snapshot is cached. If the cached snapshot has no next maneuver, the exception
		// falls into the generic catch and no response is delivered.
		try {

			JSONObject response = new JSONObject();
			if (NavSDK.getInstance().getGuidanceService() == null
					|| s_guidanceServiceCallBack.m_guidanceInfo == null) {
				response.put(ERROR,
						Errors.GUIDANCE_NOT_STARTED.toString());
			} else {
				GuidanceInfo guidanceInfo = s_guidanceServiceCallBack.m_guidanceInfo;
				Maneuver nextManeuver = guidanceInfo.getNextManeuver();
				int distToDestination = guidanceInfo.getDistToDestination();
				int maneuverDistance = guidanceInfo.getDistToManuever();
				int maneuverDuration = guidanceInfo.getTimeToManeuver();
				int totalDuartion = guidanceInfo.getTimeToDestination();

				// Same ETA rule as onGuidanceInfo: for example, 300 s remaining gives now + 300000
				// ms, sent as Date.toString text.
				long eta = totalDuartion * 1000 + System.currentTimeMillis();
				Date date = new Date(eta);
				response.put(ETA, date.toString());
				response.put(REMAINING_DURATION, totalDuartion);

				// Always 0; the value is not taken from the snapshot.
				response.put(REMAINING_DURATION_WITH_TRAFFIC, 0);
				response.put(REMAINING_DISTANCE, distToDestination);

				JSONObject maneuverInfo = new JSONObject();
				maneuverInfo.put(DISTANCE, nextManeuver.getDistanceToManeuver());
				maneuverInfo.put(DURATION, nextManeuver.getTimeToManeuver());
				maneuverInfo.put(COMPASS_DIRECTION,
						nextManeuver.getManeuverAngle());
				maneuverInfo.put(DETAILS, nextManeuver.getManeuverCommand());
				maneuverInfo.put(MANEUVER_TYPE, nextManeuver.getManeuverType());
				maneuverInfo.put(TOWARDS_ROAD_NAME, nextManeuver.getManeuverStreet());
				maneuverInfo.put(CURRENT_LOCATION, nextManeuver.getCurrentLocation());
				response.put(NEXT_MANEUVER, maneuverInfo);
				response.put(DURATION_TO_MANEUVER, maneuverDuration);
				response.put(DISTANCE_TO_MANEUVER, maneuverDistance);
				response.put(DISTANCE_UNIT, NavSDK.getInstance()
						.getDistanceUnit());
			}

			// The wrapper key lets the client tell this reply apart from the travelinfo and
			// currentroute replies.
			JSONObject responseObject = new JSONObject();
			responseObject.put(MANEUVER_INFO, response);

			ServiceResponse serviceResponse = new ServiceResponse();
			serviceResponse.setRequestID(requestID);
			serviceResponse.setResponseBody(responseObject.toString()
					.getBytes());
			serviceNotification.onResponseReceived(request, serviceResponse);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to send response ");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void getCurrentRoute(final int requestID,
			final ServiceRequest request,
			final IServiceResponseNotification serviceNotification) {
		Log.e(TAG, "Enter getCurrentRoute()");
		// Looks the route up again through the routing service by the cached id, so the reply
		// reflects what the SDK holds now. If there is no routing service, no guidance service or
		// no cached route, the reply carries NO_ROUTES_CALCULATED; if the lookup returns null, it
		// carries INVALID_ROUTE_ID. Either way the payload is wrapped under currentRoute.
		try {
			JSONObject response = new JSONObject();

			if (NavSDK.getInstance().getRoutingService() == null
					|| NavSDK.getInstance().getGuidanceService() == null
					|| s_guidanceServiceCallBack.m_route == null) {
				response.put(ERROR, Errors.NO_ROUTES_CALCULATED);
			} else {
				Route route = NavSDK
						.getInstance()
						.getRoutingService()
						.getRouteByID(s_guidanceServiceCallBack.m_route.getRouteId());

				if (route != null) {
					// An origin with a null or empty name is sent as its geo position, and a named
					// origin is sent as its name. The destination is always sent by name.
					if (route.getOrigin().getName() == null
							|| route.getOrigin().getName().equals("")) {
						response.put(ORIGIN, route.getOrigin().getGeoPosition());
					} else {
						response.put(ORIGIN, route.getOrigin().getName());
					}

					response.put(DESTINATION, route.getDestination().getName());
					response.put(WAY_POINTS, route.getShape());
					response.put(ROUTE_DISTANCE, route.getLength());
					response.put(ROUTE_DURATION, route.getTravelTime());
					response.put(DISTANCE_UNIT, NavSDK.getInstance()
							.getDistanceUnit());

				} else {
					response.put(ERROR, Errors.INVALID_ROUTE_ID);
				}
			}

			JSONObject currentRoute = new JSONObject();
			currentRoute.put(CURRENT_ROUTE, response);

			ServiceResponse serviceResponse = new ServiceResponse();
			serviceResponse.setRequestID(requestID);
			serviceResponse.setResponseBody(currentRoute.toString().getBytes());
			serviceNotification.onResponseReceived(request, serviceResponse);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to send response");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void getTravelInfo(final int requestID,
			final ServiceRequest request,
			final IServiceResponseNotification serviceNotification) {
		// Answers {"travelInfo":{...}} with ETA, remaining duration, remaining distance and
		// distance unit, or with GUIDANCE_NOT_STARTED when no guidance service or snapshot exists.
		try {

			Log.e(TAG, "Enter getTravelInfo()");
			JSONObject response = new JSONObject();

			if (NavSDK.getInstance().getGuidanceService() == null
					|| s_guidanceServiceCallBack.m_guidanceInfo == null) {
				response.put(ERROR,
						Errors.GUIDANCE_NOT_STARTED.toString());
			} else {
				GuidanceInfo guidanceInfo = s_guidanceServiceCallBack.m_guidanceInfo;
				Log.e(TAG, guidanceInfo.toString());
				int remainingDuration = guidanceInfo.getTimeToDestination();
				int remainingDistance = guidanceInfo.getDistToDestination();

				long eta = remainingDuration * 1000 + System.currentTimeMillis();
				Date date = new Date(eta);
				// The Date object itself is put here, while getManeuverInfo and onGuidanceInfo put
				// date.toString().
				response.put(ETA, date);
				response.put(REMAINING_DURATION, remainingDuration);
				response.put(REMAINING_DISTANCE, remainingDistance);
				response.put(DISTANCE_UNIT, NavSDK.getInstance()
						.getDistanceUnit());
			}

			JSONObject travelInfo = new JSONObject();
			travelInfo.put(TRAVEL_INFO, response);

			ServiceResponse serviceResponse = new ServiceResponse();
			serviceResponse.setRequestID(requestID);
			serviceResponse.setResponseBody(travelInfo.toString().getBytes());
			serviceNotification.onResponseReceived(request, serviceResponse);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to send response");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	//Handle DELETE
	protected void cancelGuidance(final int requestID,
								  final ServiceRequest request,
								  final IServiceResponseNotification serviceNotification) {


		ServiceResponse response = new ServiceResponse();
		response.setRequestID(requestID);
		JSONObject jsnRetVal = new JSONObject();
		// Any exception while reading the cached route or stopping guidance, such as no route
		// cached yet or no SDK guidance service, yields an error body with NO_ACTIVE_GUIDANCE;
		// otherwise the body echoes the route id.
		try {
			// The id is read before stopping so it can be reported. The cached route is not
			// cleared afterwards, so a later DELETE reports the same id again.
			int routeId = s_guidanceServiceCallBack.m_route.getRouteId();
			NavSDK.getInstance().getGuidanceService().stopGuidance();
			jsnRetVal.put(ROUTE_ID, routeId);
		}
		catch (Exception e) {
			try {
				jsnRetVal.put(ERROR, GuidanceEvent.NO_ACTIVE_GUIDANCE.toString());
			} catch (JSONException e1) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		response.setResponseBody(jsnRetVal.toString().getBytes());
		serviceNotification.onResponseReceived(request, response);

	}

	//Handle POST
	protected void startGuidance(
			final int requestID,
			final ServiceRequest request,
			final IServiceResponseNotification serviceNotification) {

		// The body is read as two '&'-separated key=value pairs by position only, and the key
		// names are ignored. For example, "routeId=12&sim=true" gives route 12 with simulation on.
		// A null body becomes "", which splits into one part and is rejected.
		String body = request.getRequestBody() != null ? new String(request.getRequestBody()) : "";
		String[] parsedRequestBody = body.split("&");

		int routeIDToGo = 0;
		boolean isSimulation = false;
		boolean isValidRequest = false;

		if (parsedRequestBody.length >= 2) {
			String[] routeID = parsedRequestBody[0].split("=");
			String[] enableSimulation = parsedRequestBody[1].split("=");
			// A pair with no '=' leaves isValidRequest false. Boolean.parseBoolean turns any value
			// other than "true", in any letter case, into false.
			if (routeID.length >= 2 && enableSimulation.length >= 2) {
				try {
					routeIDToGo = Integer.parseInt(routeID[1]);
					isSimulation = Boolean.parseBoolean(enableSimulation[1]);
					isValidRequest = true;
				} catch (NumberFormatException e) {
					// A route id that is not an integer leaves the request invalid, and it is then
					// answered like an unknown route.
					Log.e(TAG, "Invalid route ID in request");
				}
			}
		}

		Route routeForGuidanceInfo = null;

		if (isValidRequest) {
			// For a valid request the route comes from the routing service; an invalid request
			// keeps it null, so the reply reports NO_ROUTES_CALCULATED under the guidanceAction
			// key.
			routeForGuidanceInfo = NavSDK.getInstance().getRoutingService().getRouteByID(routeIDToGo);
		}

        ServiceResponse response = new ServiceResponse();
        response.setRequestID(requestID);
        JSONObject jsnRetVal = new JSONObject();
		try {
			// Both branches set the simulator flag to isSimulation; only the action label in the
			// reply differs.
			if (routeForGuidanceInfo!=null ) {
				if ( isSimulation ) {
                    jsnRetVal.put(GUIDANCE_ACTION, GuidanceEvent.GUIDANCE_SIMULATION_STARTED.toString());
					NavSDK.getInstance().setIsRouteGPSSimulatorEnabled(isSimulation);
				}
				else {
					jsnRetVal.put(GUIDANCE_ACTION, GuidanceEvent.GUIDANCE_STARTED.toString());
					NavSDK.getInstance().setIsRouteGPSSimulatorEnabled(isSimulation);
				}
				// The callback is registered before the UI handler starts guidance, so an
				// onGuidanceStarted raised during that start reaches it. The cached route is then
				// assigned directly from the lookup.
				NavSDK.getInstance().getGuidanceService().registerCallback(s_guidanceServiceCallBack);
				WLAppServiceManager.getInstance().getUIHandler().startGuidance(routeIDToGo);
				s_guidanceServiceCallBack.m_route = routeForGuidanceInfo;
			}
			else
				jsnRetVal.put(GUIDANCE_ACTION, Errors.NO_ROUTES_CALCULATED.toString());
		}
		catch (JSONException e) {
			Log.e(TAG, "ERROR");
		}

        response.setResponseBody(jsnRetVal.toString().getBytes());
        serviceNotification.onResponseReceived(request, response);
	}

	/**
	 * Fixed reply to GET on the bare path; it reads no SDK state and does not depend on whether
	 * guidance is running.
	 */
	private void firstConnection(final int requestId,
			final ServiceRequest request,
			final IServiceResponseNotification serviceNotification) {

		Log.e(TAG, "First Connection");

		ServiceResponse response = new ServiceResponse();
		response.setRequestID(requestId);
		response.setResponseBody("{\"connection\":\"success\"}".getBytes());
		serviceNotification.onResponseReceived(request, response);
	}

	/**
	 * Always answers with the same fixed alerts message, whatever the path or guidance state.
	 */
	private void getAlerts(final int requestId, final ServiceRequest request,
			final IServiceResponseNotification serviceNotification,
			final String path) {

		ServiceResponse response = new ServiceResponse();
		response.setRequestID(requestId);
		response.setResponseBody("{\"alerts\":\"No alerts yet\"}".getBytes());
		serviceNotification.onResponseReceived(request, response);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getProviderName() {
		return GuidanceService.PROVIDER_NAME;
	}

	@Override
	public String getResourcePath() {
		return RESOURCE_PATH;
	}

	/**
	 * toString returns the stored text. The values are used as notification event names and as
	 * action or error strings in replies.
	 */
	public enum GuidanceEvent {
		GUIDANCE_STARTED("GUIDANCE_STARTED"), GUIDANCE_CANCELED(
				"GUIDANCE_CANCELED"), GUIDANCE_FINISHED("GUIDANCE_FINISHED"), VEHICLE_OFF_ROAD(
				"VEHICLE_OFF_ROAD"), VEHICLE_OFF_ROUTE("VEHICLE_OFF_ROUTE"), ROUTE_RECALCULATED("ROUTE_RECALCULATED"), GUIDANCE_SIMULATION_STARTED("GUIDANCE_SIMULATION_STARTED"),
		NO_ACTIVE_GUIDANCE("NO_ACTIVE_GUIDANCE");

		private final String text;

		private GuidanceEvent(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Each stored text equals the constant name, so toString gives the same string as name().
	 */
	public enum Alerts {
		SEVERE_TRAFFIC_CONGESTION("SEVERE_TRAFFIC_CONGESTION"), HIGH_TRAFFIC_CONGESTION(
				"HIGH_TRAFFIC_CONGESTION"), MODERATE_TRAFFIC_CONGESTION(
				"MODERATE_TRAFFIC_CONGESTION"), LOW_TRAFFIC_CONGESTION(
				"LOW_TRAFFIC_CONGESTION"), ROAD_CLOSURE("ROAD_CLOSURE"), FREE_FLOW(
				"FREE_FLOW"), SPEED_CAMERA("SPEED_CAMERA"), POLICE_PRESENCE(
				"POLICE_PRESENCE");

		private final String text;

		private Alerts(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Error codes sent under the "error" key, or under guidanceAction when a POST finds no route.
	 */
	public enum Errors {
		GUIDANCE_NOT_STARTED("GUIDANCE_NOT_STARTED"), ACCESS_DENIED(
				"ACCESS_DENIED"), INVALID_ROUTE_ID("INVALID_ROUTE_ID"), NO_ROUTES_CALCULATED(
				"NO_ROUTES_CALCULATED");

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

/*
 * Represents one web service to the app-services layer, passing each request to a JavaScript
 * bridge and routing the bridge's replies back. onProcessRequest stores the caller's response
 * handler under the request id and forwards the request. The bridge later calls onResponseReceived
 * or onRequestFailed with that id, which looks up the handler, delivers once and drops it.
 * Notification handlers are kept in a list guarded by this object's lock, each register or
 * unregister reports the new handler count to the bridge, and onNotify sends every notification to
 * all handlers.
 */
package com.solrelio.wlhostappmultilaser;

import android.util.SparseArray;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceHandler;
import com.solrelio.wlappservices.IServiceNotificationHandler;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.IServiceStatusNotification;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

class WLWebServiceJSWrapper implements IServiceHandler, IServiceStatusNotification
{
	/**
	 * Starts at -1 but the constructor always sets it; setServiceID can change it later.
	 */
	private int m_serviceID = -1;
	private String m_name;
	private WebAppServiceJSPlugin.JSBridge m_bridge = null;
	private final String NOTIFICATION_PATH = "notification";
	
	/**
	 * The list of notification handlers
	 */
	private ArrayList<IServiceNotificationHandler> m_notificationHandlers = 
		new ArrayList<IServiceNotificationHandler>();
	
	/**
	 * The list of the service response handlers
	 */
	private SparseArray<IServiceResponseNotification> m_requestNotificationHandlers = 
		new SparseArray<IServiceResponseNotification>();
	
	WLWebServiceJSWrapper(int serviceId, String serviceName,
                          String category, List<String> methods, String description, 
			WebAppServiceJSPlugin.JSBridge bridge) 
	{
		// Only the id, name and bridge are kept; category, methods and description are not stored.
		m_name = serviceName;
		m_serviceID = serviceId;
		m_bridge = bridge;
	}
	
	public void onNotify(String notificationName, byte[] notify)
	{
		List<IServiceNotificationHandler> handlers;
		synchronized (this) {
			// The list is copied under the lock and handlers run outside it, so a handler may
			// register or unregister during the callback without changing the loop.
			handlers = new ArrayList<IServiceNotificationHandler>(m_notificationHandlers);
		}
		for (IServiceNotificationHandler handler: handlers) {
			// Every handler gets every notification; the name is passed along but not used to
			// filter.
			handler.onNotification(notificationName, notify);
		}
	}
	
	public void onResponseReceived(int id, byte[] response)
	{
		try
		{
			// Replies carry only an id, so the request given to the handler is rebuilt by
			// getRequest from that id alone.
			ServiceRequest request = getRequest(id);
	
			ServiceResponse responsePack = new ServiceResponse();
			responsePack.setRequestID(request.getRequestID());
			responsePack.setResponseBody(response);
	
			IServiceResponseNotification handler = m_requestNotificationHandlers
					.get(id);
			// With no handler for the id, for example a second reply for the same request, the
			// response is dropped.
			if (handler != null) {
				handler.onResponseReceived(request, responsePack);
	
				m_requestNotificationHandlers.delete(id);
			}
		}
		catch (Throwable t)
		{
			// Any exception while building or delivering the response, including one thrown by the
			// handler, is logged here and not rethrown.
			MCSLogger.log(MCSLogger.eError, "WLWebServiceJSWrapper", "Could not parse malformed JSON");
		}
	}

	/**
	 * Returns a new GET request with an empty body and the given id.
	 */
	private ServiceRequest getRequest(int id) {
		ServiceRequest request = new ServiceRequest();
		request.setRequestBody(new byte[0]);
		request.setRequestMethod(ERequestMethod.GET);
		request.setRequestID(id);
		return request;
	}
	
	public void onRequestFailed(int id, int errorCode, byte[] response)
	{
		try
		{
			ServiceRequest request = getRequest(id);
			IServiceResponseNotification handler = m_requestNotificationHandlers
					.get(request.getRequestID());
	
			if (handler != null) {
				// Removed before the handler runs, so the entry is gone even if the handler
				// throws.
				m_requestNotificationHandlers.delete(id);
				ServiceResponse responsePack = null;
				// A failure without a body reaches the handler with a null response.
				if(response != null)
				{
					responsePack = new ServiceResponse();
					responsePack.setResponseBody(response);
					responsePack.setRequestID(id);
				}
				
				// The int code is narrowed to a byte before lookup, so only its low eight bits
				// count; 257, for instance, becomes 1.
				handler.onRequestFailed(request, EServiceErrorCode.valueOf((byte)errorCode),
						responsePack);
			}
		}
		catch (Throwable t)
		{
			MCSLogger.log(MCSLogger.eError, "WLWebServiceJSWrapper", "Could not parse malformed JSON");
		}
	}

	@Override
	public int onProcessRequest(String operationId, ServiceRequest request,
			IServiceResponseNotification notificationHandler) {

		// Stored before forwarding, so a reply the bridge delivers during the forwarding call
		// still finds its handler.
		m_requestNotificationHandlers.append(request.getRequestID(),
				notificationHandler);
		if (m_bridge != null)
			m_bridge.onProcessRequest(m_serviceID, operationId, request);

		// The caller's own request id is returned as the handle later passed to onCancelRequest.
		return request.getRequestID();
	}

	@Override
	public synchronized boolean onCancelRequest(int requestID) {

		// Ids of zero or below return false; any positive id is forwarded whether or not it is
		// pending, and its stored response handler is left in place.
		if (requestID > 0) {
			m_bridge.onCancelRequest(m_serviceID, requestID);
			return true;
		}
		return false;
	}

	@Override
	public void registerForNotification(String notificationName,
			IServiceNotificationHandler notificationHandler) {
		// Make sure the name is OK.
		if (notificationName != null && notificationHandler != null
				&& notificationName.length() > 0) {
			synchronized (this) {
				// A handler added twice is held twice and gets each notification twice;
				// unregistering removes one copy.
				m_notificationHandlers.add(notificationHandler);
				m_bridge.onRegisteredNotification(m_serviceID,
						m_notificationHandlers.size());
			}
		}
	}

	@Override
	public void unregisterFromNotification(String notificationName,
			IServiceNotificationHandler notificationHandler) {
		// Make sure the name is OK.
		if (notificationName != null && notificationHandler != null
				&& notificationName.length() > 0) {
			synchronized (this) {
				// Remove the handler.
				m_notificationHandlers.remove(notificationHandler);
				if (m_bridge != null)
					m_bridge.onRegisteredNotification(m_serviceID,
							m_notificationHandlers.size());
			}
		}
	}

	@Override
	public void removeAllNotifications() {
		// Clear the list of notification handlers
		synchronized (this) {
			// The bridge is not told the new count here, unlike in register and unregister.
			m_notificationHandlers.clear();
		}
	}

	@Override
	public void onServiceRegistered(String serviceId, List<String> serviceTokens)
	{
	}

	@Override
	public void onServiceUnregistered(String serviceId)
	{
	}
	

	/**
	 * Accessor for the service ID.
	 * 
	 * @return The service ID.
	 */
	public int getServiceID() {
		return m_serviceID;
	}

	/**
	 * Accessor for the service ID.
	 * 
	 * @param serviceID
	 *            The service ID to assign.
	 */
	public void setServiceID(int serviceID) {
		m_serviceID = serviceID;
	}

	public String getName() {
		return m_name;
	}
}

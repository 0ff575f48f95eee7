/*
 * Keeps registered apps in a fixed array guarded by the array's own monitor, and calls
 * storeAppDescriptors after each registration change so a subclass can persist them. For each
 * request, processRequest finds the app by the first path segment, starts it when needed and
 * passes the request to its server. It then uses the server's direct answer, or waits on
 * m_lateResponses, keyed by connection id, until sendAppResponse supplies a reply.
 */
package com.solrelio.mcs.approuter;

import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.http.HttpUtils;
import com.solrelio.mcs.http.IHttpLayer;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes HTTP requests "/<app name>/..." to the server of the registered app, starting it through
 * its startup config when it is not running. An answer the server gives later through
 * sendAppResponse is waited for up to RESPONSE_TIMEOUT ms. Up to 16 apps are kept; subclasses
 * store them.
 */
public abstract class AppRouter_HTTP implements IAppRouter, IRequestHandler {
	/**
	 * Milliseconds processRequest waits for a late answer before replying 504.
	 */
	private static final int RESPONSE_TIMEOUT = 10000;

	/**
	 * Sixteen slots, where null marks a free slot; after unregisterApp, free slots can sit between
	 * used ones. Every access synchronizes on the array itself.
	 */
	protected AppDescriptor[] m_registeredApps = new AppDescriptor[16];
	protected IHttpLayer m_httpLayer;
	/**
	 * Pending requests by connection id: a key with a null value means a request is waiting, and a
	 * non-null value is its late answer. It is guarded by its own monitor, on which the waiting
	 * threads also wait.
	 */
	private final Map<Integer, AppMessage> m_lateResponses = new HashMap<Integer, AppMessage>();

	/**
	 * A null layer is accepted, and then no handler is registered; setHttpParams later only stores
	 * a layer and does not register.
	 */
	public AppRouter_HTTP(IHttpLayer httpLayer) {
		m_httpLayer = httpLayer;
		if (m_httpLayer != null) {
			m_httpLayer.registerHandler(this);
		}
	}

	protected abstract void storeAppDescriptors();

	protected abstract void loadAppDescriptors() throws MCSException;

	public abstract Object getAppContext();

	/**
	 * Scans the slots in order under the array lock and returns the first descriptor whose app
	 * name equals appName, or null.
	 */
	private AppDescriptor find(String appName) {
		synchronized (m_registeredApps) {
			for (AppDescriptor descriptor : m_registeredApps) {
				if (descriptor != null && descriptor.AppID.m_appName.equals(appName)) {
					return descriptor;
				}
			}
			return null;
		}
	}

	/**
	 * Throws MCSException, naming the app, for a null id or an unregistered name; the IAppRouter
	 * calls use this for their unknown-app error.
	 */
	private AppDescriptor get(AppID appID) throws MCSException {
		AppDescriptor descriptor = appID != null ? find(appID.m_appName) : null;
		if (descriptor == null) {
			throw new MCSException("App is not registered: " + (appID != null ? appID.m_appName : null));
		}
		return descriptor;
	}

	/**
	 * A name registered again keeps its id and takes the new config.
	 */
	@Override
	public AppID registerApp(String appName, IStartupConfig config) throws MCSException {
		synchronized (m_registeredApps) {
			AppDescriptor descriptor = find(appName);
			if (descriptor == null) {
				// Takes the lowest free slot; with all 16 slots used, registration fails.
				int free = 0;
				while (free < m_registeredApps.length && m_registeredApps[free] != null) {
					free++;
				}
				if (free == m_registeredApps.length) {
					throw new MCSException("No room to register " + appName);
				}
				descriptor = new AppDescriptor(new AppID(appName), config);
				m_registeredApps[free] = descriptor;
			}
			// Also runs for an existing entry, which replaces its config but keeps its server
			// reference.
			descriptor.Config = config;
			// Called inside the lock after the change, so the subclass stores the table as it now
			// stands.
			storeAppDescriptors();
			return descriptor.AppID;
		}
	}

	@Override
	public void unregisterApp(AppID appID) throws MCSException {
		synchronized (m_registeredApps) {
			AppDescriptor descriptor = get(appID);
			for (int i = 0; i < m_registeredApps.length; i++) {
				// Compared by reference, so only the slot holding this exact descriptor is
				// cleared.
				if (m_registeredApps[i] == descriptor) {
					m_registeredApps[i] = null;
				}
			}
			storeAppDescriptors();
		}
	}

	@Override
	public AppID findAppByName(String appName) throws MCSException {
		// Throws for an unregistered name, and otherwise returns the stored id, not the temporary
		// one built here.
		return get(new AppID(appName)).AppID;
	}

	@Override
	public void appServerStarted(AppID appID, IAppServer server) throws MCSException {
		get(appID).Server = server;
	}

	@Override
	public void appServerStopped(AppID appID) throws MCSException {
		get(appID).Server = null;
	}

	@Override
	public void sendAppResponse(AppMessage response) {
		synchronized (m_lateResponses) {
			// Fills only an entry that processRequest created, so an answer for an unknown id or
			// one arriving after the timeout finds no key and is dropped. notifyAll wakes every
			// waiting request, and each one rechecks its own id.
			if (m_lateResponses.containsKey(response.m_requestID)) {
				m_lateResponses.put(response.m_requestID, response);
				m_lateResponses.notifyAll();
			}
		}
	}

	private static String appName(Request request) {
		// Takes the first path segment: "/nav/route" splits into "", "nav", "route" and gives
		// "nav", while "/" splits into an empty array and gives an empty name.
		String[] parts = HttpUtils.extractUrlPath(request.getUrl()).split("/");
		return parts.length > 1 ? parts[1] : "";
	}

	@Override
	public boolean canProcess(Request request) {
		return find(appName(request)) != null;
	}

	@Override
	public Response processRequest(Request request, int connectionID) {
		// Returns null when no app matches, the case in which canProcess reports false.
		AppDescriptor descriptor = find(appName(request));
		if (descriptor == null) {
			return null;
		}
		// Starts the app only when no server is attached and the config says it is not started.
		// The server field is read right after, so unless startApp attaches a server during this
		// call, the request gets 503.
		if (descriptor.Server == null && descriptor.Config != null && !descriptor.Config.isAppStarted()) {
			descriptor.Config.startApp(descriptor.AppID);
		}
		IAppServer server = descriptor.Server;
		if (server == null) {
			return new Response("Service Unavailable", 503, "text/plain", null, true);
		}
		synchronized (m_lateResponses) {
			// The pending entry is created before the request is handed over, so a sendAppResponse
			// that arrives during onNewRequest is kept, not dropped.
			m_lateResponses.put(connectionID, null);
		}
		// The connection id serves as the request id, so a later answer must carry the same id
		// back.
		AppMessage answer = server.onNewRequest(new AppMessage(connectionID, request.getUrl(), null, request.getBody()));
		synchronized (m_lateResponses) {
			long end = System.currentTimeMillis() + RESPONSE_TIMEOUT;
			try {
				// Loops because of spurious wakeups and notifications meant for other ids; each
				// wait is at least 1 ms because wait(0) would wait with no limit.
				while (answer == null && m_lateResponses.get(connectionID) == null && System.currentTimeMillis() < end) {
					m_lateResponses.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on to the removal below, which ends the
				// wait early.
				Thread.currentThread().interrupt();
			}
			// The entry is always removed here, so a reply arriving later is dropped; a direct
			// answer takes precedence over a late one.
			AppMessage late = m_lateResponses.remove(connectionID);
			answer = answer != null ? answer : late;
		}
		if (answer == null) {
			return new Response("Gateway Timeout", 504, "text/plain", null, true);
		}
		// Replies with the answer's content type and body; the answer's url is not used.
		return new Response("OK", 200, answer.m_contentType, answer.m_data, true);
	}

	@Override
	public void setHttpParams(IHttpLayer httpLayer) {
		m_httpLayer = httpLayer;
	}

	@Override
	public boolean interruptProcessing() {
		return false;
	}

	@Override
	public Response getAdditionalResponseData(int connectionID) {
		return null;
	}
}

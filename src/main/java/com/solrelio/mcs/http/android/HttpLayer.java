/*
 * Accepts incoming connections from a multi-point transport layer when they target this layer's
 * own address, and tracks each one as a connection point with a sequential ID. Requests are
 * matched to registered handlers in registration order, and responses are routed back to a
 * connection by its ID. The connection list and the handler list are each guarded by their own
 * monitor. attachToLayer registers this object for notifications, and terminate undoes that and
 * closes every tracked connection.
 */
package com.solrelio.mcs.http.android;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IMCSMultiPointListeningLayerNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.http.HttpUtils;
import com.solrelio.mcs.http.IHttpConnectionPoint;
import com.solrelio.mcs.http.IHttpLayer;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.NotFoundHandler;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.tcpip.TCPIPAddress;
import com.solrelio.mcs.tcpip.TCPIPAddressPool;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class HttpLayer implements IMCSMultiPointListeningLayerNotification, IHttpLayer {
	
	private final static String TAG = HttpLayer.class.getSimpleName();

	protected TCPIPAddress m_address = null;
	protected IMCSMultiPointLayer m_multiLayer = null;
	protected ArrayList<IHttpConnectionPoint> m_connections = new ArrayList<IHttpConnectionPoint>();
	protected ArrayList<IRequestHandler> m_handlers = new ArrayList<IRequestHandler>();
	protected int m_connectionPointIDSequence = 0;

	protected static NotFoundHandler m_notFoundHandler = new NotFoundHandler();

	public HttpLayer(TCPIPAddress address) throws MCSException
	{
		m_address = TCPIPAddressPool.copyAddress(address);
	}

	public HttpLayer(TCPIPAddress address, IMCSMultiPointLayer multiPointLayer) throws MCSException {
		m_address = TCPIPAddressPool.copyAddress(address);
		m_multiLayer = multiPointLayer;
		if (m_multiLayer != null)
		{
			m_multiLayer.registerNotification(this);
		}
	}

	public synchronized void attachToLayer(IMCSMultiPointLayer multiPointLayer)
	{
		// Detaches from any previous layer first, closing its connections, so connections never
		// mix across layers.
		terminate();

		m_multiLayer = multiPointLayer;
		if (m_multiLayer != null)
		{
			m_multiLayer.registerNotification(this);
		}
	}

	public void terminate()
	{
		if (m_multiLayer != null)
		{
			m_multiLayer.unregisterNotification(this);

			ArrayList<IHttpConnectionPoint> connections;
			// Closing happens on a snapshot outside the lock, so the lock is not held during
			// closeConnection and the list can change without disturbing the loop.
			synchronized (m_connections) {
				connections = new ArrayList<IHttpConnectionPoint>(m_connections);
			}

			for (IHttpConnectionPoint cp : connections) {
				try {
					m_multiLayer.closeConnection(cp.getDataLayer());
				}
				catch (MCSException e)
				{
					// A failed close is only logged; the remaining connections are still closed
					// and the list is cleared.
					MCSLogger.log(TAG, "terminate()", e);
				}
			}

			synchronized (m_connections) {
				m_connections.clear();
			}

			m_multiLayer = null;
		}
	}

	// IMCSMultiPointListeningLayerNotification
	@Override
	public boolean newConnectionRequested(IMCSMultiPointLayer multiLayer, IMCSConnectionAddress remoteAddress, IMCSConnectionAddress listeningAddress, byte[] initialData)
	{
		// Returning false declines connections that arrive on any other listening address.
		if (listeningAddress.isSameAs(m_address) == false)
		{
			// this address is not our address -> ignore this connection
			MCSLogger.log(TAG, "newConnectionRequested: addresses do not match: "+listeningAddress.toString()+" != "+ m_address.toString());
			return false;
		}
		
		IMCSDataLayer dataLayer = null;
		boolean res = true;

		try {
			dataLayer = multiLayer.createConnectionPoint(remoteAddress, listeningAddress);
		}
		catch (MCSException e) {
			MCSLogger.log(TAG, "newConnectionRequested", e);
			dataLayer = null;
		}

		if (dataLayer != null)
		{
			HttpConnectionPoint cp = new HttpConnectionPoint(dataLayer, this);
			int id;

			// The ID is read and incremented under the same lock as the add, so concurrent
			// connections get distinct IDs: the first gets 0, the next 1, and so on.
			synchronized (m_connections) {
				id = m_connectionPointIDSequence;
				++m_connectionPointIDSequence;
				m_connections.add(cp);
			}

			// The ID is assigned after the point is already listed, so a lookup in between would
			// not yet see it.
			cp.setID(id);
		}
		else
		{
			MCSLogger.log(TAG, "newConnectionRequested: null data layer");
			// Reached when createConnectionPoint threw or returned null; the connection is
			// declined.
			res = false;
		}

		return res;
	}

	@Override
	public void newListeningConnectionRequested(SocketChannel newChannel, IMCSConnectionAddress destinationAddress) {
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer connectionPoint, IMCSConnectionAddress localAddress, IMCSConnectionAddress remoteAddress) {
	}

	@Override
	public void onConnectionClosed(IHttpConnectionPoint connectionPoint) {
		synchronized (m_connections) {
			m_connections.remove(connectionPoint);
		}
	}
	
	@Override
	public IRequestHandler findHandler(Request req)
	{
		synchronized (m_handlers) {
			// The first handler whose canProcess accepts the request wins, so earlier
			// registrations take priority.
			for (IRequestHandler handler : m_handlers) {
				if (handler.canProcess(req)) {
					return handler;
				}
			}
		}

		MCSLogger.log(TAG, "findHandler - Unsupported request - " +	HttpUtils.extractUrlPath(req.getUrl()));
		// Static, so one not-found handler is shared by all instances.
		return m_notFoundHandler;
	}

	@Override
	public void registerHandler(IRequestHandler handler)
	{
		synchronized (m_handlers) {
			m_handlers.add(handler);
			handler.setHttpParams(this);
		}
	}

	@Override
	public void unregisterHandler(IRequestHandler handler)
	{
		synchronized (m_handlers) {
			m_handlers.remove(handler);
			handler.setHttpParams(null);
		}
	}

	@Override
	public void sendResponse(int connecionID, Response r) {
		synchronized (m_connections) {
			// Every point with a matching ID is sent the response; an unknown ID sends nothing.
			for (IHttpConnectionPoint cp : m_connections) {
				if (cp.getID() == connecionID) {
					cp.sendResponse(r);
				}
			}
		}
    }

}

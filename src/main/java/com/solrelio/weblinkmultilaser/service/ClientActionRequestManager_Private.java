package com.solrelio.weblinkmultilaser.service;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseArray;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.clientactions.EClientResponse;
import com.solrelio.weblink.core.clientactions.ERequestAction;
import com.solrelio.weblink.core.commandhandling.ClientActionRequestCommand;
import com.solrelio.weblink.core.commandhandling.ClientActionResponseCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.service.interfaces.IClientActionRequestManager;

import java.lang.ref.WeakReference;

public class ClientActionRequestManager_Private extends IClientActionRequestManager.Stub implements ICommandHandler
{
	private static final String TAG = "ClientActionRequestManager";
	private static final String HOST_APP_ID = "com.solrelio.wlhostapp";
	private static final String HOST_APP_JVC_ID = "com.solrelio.wlhostappjvc";
	private static final String HOST_APP_KENWOOD_ID = "com.solrelio.wlhostappkenwood";
	private static final String HOST_APP_MULTILAER_ID = "com.solrelio.wlhostappmultilaser";
	private static int m_requestIDCounter;
	private static final int RESPONSE_TIMEOUT_MS = 10000;
	
	private WeakReference<IWebLinkConnection> m_connection = null;
	private WLClientFeatures m_clientFeatures = null;
	private SparseArray<IClientActionStatusNotification> m_responseHandlers = new SparseArray<IClientActionStatusNotification>();
	private Handler m_mainThreadHandler = new Handler(Looper.getMainLooper());
	private SparseArray<Runnable> m_timeouts = new SparseArray<Runnable>();
	
	
	/**
	 * Sets the connection of the request manager
	 * @param connection - the new connection
	 */
	public synchronized void setConnection(IWebLinkConnection connection)
	{
		IWebLinkConnection currentConnection = null;
		
		if (m_connection != null)
		{
			currentConnection = m_connection.get();
		}
		
		if (currentConnection != null)
		{
			// clear the previous connection
			currentConnection.unregisterHandler(this);
			m_connection.clear();
		}
		
		// fail all pending requests
		for (int i = 0; i < m_responseHandlers.size(); i++)
		{
			int requestID = m_responseHandlers.keyAt(i);
			m_responseHandlers.get(requestID).onClientActionStatus(requestID, EClientResponse.CR_FAILED);
			cancelTimeout(requestID);
		}
		m_responseHandlers.clear();
		
		if (connection != null)
		{
			m_connection = new WeakReference<IWebLinkConnection>(connection);
			connection.registerHandler(ClientActionResponseCommand.ID, this);
		}
	}

	/**
	 * Send request to the server to just check if the given app can be launched.
	 * @param packageName The server package name.
	 * @param resultNotification The listener for the server result codes. 
	 * @return Non-negative value with the request ID if the request was sent successfully or -1 if some of the arguments or the internal state is not valid
	 */
	public synchronized int canLaunchHostApp(String packageName, IClientActionStatusNotification resultNotification)
	{
		int res = -1;
		if (resultNotification != null && isAuthorized(packageName))
		{
			short requestID = getNextRequestID();
			ClientActionRequestCommand command = new ClientActionRequestCommand(requestID, packageName, ERequestAction.RA_CanLaunchPhoneApp, "wlhome://");
			startTimeout(requestID);
			if (sendCommand(command))
			{
				m_responseHandlers.put(requestID, resultNotification);
				res = requestID;
			}
		}
		return res;
	}
	
	/**
	 * Send request to the server to launch the given app.
	 * @param packageName The server package name.
	 * @param resultNotification The listener for the server result codes. 
	 * @return Non-negative value with the request ID if the request was sent successfully or -1 if some of the arguments or the internal state is not valid
	 */
	public synchronized int launchHostApp(String packageName, IClientActionStatusNotification resultNotification)
	{
		int res = -1;
		if (resultNotification != null && isAuthorized(packageName))
		{
			short requestID = getNextRequestID();
			ClientActionRequestCommand command = new ClientActionRequestCommand(requestID, packageName, ERequestAction.RA_LaunchPhoneApp, "wlhome://");
			startTimeout(requestID);
			if (sendCommand(command))
			{
				m_responseHandlers.put(requestID, resultNotification);
				res = requestID;
			}
		}
		return res;
	}
	
	/**
	 * Sends request to the server to check if the client app can launch the given URI
	 * @param packageName
	 * @param uri
	 * @param resultNotification
	 * @return the request ID if the request was sent or -1 otherwise
	 */
	public synchronized int canLaunchURI(String packageName, final String uri, IClientActionStatusNotification resultNotification)
	{
		int res = -1;
		if (resultNotification != null && isAuthorized(packageName))
		{
			short requestID = getNextRequestID();
			String appURI = getAppURI(uri);
			ERequestAction action = getCanActionFromURI(uri);
			ClientActionRequestCommand command = new ClientActionRequestCommand(requestID, packageName, action, appURI);
			startTimeout(requestID);
			if (sendCommand(command))
			{
				m_responseHandlers.put(requestID, resultNotification);
				res = requestID;
			}
		}
		return res;
	}
	
	/**
	 * Requests the client to launch the given URI
	 * @param packageName
	 * @param uri
	 * @param resultNotification
	 * @return the request ID if the request was sent or -1 otherwise
	 */
	public synchronized int requestLaunch(String packageName, String uri, IClientActionStatusNotification resultNotification)
	{
		int res = -1;
		if (resultNotification != null && isAuthorized(packageName))
		{
			short requestID = getNextRequestID();
			String appURI = getAppURI(uri);
			ERequestAction action = getActionFromURI(uri);
			ClientActionRequestCommand command = new ClientActionRequestCommand(requestID, packageName, action, appURI);
			startTimeout(requestID);
			if (sendCommand(command))
			{
				m_responseHandlers.put(requestID, resultNotification);
				res = requestID;
			}
		}
		return res;
	}
	

	private void handleClientResponse(ClientActionResponseCommand command)
	{
		final short requestID = command.getRequestID();
		
		IClientActionStatusNotification statusNotification = null;

		synchronized (this)
		{
			statusNotification = m_responseHandlers.get(requestID);
		}
		refreshTimeout(requestID);
		
		if (statusNotification != null)
		{
			statusNotification.onClientActionStatus(requestID, EClientResponse.valueOf(command.getResultCode()));
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleCommand(Command command)
	{
		boolean res = false;
		
		switch(command.getCommandID())
		{
			// client action response
			case ClientActionResponseCommand.ID:
				res = true;
				ClientActionResponseCommand cmd = new ClientActionResponseCommand(command.getRawCommandData());
				handleClientResponse(cmd);
		}
		
		return res;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int canLaunchHostApp(String packageName, final com.solrelio.weblink.service.interfaces.IClientActionStatusNotification resultNotification) throws RemoteException
	{
		return canLaunchHostApp(packageName, new IClientActionStatusNotification() {
			@Override
			public void onClientActionStatus(int requestId, EClientResponse response)
			{
				try
				{
					resultNotification.onClientActionStatus(requestId, response.getCode());
				} catch (RemoteException e)
				{
				}
			}
		});
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int launchHostApp(String packageName, final com.solrelio.weblink.service.interfaces.IClientActionStatusNotification resultNotification) throws RemoteException
	{
		return launchHostApp(packageName, new IClientActionStatusNotification() {
			@Override
			public void onClientActionStatus(int requestId, EClientResponse response)
			{
				try
				{
					resultNotification.onClientActionStatus(requestId, response.getCode());
				} catch (RemoteException e)
				{
				}
			}
		});
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int canLaunchURI(String packageName, String uri, final com.solrelio.weblink.service.interfaces.IClientActionStatusNotification resultNotification) throws RemoteException
	{
		return canLaunchURI(packageName, uri, new IClientActionStatusNotification() {
			@Override
			public void onClientActionStatus(int requestId, EClientResponse response)
			{
				try
				{
					resultNotification.onClientActionStatus(requestId, response.getCode());
				} catch (RemoteException e)
				{
				}
			}
		});
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int requestLaunch(String packageName, String uri, final com.solrelio.weblink.service.interfaces.IClientActionStatusNotification resultNotification) throws RemoteException
	{
		return requestLaunch(packageName, uri, new IClientActionStatusNotification() {
			@Override
			public void onClientActionStatus(int requestId, EClientResponse response)
			{
				try
				{
					resultNotification.onClientActionStatus(requestId, response.getCode());
				} catch (RemoteException e)
				{
				}
			}
		});
	}
	
	public synchronized void onClientFeaturesUpdated(WLClientFeatures clientFeatures)
	{
		m_clientFeatures = clientFeatures;
	}
	
	/**
	 * @return next value of the request ID counter
	 */
	private short getNextRequestID()
	{
		short res = (short) m_requestIDCounter++;
		// wrap around before reaching the maximum short value
		if (res == Short.MAX_VALUE)
		{
			m_requestIDCounter = 0;
			res = 0;
		}
		return res;
	}
	
	/**
	 * Start timeout for the specified request
	 * @param requestID
	 */
	private void startTimeout(final short requestID)
	{
		m_timeouts.put(requestID, new Runnable() {
				public void run() {
					synchronized(ClientActionRequestManager_Private.this)
					{
						m_responseHandlers.remove(requestID);
						m_timeouts.remove(requestID);
					}
				};
			});
		m_mainThreadHandler.postDelayed(m_timeouts.get(requestID), RESPONSE_TIMEOUT_MS);
	}
	
	/**
	 * Refresh timeout for the specified request
	 * @param requestID
	 */
	private void refreshTimeout(int requestID)
	{
		synchronized(this)
		{
			Runnable execTimeout = m_timeouts.get(requestID);
			if (execTimeout != null)
			{
				m_mainThreadHandler.removeCallbacks(execTimeout);
				m_mainThreadHandler.postDelayed(execTimeout, RESPONSE_TIMEOUT_MS);
			}
		}
	}
	
	/**
	 * Cancels timeout for the specified request
	 * @param requestID
	 */
	private void cancelTimeout(int requestID)
	{
		synchronized(this)
		{
			Runnable execTimeout = m_timeouts.get(requestID);
			if (execTimeout != null)
			{
				m_mainThreadHandler.removeCallbacks(execTimeout);
			}
			m_timeouts.remove(requestID);
		}
	}
	
	
	/**
	 * Check if the given package name is in the list of "autorised" packages
	 * @param packageName
	 * @return True if the name is authorised, false otherwise
	 */
	private boolean isAuthorized(String packageName)
	{
		return packageName.equals("wlhome://") || 
					   packageName.equals(HOST_APP_ID) ||
					   packageName.equals(HOST_APP_JVC_ID) ||
					   packageName.equals(HOST_APP_KENWOOD_ID) ||
					   packageName.equals(HOST_APP_MULTILAER_ID);
	}

	/**
	 * Sends the specified command using the connection
	 * @param command the command to be sent
	 * @return true on success or false on fail
	 */
	private boolean sendCommand(Command command)
	{
		boolean res = false;

		// client actions require the client actions feature flag (0x1000)
		boolean isClientActionCommandsSupported = m_clientFeatures != null && (m_clientFeatures.getClientFeatureFlags() & 0x1000) == 0x1000;

		if (m_clientFeatures == null || !isClientActionCommandsSupported)
		{
			MCSLogger.log(MCSLogger.eWarning, TAG, "Client does not support client actions!");
		}
		else
		{
			IWebLinkConnection conn = null;
			if (m_connection != null)
			{
				conn = m_connection.get();
			}
			
			if (conn != null && conn.canSendCommand())
			{
				res = conn.sendCommand(command);
			}
		}
		return res;
	}
	
	/**
	 * Finds the corresponding action from the given URI
	 * @param uri
	 * @return get "Launch client app" if the URI starts with WebLink client protocol, "Exit WebLink" for WebLink exit protocol or "Launch phone app" otherwise
	 */
	private ERequestAction getActionFromURI(String uri)
	{
		ERequestAction res = ERequestAction.RA_LaunchPhoneApp;
		if (uri.startsWith("wlexit://"))
		{
			res = ERequestAction.RA_ChangeWebLinkState;
		}
		else if (uri.startsWith("wlclient://"))
		{
			res = ERequestAction.RA_LaunchClientApp;
		}
		return res;
	}
	
	/**
	 * Finds the corresponding action from the given URI
	 * @param uri
	 * @return get "Can launch client app" if the URI starts with WebLink client protocol, "Can exit WebLink" for WebLink exit protocol or "Can launch phone app" otherwise
	 */
	private ERequestAction getCanActionFromURI(String uri)
	{
		ERequestAction res = ERequestAction.RA_CanLaunchPhoneApp;
		if (uri.startsWith("wlexit://"))
		{
			res = ERequestAction.RA_CanChangeWebLinkState;
		}
		else if (uri.startsWith("wlclient://"))
		{
			res = ERequestAction.RA_CanLaunchClientApp;
		}
		return res;
	}
	
	/**
	 * Removes the protocol information from the given URI to obtain application specific information
	 * @param uri the URI to obtain information from
	 * @return the application specific information if the URI starts with WebLink client protocol or the original URI otherwise
	 */
	private String getAppURI(String uri)
	{
		String res = uri;
		if (uri.startsWith("wlclient://"))
		{
			res = uri.substring("wlclient://".length());
		}
		return res;
	}
}

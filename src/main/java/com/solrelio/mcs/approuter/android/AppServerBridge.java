/*
 * Adapts a remote Android app server binder to the router's IAppServer interface by passing each
 * call through. A RemoteException is swallowed and a fixed value is returned instead: "" for the
 * name, null for a response and 0 for the state. A null server gives the same values, and startApp
 * passes on only AppID_Android ids.
 */
package com.solrelio.mcs.approuter.android;

import android.os.RemoteException;

import com.solrelio.mcs.approuter.AppID;
import com.solrelio.mcs.approuter.AppMessage;
import com.solrelio.mcs.approuter.IAppServer;

/**
 * Implements a bridge between an App Server and the Gateway
 *
 */
public class AppServerBridge implements IAppServer
{
	private IAppServer_Android		m_appServer;
	
	/**
	 * Constructs a new bridge object
	 * @param appServer the remote App Server
	 */
	public AppServerBridge(IAppServer_Android appServer)
	{
		m_appServer = appServer;
	}
	
	@Override
	public String getAppName()
	{
		String appName = "";
		if (m_appServer != null)
		{
			try
			{
				appName = m_appServer.getAppName();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return appName;
	}

	@Override
	public AppMessage onNewRequest(AppMessage request)
	{
		AppMessage response = null;
		if (m_appServer != null)
		{
			try
			{
				// The request is wrapped as AppMessage_Android so it can cross the binder.
				AppMessage_Android androidMsg = new AppMessage_Android(request);
				response = m_appServer.onNewRequest(androidMsg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return response;
	}

	@Override
	public int getAppState()
	{
		int appState = 0;
		if (m_appServer != null)
		{
			try
			{
				appState = m_appServer.getAppState();
			}
			catch (RemoteException e)
			{
			}
		}
		return appState;
	}

	@Override
	public void startApp(AppID appID)
	{
		// Any other AppID type is ignored silently.
		if (m_appServer != null && appID instanceof AppID_Android)
		{
			try
			{
				m_appServer.startApp((AppID_Android)appID);
			}
			catch (RemoteException e)
			{
			}
		}
	}

	@Override
	public void stopApp()
	{
		if (m_appServer != null)
		{
			try
			{
				m_appServer.stopApp();
			}
			catch (RemoteException e)
			{
			}
		}
	}
}

package com.solrelio.mcs.approuter;

import com.solrelio.mcs.common.MCSException;

/**
 * Routes requests to registered apps. The calls on an unknown app throw.
 */
public interface IAppRouter {
	AppID registerApp(String appName, IStartupConfig config) throws MCSException;

	void unregisterApp(AppID appID) throws MCSException;

	AppID findAppByName(String appName) throws MCSException;

	void appServerStarted(AppID appID, IAppServer server) throws MCSException;

	void appServerStopped(AppID appID) throws MCSException;

	void sendAppResponse(AppMessage response);
}

package com.solrelio.mcs.approuter;

public interface IAppServer {
	String getAppName();

	/**
	 * @return the answer, or null when the server answers later through IAppRouter.sendAppResponse.
	 */
	AppMessage onNewRequest(AppMessage request);

	int getAppState();

	void startApp(AppID appID);

	void stopApp();
}

package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.service.interfaces.IWLApp;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;

/** Public interface of the service, bound by apps with this interface's name as the action. */
interface IWLService {
	IWLApp registerApplication(IWLAppNotification appNotification, String packageName, int activityHashCode, String appName);
	IWLApp registerWLApplication(IWLAppNotification appNotification, String packageName, int activityHashCode, String appName, String url, String bundle, String version);
	void unregisterApplication(IWLAppNotification appNotification);
	int getClientFeatures();
	String getClientFeaturesString();
	int getRenderBackgroundColor();
	String getHomeAppID();
	void showWaitIndicator(boolean show);
	int getInterfaceRevision();
}

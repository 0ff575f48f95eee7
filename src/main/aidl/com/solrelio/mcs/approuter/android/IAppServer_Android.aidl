package com.solrelio.mcs.approuter.android;

import com.solrelio.mcs.approuter.android.AppID_Android;
import com.solrelio.mcs.approuter.android.AppMessage_Android;

/** An app server in another process. */
interface IAppServer_Android {
	String getAppName();
	AppMessage_Android onNewRequest(in AppMessage_Android request);
	int getAppState();
	void startApp(in AppID_Android appID);
	void stopApp();
}

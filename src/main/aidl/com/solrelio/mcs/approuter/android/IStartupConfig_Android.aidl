package com.solrelio.mcs.approuter.android;

import com.solrelio.mcs.approuter.android.AppID_Android;

/** How a remote app server is started. */
interface IStartupConfig_Android {
	boolean isAppStarted();
	void startApp(in AppID_Android appID);
	String toStorageString();
}

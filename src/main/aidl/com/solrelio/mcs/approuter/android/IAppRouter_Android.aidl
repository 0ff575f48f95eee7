package com.solrelio.mcs.approuter.android;

import android.bluetooth.BluetoothDevice;
import com.solrelio.mcs.approuter.android.AppID_Android;
import com.solrelio.mcs.approuter.android.AppMessage_Android;
import com.solrelio.mcs.approuter.android.IAppRouterClient_Android;
import com.solrelio.mcs.approuter.android.IAppServer_Android;
import com.solrelio.mcs.approuter.android.IMCSDataLayer_Android;
import com.solrelio.mcs.approuter.android.IStartupConfig_Android;

/** The app router service's binder. */
interface IAppRouter_Android {
	AppID_Android registerApp(String appName, IStartupConfig_Android config);
	void unregisterApp(in AppID_Android appID);
	AppID_Android findAppByName(String appName);
	void appServerStarted(in AppID_Android appID, IAppServer_Android appServer);
	void appServerStopped(in AppID_Android appID);
	void sendAppResponse(in AppMessage_Android message);
	void connectDevice(in BluetoothDevice device);
	IMCSDataLayer_Android openStreamConnection(in AppID_Android appID, int port);
	void closeStreamConnection(in AppID_Android appID, IMCSDataLayer_Android connection);
	void registerClient(IAppRouterClient_Android client);
	void unregisterClient(IAppRouterClient_Android client);
}

package com.solrelio.mcs.approuter.android;

import com.solrelio.mcs.approuter.android.IMCSDataLayerNotification_Android;

/** A data layer used across processes. */
interface IMCSDataLayer_Android {
	int readData(out byte[] data, int length);
	void writeData(in byte[] data, int length);
	void registerNotification(IMCSDataLayerNotification_Android notifiable);
	void unRegisterNotification(IMCSDataLayerNotification_Android notifiable);
	void closeConnection();
}

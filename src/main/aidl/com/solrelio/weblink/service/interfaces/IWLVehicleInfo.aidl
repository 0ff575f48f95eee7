package com.solrelio.weblink.service.interfaces;

import android.os.Bundle;
import com.solrelio.weblink.service.interfaces.IWLVehicleDataAvailableCallback;

/** Vehicle data read by apps. */
interface IWLVehicleInfo {
	void subscribe(IWLVehicleDataAvailableCallback callback);
	void unsubscribe(IWLVehicleDataAvailableCallback callback);
	int isVehicleDataAvailable(String attributeName);
	Bundle getVehicleData(String attributeName);
}

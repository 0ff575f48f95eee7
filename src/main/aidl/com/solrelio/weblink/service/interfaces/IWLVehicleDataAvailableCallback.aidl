package com.solrelio.weblink.service.interfaces;

import android.os.Bundle;

interface IWLVehicleDataAvailableCallback {
	void onVehicleDataAvailable(in Bundle data);
}

package com.solrelio.weblink.service.interfaces;

import android.os.Bundle;

/** Vehicle data pushed into the service. */
interface IWLVehicleDataReceiver {
	void onDataAvailable(in Bundle data);
}

package com.solrelio.mcs.approuter.android;

import android.os.Bundle;

/** Receives the app router service's messages. */
interface IAppRouterClient_Android {
	void notify(int what, int arg1, int arg2, String obj, in Bundle data);
}

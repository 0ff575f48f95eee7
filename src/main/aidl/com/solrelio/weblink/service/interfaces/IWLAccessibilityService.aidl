package com.solrelio.weblink.service.interfaces;

import android.view.MotionEvent;
import com.solrelio.weblink.service.interfaces.IAccessibilityServiceEventReceiver;

/** The host's accessibility service, used by the service while a phone app is mirrored. */
interface IWLAccessibilityService {
	void registerAccessibilityEventReceiver(IAccessibilityServiceEventReceiver receiver);
	String getAccessibilityServiceID();
	void blockKeyboard();
	void allowKeyboard();
	boolean performGlobalAction(int action);
	void onTouchEvent(in MotionEvent event);
}

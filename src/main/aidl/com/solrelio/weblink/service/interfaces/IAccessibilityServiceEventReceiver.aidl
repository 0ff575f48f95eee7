package com.solrelio.weblink.service.interfaces;

import android.view.accessibility.AccessibilityEvent;

oneway interface IAccessibilityServiceEventReceiver {
	void onAccessibilityEvent(in AccessibilityEvent event);
}

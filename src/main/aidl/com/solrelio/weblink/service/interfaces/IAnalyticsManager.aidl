package com.solrelio.weblink.service.interfaces;

/** The host's analytics, told of mirrored apps by the service. */
interface IAnalyticsManager {
	void onMirroredApplicationActivated(String packageOrBundleId);
	void onMirroredApplicationDeactivated(String packageOrBundleId);
}

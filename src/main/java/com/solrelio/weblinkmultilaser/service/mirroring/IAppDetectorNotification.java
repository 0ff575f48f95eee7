package com.solrelio.weblinkmultilaser.service.mirroring;

import com.solrelio.weblinkmultilaser.service.WLServiceAppInfo;

/**
 * Callbacks from AppDetector. Keyboard requests may arrive several times per tap. App changes fire
 * only when the package differs from the last one reported.
 */
public interface IAppDetectorNotification {
    /**
     * Invoked when current active application changes.
     * @param packageName - The package name of the new active application.
     * @param appInfo - The service info of the new active application.
     */
    void onCurrentApplicationChanged(String packageName, WLServiceAppInfo appInfo);

    /**
     * Invoked when the driver distraction restriction flags change.
     * @param restrictionFlags - New Driver Distraction flags as set by AppDetector
     */
    void onDriverDistractionFlagsChanged(int restrictionFlags);

    /**
     * Invoked on keyboard request.
     */
    void onKeyboardRequested();
}

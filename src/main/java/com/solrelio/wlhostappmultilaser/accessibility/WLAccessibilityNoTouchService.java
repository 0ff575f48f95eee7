package com.solrelio.wlhostappmultilaser.accessibility;

import android.content.Context;
import android.provider.Settings;

import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.utils.AppUtils;

/**
 * Accessibility service for head units with a pointing device of their own (their input reaches the phone as HID): it
 * only reports the foreground app and drives the keyboard and the global actions.
 */
public class WLAccessibilityNoTouchService extends WLAccessibilityServiceBase {

    public static void registerConnectionListener(IServiceConnectedNotification listener) {
        registerConnectionListener(WLAccessibilityNoTouchService.class, listener);
    }

    public static IWLAccessibilityService getInstance() {
        return getInstance(WLAccessibilityNoTouchService.class);
    }

    public static boolean isServiceEnabled(Context context) {
        return AppUtils.isServiceEnabled(context, WLAccessibilityNoTouchService.class, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }
}

package com.solrelio.weblink.sdk;

import android.app.Activity;
import android.view.View;

/**
 * Lets an app replace or refuse the lock screen the SDK shows on the phone in ui mode 3.
 */
public interface IWLLockScreenHandler {
    /**
     * False keeps the SDK from showing any lock screen.
     */
    boolean shouldShowLockScreen();

    /**
     * Returns the view to show, or null for the default one inflated from layoutId.
     */
    View createLockScreenView(Activity activity, int layoutId);
}

package com.solrelio.weblink.sdk;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * A Presentation on the head unit's virtual display (ui mode 2); WLToast and WLDialog show their
 * windows on it.
 */
public class WLPresentation extends Presentation {
    public WLPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }
}

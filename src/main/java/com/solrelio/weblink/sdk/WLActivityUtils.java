package com.solrelio.weblink.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * What projection does to the app's activities, called by WLAppLifecycleTracker while projection
 * is active. In ui mode 3 an IWLOffscreenActivity is laid out for the head unit: its window gets
 * the offscreen resolution, its resources the offscreen density, and only touches that come from
 * the head unit reach it.
 */
final class WLActivityUtils {

    private WLActivityUtils() {
    }

    private static boolean isOffscreenMode() {
        return WEBLINK.getInstance().isProjectionActive() && WEBLINK.getInstance().getUiMode() == 3;
    }

    /**
     * Gives the activity's resources the head unit's density and a font scale of 1 in ui mode 3.
     */
    static void adjustFontSize(Activity activity) {
        if (isOffscreenMode()) {
            WEBLINK.getInstanceInternal().changeConfiguration(activity);
        }
    }

    /**
     * Lays the window out at the offscreen resolution from the top-left corner; it may extend past
     * the phone's screen.
     */
    private static void applyOffscreenWindow(Activity activity) {
        if (activity != null && isOffscreenMode()) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            window.setLayout(WLOffscreenMode.getInstance().getScaledWidth(), WLOffscreenMode.getInstance().getScaledHeight());
        }
    }

    static void processOnCreate(Activity activity) {
        applyOffscreenWindow(activity);
    }

    static void processOnAttachedToWindow(Activity activity) {
        applyOffscreenWindow(activity);
    }

    /** A start, resume, pause or stop changes what the head unit shows, so a frame is drawn. */
    static void processOnStart(Activity activity) {
        WEBLINK.getInstance().requestRender();
    }

    static void processOnResume(Activity activity) {
        WEBLINK.getInstance().requestRender();
    }

    static void processOnPause(Activity activity) {
        WEBLINK.getInstance().requestRender();
    }

    static void processOnStop(Activity activity) {
        WEBLINK.getInstance().requestRender();
    }

    /** The handlers of the activity's SurfaceViews and TextureViews are released with it. */
    static void processOnDestroy(Activity activity) {
        WLMirrorMode.getInstance().releaseViewHandlers(activity.getWindow().getDecorView());
    }

    static void processOnDetachedFromWindow(Activity activity) {
        if (activity != null) {
            WLMirrorMode.getInstance().releaseViewHandlers(activity.getWindow().getDecorView());
        }
    }

    /**
     * True consumes the event: in ui mode 3 an offscreen activity takes only the touches the
     * head unit sends, not the phone's own.
     */
    static boolean processTouchEvent(MotionEvent event, Activity activity) {
        return isOffscreenMode() && activity instanceof IWLOffscreenActivity
                && !WLMirrorMode.getInstance().isInjected(event);
    }
}

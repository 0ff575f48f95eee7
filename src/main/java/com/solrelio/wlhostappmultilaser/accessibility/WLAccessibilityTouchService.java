/*
 * Replays each touch passed to onRemoteTouchEvent as one accessibility gesture: a down event
 * starts a path, each move extends it, and the up event closes it and dispatches it as a single
 * stroke lasting as long as the touch did. A cancel drops the path, so nothing is dispatched. The
 * path and its start time are the only state kept between calls, and the method is synchronized so
 * events arriving on different threads cannot interleave on them.
 */
package com.solrelio.wlhostappmultilaser.accessibility;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.provider.Settings;
import android.view.MotionEvent;

import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.utils.AppUtils;

/**
 * Accessibility service for head units without a pointing device of their own: their touches are replayed on the
 * mirrored phone app as gestures (a stroke from the down to the up event).
 */
public class WLAccessibilityTouchService extends WLAccessibilityServiceBase {

    /**
     * The stroke being built; null outside a touch and after an up or cancel, so a move or up with
     * no preceding down is ignored.
     */
    private Path m_stroke;
    /**
     * Event time of the down event in milliseconds, later subtracted from the up event's time to
     * give the stroke its duration.
     */
    private long m_strokeStartTime;

    public static void registerConnectionListener(IServiceConnectedNotification listener) {
        registerConnectionListener(WLAccessibilityTouchService.class, listener);
    }

    public static IWLAccessibilityService getInstance() {
        return getInstance(WLAccessibilityTouchService.class);
    }

    public static boolean isServiceEnabled(Context context) {
        return AppUtils.isServiceEnabled(context, WLAccessibilityTouchService.class, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    @Override
    protected synchronized void onRemoteTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_stroke = new Path();
                m_stroke.moveTo(event.getX(), event.getY());
                m_strokeStartTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_stroke != null) {
                    m_stroke.lineTo(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_stroke != null) {
                    m_stroke.lineTo(event.getX(), event.getY());
                    // Kept at least 1 ms because StrokeDescription rejects a duration of zero; a
                    // tap whose down and up both carry event time 1000 gives 1000 - 1000 = 0,
                    // raised to 1.
                    long duration = Math.max(1, event.getEventTime() - m_strokeStartTime);
                    GestureDescription gesture = new GestureDescription.Builder()
                            .addStroke(new GestureDescription.StrokeDescription(m_stroke, 0, duration)).build();
                    // No callback or handler is passed, so whether the gesture completed or was
                    // cancelled is not observed.
                    dispatchGesture(gesture, null, null);
                    m_stroke = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                m_stroke = null;
                break;
        }
    }
}

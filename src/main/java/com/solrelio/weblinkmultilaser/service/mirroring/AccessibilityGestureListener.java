/*
 * Turns touch events into tap, swipe, pinch and long-press reports for an
 * IGestureDetectedNotification. The GestureDetector callbacks record where the primary pointer
 * went down (onDown) and classify later movement (onScroll). The listener's own onTouchEvent
 * handles secondary pointers: it records their start position and schedules delayed TAP or
 * DOUBLE_TAP messages on GestureHandler. When a message fires, the handler confirms a tap by
 * reading m_currentDownEvent, the one piece of state shared by both paths. A scroll or pinch
 * removes a pending TAP, so movement suppresses the tap.
 */
package com.solrelio.weblinkmultilaser.service.mirroring;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.solrelio.mcs.logger.MCSLogger;

@SuppressWarnings("PMD")
public class AccessibilityGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private static final String TAG = "AccessibilityGestureListener";
    private static final int TAP = 0;
    private static final int DOUBLE_TAP = 1;
    /**
     * System double-tap window in milliseconds; it is the delay before a scheduled TAP or
     * DOUBLE_TAP message is confirmed.
     */
    private static final long DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Movement threshold in pixels for this display; smaller finger movements or distance changes
     * never count as a swipe or pinch.
     */
    private final int m_viewScaledTouchSlop;
    private int m_pointerCnt = 0;
    private float m_primaryEventStartX = 0.0f;
    private float m_primaryEventStartY = 0.0f;
    private float m_secondaryEventStartX = 0.0f;
    private float m_secondaryEventStartY = 0.0f;
    /**
     * Distance between the two pointers when the second one came down; isPinchGesture compares the
     * current distance against it.
     */
    private double m_primaryTouchDistance = 0;
    /**
     * Private copy owned by this listener and recycled before each replacement; GestureHandler
     * reads it when a TAP or DOUBLE_TAP message fires.
     */
    private MotionEvent m_currentDownEvent = null;
    /**
     * Previous scroll event, used to time each swipe step; onDown clears it so a new gesture
     * starts timing from its down event.
     */
    private MotionEvent m_lastEvent = null;
    /**
     * Time of the last accepted secondary pointer-down; it starts at construction time, so the 50
     * ms filter also applies to the first one.
     */
    private long m_downTimestamp = System.currentTimeMillis();
    /**
     * Created with Handler's no-argument constructor, so the listener must be constructed on a
     * thread that has a Looper, and messages run on that thread.
     */
    private GestureHandler m_handler = new GestureHandler();
    private IGestureDetectedNotification m_gestureNotification;

    public AccessibilityGestureListener(Context context) {
        m_viewScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Tracks the pointer count and schedules tap / double tap detection when a secondary
     * pointer comes down.
     *
     * @param event incoming (i.e. raw hardware) event
     * @return {@code true} if a tap message has been scheduled for this event
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer-index bits, so a second or third finger coming down both
        // match ACTION_POINTER_DOWN.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                m_pointerCnt += 1;
                break;
            }
            case MotionEvent.ACTION_UP: {
                m_pointerCnt--;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                //this is a secondary pointer coming down
                m_pointerCnt += 1;

                // Reads pointer index 1 as the secondary finger and measures its distance from
                // pointer 0, which later pinch checks use as the baseline.
                if (event.getPointerCount() > 1) {
                    m_secondaryEventStartX = event.getX(1);
                    m_secondaryEventStartY = event.getY(1);
                    m_primaryTouchDistance = distanceBetweenPoints(event, 0, 1);

                    if (m_currentDownEvent != null) {
                        m_currentDownEvent.recycle();
                    }
                    m_currentDownEvent = MotionEvent.obtain(event);

                    // Filter out repeated ACTION_POINTER_DOWN events arriving within 50 ms
                    // of the previous one.
                    if (System.currentTimeMillis() - m_downTimestamp > 50) {
                        // The first two-finger touch schedules TAP. A second one within the
                        // timeout finds TAP pending and replaces it with DOUBLE_TAP, so two quick
                        // two-finger taps produce one double-tap and no tap.
                        if (!m_handler.hasMessages(TAP)) {
                            m_handler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
                        } else {
                            m_handler.removeMessages(TAP);
                            m_handler.sendEmptyMessageDelayed(DOUBLE_TAP, DOUBLE_TAP_TIMEOUT);
                        }
                        m_downTimestamp = System.currentTimeMillis();
                        return true;
                    }
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                m_pointerCnt--;
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Replaces any saved pointer-down copy with this event, so a tap confirmed later reports
        // the primary pointer's position.
        if (m_currentDownEvent != null)
            m_currentDownEvent.recycle();
        m_currentDownEvent = MotionEvent.obtain(event);
        m_primaryEventStartX = event.getX();
        m_primaryEventStartY = event.getY();
        if (m_lastEvent != null) {
            m_lastEvent.recycle();
            m_lastEvent = null;
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "Tap!");
        if (m_gestureNotification != null) {
            // Uses pointer 0 of the given event; when called from GestureHandler this is the saved
            // down event, so the reported point is where the first finger went down.
            m_gestureNotification.onTap(event.getX(0), event.getY(0));
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Schedules a delayed DOUBLE_TAP confirmation only for one-finger double taps; two-finger
        // ones are already scheduled by onTouchEvent.
        if (m_currentDownEvent.getPointerCount() == 1)
            m_handler.sendEmptyMessageDelayed(DOUBLE_TAP, DOUBLE_TAP_TIMEOUT);
        return true;
    }

    /**
     * Confirmation target for DOUBLE_TAP messages; it only logs and notifies no listener.
     */
    private boolean onDoubleTapConfirmed(MotionEvent event) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "Double Tap!");
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
        boolean isScrolling = isScrollGesture(event);
        boolean isPinching = isPinchGesture(event);

        // if this is an actual gesture, cancel out all pending events
        if (isScrolling || isPinching) {
            // Only a pending TAP is removed, so a scheduled DOUBLE_TAP still fires even if
            // movement follows.
            cancelAll();
        }

        if (isScrolling) {
            if (m_gestureNotification != null) {
                long swipeTime;
                // The first scroll step is timed from the down event e1 and later steps from the
                // previous scroll event. For example, a down at 1000 ms and scrolls at 1030 and
                // 1050 ms give durations of 30 and 20 ms.
                if (m_lastEvent == null) {
                    swipeTime = event.getEventTime() - e1.getEventTime();
                } else {
                    swipeTime = event.getEventTime() - m_lastEvent.getEventTime();
                    m_lastEvent.recycle();
                }
                m_lastEvent = MotionEvent.obtain(event);
                // The start point is always the recorded down position, while the end point is the
                // current position of pointer 0.
                m_gestureNotification.onSwipe(m_primaryEventStartX, m_primaryEventStartY, event.getX(0), event.getY(0), swipeTime);
            }
            MCSLogger.log(MCSLogger.eWarning, TAG, "Swipe detected");
        }

        if (isPinching) {
            if (m_gestureNotification != null) {
                m_gestureNotification.onPinch(m_primaryEventStartX, m_primaryEventStartY, event.getX(0), event.getY(0), m_secondaryEventStartX, m_secondaryEventStartY, event.getX(1), event.getY(1));
            }
            MCSLogger.log(MCSLogger.eWarning, TAG, "Pinch detected");
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "LongPress detected");
        if (m_gestureNotification != null) {
            m_gestureNotification.onLongPress(event.getX(0), event.getY(0));
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "Fling detected");
        return true;
    }

    /**
     * Needs exactly two pointers, a distance change beyond the slop, and fingers moving in
     * opposite or zero directions on both axes. Example with slop 8: a start distance of 100 that
     * becomes 120 changes by 20; finger 0 moves left by 10 and finger 1 moves right by 10, so
     * deltaX1*deltaX2 = -100 and with no vertical movement the Y product is 0, which makes it a
     * pinch.
     */
    private boolean isPinchGesture(MotionEvent event) {
        boolean isPinchGesture = false;
        if (event.getPointerCount() == 2) //two pointers on screen
        {
            float currentDistance = distanceBetweenPoints(event, 0, 1);
            double startDistance = m_primaryTouchDistance;
            double distanceChange = Math.abs(currentDistance - startDistance);

            float deltaX1 = m_primaryEventStartX - event.getX(0);
            float deltaY1 = m_primaryEventStartY - event.getY(0);
            float deltaX2 = m_secondaryEventStartX - event.getX(1);
            float deltaY2 = m_secondaryEventStartY - event.getY(1);

            if (distanceChange > m_viewScaledTouchSlop &&
                    deltaY1 * deltaY2 <= 0 && deltaX1 * deltaX2 <= 0) {
                isPinchGesture = true;
            }

        }
        return isPinchGesture;
    }

    /**
     * Only vertical movement counts. Two fingers must both move more than the slop in the same
     * vertical direction, so their delta product is positive. A single finger needs only its own
     * vertical move above the slop; for example, start Y 500 and current Y 480 give 20 > 8.
     */
    private boolean isScrollGesture(MotionEvent event) {
        boolean isScrollGesture = false;

        if (event.getPointerCount() == 2) {
            // two fingers moving in the same direction (2 pointers on screen)
            float deltaY1 = m_primaryEventStartY - event.getY(0);
            float deltaY2 = m_secondaryEventStartY - event.getY(1);

            if (deltaY1 * deltaY2 > 0 && Math.abs(deltaY1) > m_viewScaledTouchSlop &&
                    Math.abs(deltaY2) > m_viewScaledTouchSlop) {
                isScrollGesture = true;
            }

        } else if (event.getPointerCount() == 1) {
            // this is a swipe
            double absoluteDeltaY1 = Math.abs(m_primaryEventStartY - event.getY(0));
            if (absoluteDeltaY1 > m_viewScaledTouchSlop) {
                isScrollGesture = true;
            }
        }
        return isScrollGesture;
    }

    private void cancelAll() {
        if (m_handler.hasMessages(TAP))
            m_handler.removeMessages(TAP);
    }

    /**
     * Checks the distance between two points on a motion event.
     *
     * @param event the motion event
     * @param pt1   the index of the first point
     * @param pt2   the index of the second point
     * @return the distance between the points
     */
    private float distanceBetweenPoints(MotionEvent event, int pt1, int pt2) {
        float distance = 0;
        if (event.getPointerCount() >= 2) {

            float px1 = event.getX(pt1);
            float px2 = event.getX(pt2);

            float py1 = event.getY(pt1);
            float py2 = event.getY(pt2);

            float x = px1 - px2;
            float y = py1 - py2;
            // Plain Euclidean distance; for example, points (0,0) and (30,40) give 50. With fewer
            // than two pointers it returns 0.
            distance = (float) Math.sqrt((x * x) + (y * y));
        }

        return distance;
    }

    public void setGestureListener(IGestureDetectedNotification notification) {
        m_gestureNotification = notification;
    }

    public interface IGestureDetectedNotification {
        /**
         * Called when a swipe gesture has been detected
         */
        void onSwipe(float startX, float startY, float endX, float endY, long duration);

        /**
         * Called when a pinch gesture has been detected
         */
        void onPinch(float start1X, float start1Y, float end1X, float end1Y, float start2X, float start2Y, float end2X, float end2Y);

        /**
         * Called when a tap has been confirmed
         */
        void onTap(float x, float y);

        /**
         * Called when a long press has been detected
         */
        void onLongPress(float x, float y);
    }

    /**
     * Runs tap confirmations on the handler's Looper thread and calls back into the listener's
     * shared state.
     */
    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }

        /**
         * Variant that posts to another handler's Looper instead of the current thread's.
         */
        GestureHandler(Handler target) {
            super(target.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAP:
                    onSingleTapConfirmed(m_currentDownEvent);
                    break;
                case DOUBLE_TAP:
                    onDoubleTapConfirmed(m_currentDownEvent);
                    break;
                default:
                    // Only TAP and DOUBLE_TAP are ever sent, so any other message code is treated
                    // as an error.
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }
}

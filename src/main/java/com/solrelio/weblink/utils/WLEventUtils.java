package com.solrelio.weblink.utils;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.MouseCommand;
import com.solrelio.weblink.core.commandhandling.TouchCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the client's input commands into Android events and moves events between coordinate
 * spaces. A point (x, y) becomes (x * scaleX + offsetX, y * scaleY + offsetY).
 */
public class WLEventUtils {
    /** Point and mouse actions on the wire. */
    private static final int WL_ACTION_DOWN = 0;
    private static final int WL_ACTION_UP = 1;
    private static final int WL_ACTION_MOVE = 2;
    /** Key action type on the wire for a released key; any other is a press. */
    private static final int WL_KEY_ACTION_UP = 2;

    /**
     * The gesture in progress on one input source: when it went down, and the touch pointers that
     * are down (in the order they went down, which is their pointer index) with their positions.
     */
    public static class MotionContext {
        private long m_downTime;
        private boolean m_mouseDown;
        private final Map<Integer, MotionEvent.PointerCoords> m_pointers =
                new LinkedHashMap<Integer, MotionEvent.PointerCoords>();
    }

    /**
     * A mouse button press, move with the button down, or release; null for anything else (a
     * move or release with no button down).
     */
    public static MotionEvent createMotionEvent(MotionContext context, MouseCommand command,
                                                int offsetX, int offsetY, float scaleX, float scaleY) {
        long now = SystemClock.uptimeMillis();
        int action;
        switch (command.getAction()) {
            case WL_ACTION_DOWN:
                context.m_downTime = now;
                context.m_mouseDown = true;
                action = MotionEvent.ACTION_DOWN;
                break;
            case WL_ACTION_MOVE:
                action = MotionEvent.ACTION_MOVE;
                break;
            case WL_ACTION_UP:
                action = MotionEvent.ACTION_UP;
                break;
            default:
                return null;
        }
        if (!context.m_mouseDown) {
            return null;
        }
        if (action == MotionEvent.ACTION_UP) {
            context.m_mouseDown = false;
        }
        MotionEvent event = MotionEvent.obtain(context.m_downTime, now, action,
                command.getX() * scaleX + offsetX, command.getY() * scaleY + offsetY, 0);
        event.setSource(InputDevice.SOURCE_MOUSE);
        return event;
    }

    /**
     * The events for the points of a touch command: one ACTION_MOVE for the pointers that moved,
     * then a (POINTER_)DOWN or (POINTER_)UP for each pointer that went down or up, in order. Null
     * when nothing changed.
     */
    public static MotionEvent[] createMotionEventsFromTouchCommand(MotionContext context, TouchCommand command,
                                                                   int offsetX, int offsetY, float scaleX, float scaleY) {
        long now = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        int count = command.getPointCount();
        boolean moved = false;
        for (int i = 0; i < count; ++i) {
            int id = command.getPointerID(i);
            if (command.getAction(i) == WL_ACTION_MOVE && context.m_pointers.containsKey(id)) {
                context.m_pointers.put(id, coords(command, i, offsetX, offsetY, scaleX, scaleY));
                moved = true;
            }
        }
        if (moved) {
            events.add(obtainTouch(context, now, MotionEvent.ACTION_MOVE, 0));
        }
        for (int i = 0; i < count; ++i) {
            int id = command.getPointerID(i);
            int action = command.getAction(i);
            if (action == WL_ACTION_DOWN && !context.m_pointers.containsKey(id)) {
                if (context.m_pointers.isEmpty()) {
                    context.m_downTime = now;
                }
                context.m_pointers.put(id, coords(command, i, offsetX, offsetY, scaleX, scaleY));
                int index = new ArrayList<Integer>(context.m_pointers.keySet()).indexOf(id);
                events.add(obtainTouch(context, now, context.m_pointers.size() == 1
                        ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, index));
            } else if (action == WL_ACTION_UP && context.m_pointers.containsKey(id)) {
                context.m_pointers.put(id, coords(command, i, offsetX, offsetY, scaleX, scaleY));
                int index = new ArrayList<Integer>(context.m_pointers.keySet()).indexOf(id);
                events.add(obtainTouch(context, now, context.m_pointers.size() == 1
                        ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, index));
                context.m_pointers.remove(id);
            }
        }
        return events.isEmpty() ? null : events.toArray(new MotionEvent[events.size()]);
    }

    private static MotionEvent.PointerCoords coords(TouchCommand command, int i, int offsetX, int offsetY,
                                                    float scaleX, float scaleY) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = command.getX(i) * scaleX + offsetX;
        coords.y = command.getY(i) * scaleY + offsetY;
        coords.pressure = 1f;
        coords.size = 1f;
        return coords;
    }

    private static MotionEvent obtainTouch(MotionContext context, long now, int action, int actionIndex) {
        int count = context.m_pointers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int i = 0;
        for (Map.Entry<Integer, MotionEvent.PointerCoords> pointer : context.m_pointers.entrySet()) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointer.getKey();
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i++] = pointer.getValue();
        }
        return MotionEvent.obtain(context.m_downTime, now,
                action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * The key event for a client virtual key, or null when the key has no Android counterpart.
     * Action type 2 is the release, any other the press.
     */
    public static KeyEvent createKeyEvent(int actionType, short virtualKey) {
        int keyCode;
        switch (virtualKey) {
            case 8: keyCode = KeyEvent.KEYCODE_DEL; break;
            case 9: keyCode = KeyEvent.KEYCODE_TAB; break;
            case 10: keyCode = KeyEvent.KEYCODE_ENTER; break;
            case 13: keyCode = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case 27: keyCode = KeyEvent.KEYCODE_BACK; break;
            case 32: keyCode = KeyEvent.KEYCODE_SPACE; break;
            case 37: keyCode = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case 38: keyCode = KeyEvent.KEYCODE_DPAD_UP; break;
            case 39: keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case 40: keyCode = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case WLTypes.VK_MEDIA_NEXT_TRACK: keyCode = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case WLTypes.VK_MEDIA_PREV_TRACK: keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            case WLTypes.VK_MEDIA_STOP: keyCode = KeyEvent.KEYCODE_MEDIA_STOP; break;
            case WLTypes.VK_MEDIA_PLAY_PAUSE: keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
            default: return null;
        }
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, actionType == WL_KEY_ACTION_UP ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN,
                keyCode, 0);
    }

    /**
     * A copy of event with every point mapped to (x * scaleX + offsetX, y * scaleY + offsetY).
     */
    public static MotionEvent createMotionEvent(MotionEvent event, int offsetX, int offsetY, float scaleX, float scaleY) {
        MotionEvent copy = MotionEvent.obtain(event);
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(offsetX, offsetY);
        copy.transform(matrix);
        return copy;
    }

    /**
     * A copy of event moved by the offset.
     */
    public static MotionEvent createMotionEvent(MotionEvent event, int offsetX, int offsetY) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.offsetLocation(offsetX, offsetY);
        return copy;
    }
}

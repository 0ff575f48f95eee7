/*
 * Robolectric tests in which WLEventUtils turns touch, mouse and keyboard commands into Android
 * MotionEvents and KeyEvents. A MotionContext carries pointer and press state from one call to the
 * next, so each touch and mouse sequence has to run in the order written; a move or release for a
 * pointer that is not down gives null. Each coordinate is multiplied by its factor first and then
 * shifted by its offset. Keyboard commands map a virtual key and an action code to a KeyEvent.
 */
package com.solrelio.weblink.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.KeyboardCommand;
import com.solrelio.weblink.core.commandhandling.MouseCommand;
import com.solrelio.weblink.core.commandhandling.TouchCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WLEventUtilsTest {
	/**
	 * Action codes as the commands carry them; the events made from them are checked against
	 * MotionEvent's own constants.
	 */
	private static final int DOWN = 0, UP = 1, MOVE = 2;

	private static MouseCommand mouse(int action, int x, int y) {
		// Raw mouse command of 20 bytes: the 'W' 'L' marker, the command ID at offset 2, a payload
		// length of 12 at offset 4, then action, x and y as ints from offset 8.
		DataBuffer data = new DataBuffer(20);
		data.putByte(0, (byte) 'W');
		data.putByte(1, (byte) 'L');
		data.putShort(2, MouseCommand.ID);
		data.putInt(4, 12);
		data.putInt(8, action);
		data.putInt(12, x);
		data.putInt(16, y);
		return new MouseCommand(data);
	}

	private static void assertEvent(MotionEvent event, int action, float x, float y) {
		assertEquals(action, event.getAction());
		// Coordinates come out as floats after scaling, so they are compared with a 0.01
		// tolerance.
		assertEquals(x, event.getX(), 0.01f);
		assertEquals(y, event.getY(), 0.01f);
	}

	@Test
	public void touchAndMouseCommandsBecomeMotionEventsAtTheScaledPoints() {
		// a 1280x720 source encoded at 800x480, shifted up by a 10 px keyboard offset
		WLEventUtils.MotionContext touch = new WLEventUtils.MotionContext();
		// Scaling comes before the offset: x is 100 * 1.6 = 160 and y is 100 * 1.5 + 10 = 160.
		MotionEvent[] events = WLEventUtils.createMotionEventsFromTouchCommand(touch,
				new TouchCommand(7, DOWN, 100, 100), 0, 10, 1.6f, 1.5f);
		assertEquals(1, events.length);
		assertEvent(events[0], MotionEvent.ACTION_DOWN, 160, 160);

		// a second finger goes down while the first moves: the move comes first
		events = WLEventUtils.createMotionEventsFromTouchCommand(touch,
				new TouchCommand(7, MOVE, 200, 100, 9, DOWN, 400, 200), 0, 10, 1.6f, 1.5f);
		// One command with two pointer changes gives two events: first the move of pointer 7, then
		// a pointer-down for pointer 9 with index 1 in the action bits, at x = 400 * 1.6 = 640.
		assertEquals(2, events.length);
		assertEvent(events[0], MotionEvent.ACTION_MOVE, 320, 160);
		assertEquals(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), events[1].getAction());
		assertEquals(9, events[1].getPointerId(1));
		assertEquals(640, events[1].getX(1), 0.01f);

		// Lifting pointer 7 while 9 is still down gives POINTER_UP; lifting the last pointer, 9,
		// gives a plain UP with 9 at index 0 and y = 200 * 1.5 + 10 = 310.
		events = WLEventUtils.createMotionEventsFromTouchCommand(touch,
				new TouchCommand(7, UP, 200, 100), 0, 10, 1.6f, 1.5f);
		assertEquals(MotionEvent.ACTION_POINTER_UP, events[0].getAction());
		events = WLEventUtils.createMotionEventsFromTouchCommand(touch,
				new TouchCommand(9, UP, 400, 200), 0, 10, 1.6f, 1.5f);
		assertEvent(events[0], MotionEvent.ACTION_UP, 640, 310);
		assertEquals(9, events[0].getPointerId(0));
		// a pointer that is not down changes nothing
		assertNull(WLEventUtils.createMotionEventsFromTouchCommand(touch, new TouchCommand(9, MOVE, 1, 1), 0, 0, 1f, 1f));

		WLEventUtils.MotionContext mouseContext = new WLEventUtils.MotionContext();
		// A mouse move with no button down gives no event. Only a press starts a gesture, and its
		// down time is kept through the move and the release.
		assertNull(WLEventUtils.createMotionEvent(mouseContext, mouse(MOVE, 10, 10), 0, 0, 2f, 2f));
		MotionEvent press = WLEventUtils.createMotionEvent(mouseContext, mouse(DOWN, 10, 20), 5, 0, 2f, 2f);
		// Mouse scaling with an x offset of 5: x is 10 * 2 + 5 = 25 and y is 20 * 2 = 40.
		assertEvent(press, MotionEvent.ACTION_DOWN, 25, 40);
		assertEvent(WLEventUtils.createMotionEvent(mouseContext, mouse(MOVE, 30, 20), 5, 0, 2f, 2f), MotionEvent.ACTION_MOVE, 65, 40);
		MotionEvent release = WLEventUtils.createMotionEvent(mouseContext, mouse(UP, 30, 40), 5, 0, 2f, 2f);
		assertEvent(release, MotionEvent.ACTION_UP, 65, 80);
		assertEquals(press.getDownTime(), release.getDownTime());
		// A second release after the gesture has ended gives null.
		assertNull(WLEventUtils.createMotionEvent(mouseContext, mouse(UP, 30, 40), 5, 0, 2f, 2f));

		// an event moved into a window at (100, 50) that is scaled by 2
		MotionEvent local = WLEventUtils.createMotionEvent(press, -50, -25, 0.5f, 0.5f);
		// The overload that moves an existing event also scales first and then offsets: 25 * 0.5 -
		// 50 = -37.5 and 40 * 0.5 - 25 = -5.
		assertEvent(local, MotionEvent.ACTION_DOWN, -37.5f, -5);
	}

	@Test
	public void keyboardCommandsBecomeKeyEvents() {
		// Action 1 is expected as a key press and 2 as a release; virtual keys 179, 176 and 10 map
		// to media play/pause, media next and Enter.
		KeyboardCommand playPause = new KeyboardCommand(1, (short) 179);
		KeyEvent down = WLEventUtils.createKeyEvent(playPause.getActionType(), playPause.getVirtualKey());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, down.getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, down.getAction());

		KeyEvent up = WLEventUtils.createKeyEvent(2, (short) 176);
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, up.getKeyCode());
		assertEquals(KeyEvent.ACTION_UP, up.getAction());
		assertEquals(KeyEvent.KEYCODE_ENTER, WLEventUtils.createKeyEvent(2, (short) 10).getKeyCode());
		// Virtual key 500 has no mapping and gives null instead of an event.
		assertNull(WLEventUtils.createKeyEvent(1, (short) 500));
	}
}

/*
 * Checks that WLAccessibilityTouchService turns a touch down followed by a touch up into a single
 * dispatched gesture. The events are passed through the binder from its static instance. The
 * gesture must have one stroke that spans the two points.
 */
package com.solrelio.wlhostappmultilaser.accessibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WLAccessibilityTouchServiceTest {
	@Test
	public void aTouchDownAndUpIsOneStrokeFromTheDownToTheUpPoint() throws Exception {
		// as the system starts the service once the user turns it on
		WLAccessibilityTouchService service = Robolectric.setupService(WLAccessibilityTouchService.class);
		// onServiceConnected is called by hand after setup, before getInstance is used.
		service.onServiceConnected();
		IWLAccessibilityService binder = WLAccessibilityTouchService.getInstance();
		binder.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
		// Down at (200, 50) at time 0 and up at (600, 400) at 300 ms; the stroke's path bounds
		// must be exactly the box between them.
		binder.onTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 600, 400, 0));

		List<GestureDispatch> gestures = shadowOf(service).getGesturesDispatched();
		// Exactly one gesture is dispatched for the two events.
		assertEquals(1, gestures.size());
		GestureDescription gesture = gestures.get(0).description();
		assertEquals(1, gesture.getStrokeCount());
		RectF bounds = new RectF();
		gesture.getStroke(0).getPath().computeBounds(bounds, true);
		assertEquals(new RectF(200, 50, 600, 400), bounds);
	}
}

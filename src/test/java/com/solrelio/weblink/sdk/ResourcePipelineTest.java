/*
 * Checks that resource IDs from the SDK's R class and from two other R classes resolve in the test
 * application. It checks a string, a layout and its child views, and IDs and XML entries from the
 * keyboard R class.
 */
package com.solrelio.weblink.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

	@Test
	public void givenIdsReachTheirResources() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Connected", context.getString(R.string.connected));
		// The app name resolves to the same text through the SDK's R class and the app's R class.
		assertEquals(context.getString(R.string.app_name),
				context.getString(com.solrelio.wlhostappmultilaser.R.string.app_name));

		// The layout is inflated with no parent, so only its own views are searched below.
		View controller = LayoutInflater.from(context).inflate(R.layout.video_controller, null);
		assertTrue(controller.findViewById(R.id.mediacontroller_progress) instanceof SeekBar);
		assertTrue(controller.findViewById(R.id.pause) != null);

		// Resource IDs from the keyboard's R class resolve to their entry names, so they exist in
		// the merged resources.
		assertEquals("keyboard", context.getResources().getResourceEntryName(
				com.solrelio.keyboard.latin.R.id.keyboard));
		assertEquals("latin_keyboard_qwerty", context.getResources().getResourceEntryName(
				com.solrelio.keyboard.latin.R.xml.latin_keyboard_qwerty));
	}
}

package com.solrelio.weblinkmultilaser.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.solrelio.headunit.HeadUnit;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.FillRectangleCommand;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.core.commandhandling.TouchCommand;
import com.solrelio.weblink.core.commandhandling.VideoConfigCommand;
import com.solrelio.weblink.sdk.WEBLINK;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Head-unit sessions with the service: each test is one job, from the stand-in's side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w400dp-h240dp-mdpi",
		shadows = {ShadowGpu.Texture.class, ShadowGpu.CanvasSurface.class, ShadowGpu.Gl.class})
public class WLServiceSessionTest {
	private static final int APP_COLOR = 0xFF00C853;

	private HeadUnitSession m_session;

	/** An app's activity: one view in the app's colour; it keeps the touches its window gets. */
	public static class AppActivity extends Activity {
		final List<MotionEvent> touches = new CopyOnWriteArrayList<MotionEvent>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(android.R.style.Theme_NoTitleBar);
			super.onCreate(savedInstanceState);
			View content = new View(this);
			content.setBackgroundColor(APP_COLOR);
			setContentView(content);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			touches.add(MotionEvent.obtain(event));
			return super.dispatchTouchEvent(event);
		}
	}

	@Before
	public void setUp() {
		// a test that ran before in this sandbox may have left its own window manager service
		ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", null);
		ShadowProcess.setPid(4242);
	}

	@After
	public void tearDown() throws Exception {
		if (m_session != null) {
			m_session.close();
		}
	}

	/** The centre pixel of the frames the stand-in decodes, until one has the colour. */
	private void awaitFrameWith(int x, int y, int color) throws InterruptedException {
		m_session.pumpUntil("a frame with " + Integer.toHexString(color), () -> {
			Command command;
			while ((command = m_session.received.poll()) != null) {
				if (command.getCommandID() == FillRectangleCommand.ID) {
					int[] pixels = HeadUnit.decodeFrame(new FillRectangleCommand(command.getRawCommandData()));
					if (pixels[y * HeadUnitSession.WIDTH + x] == color) {
						return true;
					}
				}
			}
			return false;
		});
	}

	@Test(timeout = 30000)
	public void theServerAnswersTheHeadUnitsIdentityAndVideoConfig() throws Exception {
		m_session = new HeadUnitSession();
		Command answer = m_session.connect(8);
		String identity = m_session.servicePrivate.getPeerDeviceIdentity();
		assertTrue(identity, identity.contains("\"head-unit-stand-in\""));
		assertEquals(8, new VideoConfigCommand(answer.getRawCommandData()).getFrameEncoding());
	}

	@Test(timeout = 30000)
	public void framesShowTheLockScreenDrawnFromItsLayoutWhileThePhoneIsLocked() throws Exception {
		shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
				.setinRestrictedInputMode(true);
		m_session = new HeadUnitSession();
		m_session.connect(8);
		awaitFrameWith(HeadUnitSession.WIDTH / 2, HeadUnitSession.HEIGHT / 2,
				RuntimeEnvironment.getApplication().getColor(R.color.service_card));
	}

	@Test(timeout = 30000)
	public void anSdkAppIsShownTakesTouchesAndSendsCommands() throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		// past the moment after an unlock in which the lock screen still shows
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

		WEBLINK weblink = WEBLINK.getInstance();
		weblink.init(m_session.app, 0);
		weblink.setCustomUIModeHandler(null);
		weblink.start();
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		m_session.pumpUntil("the app to be active", () -> activePid() == Process.myPid());
		awaitFrameWith(100, 100, APP_COLOR);

		// the window is fitted into the head unit's 800x480, so a touch there is scaled to the phone
		View decor = activity.getWindow().getDecorView();
		float scale = Math.max(decor.getWidth() / 800f, decor.getHeight() / 480f);
		m_session.headUnit.send(new TouchCommand(0, 0, 200, 100));
		m_session.pumpUntil("the touch to reach the app", () -> !activity.touches.isEmpty());
		assertArrayEquals(new float[] {200 * scale, 100 * scale},
				new float[] {activity.touches.get(0).getX(), activity.touches.get(0).getY()}, 0.5f);

		assertTrue(weblink.sendCommand(new SetCurrentAppCommand("app://from-the-app", "")));
		assertEquals("app://from-the-app",
				new SetCurrentAppCommand(m_session.await(SetCurrentAppCommand.ID).getRawCommandData()).getAppID());
	}

	private int activePid() {
		try {
			return m_session.servicePrivate.getActiveApp();
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}
}

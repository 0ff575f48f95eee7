package com.solrelio.weblinkmultilaser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import com.solrelio.headunit.HeadUnit;
import com.solrelio.weblink.core.commandhandling.FillRectangleCommand;

import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.VideoConfigCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowGpu.Texture.class, ShadowGpu.CanvasSurface.class, ShadowGpu.Gl.class})
public class WLServiceSessionTest {
	private HeadUnitSession m_session;

	@Before
	public void setUp() {
		// The phone is locked, so the lock screen overlay is shown on the head unit.
		shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
				.setinRestrictedInputMode(true);
		m_session = new HeadUnitSession();
	}

	@After
	public void tearDown() throws Exception {
		m_session.close();
	}

	@Test(timeout = 30000)
	public void theServerAnswersTheHeadUnitsIdentityAndVideoConfig() throws Exception {
		Command answer = m_session.connect(8);
		String identity = m_session.servicePrivate.getPeerDeviceIdentity();
		assertTrue(identity, identity.contains("\"head-unit-stand-in\""));
		VideoConfigCommand config = new VideoConfigCommand(answer.getRawCommandData());
		assertEquals(8, config.getFrameEncoding());
	}

	@Test(timeout = 30000)
	public void framesShowTheLockScreenDrawnFromItsLayout() throws Exception {
		m_session.connect(8);
		final int card = RuntimeEnvironment.getApplication().getColor(R.color.service_card);
		m_session.pumpUntil("a frame with the lock screen", () -> {
			Command command;
			while ((command = m_session.received.poll()) != null) {
				if (command.getCommandID() == FillRectangleCommand.ID) {
					int[] pixels = HeadUnit.decodeFrame(new FillRectangleCommand(command.getRawCommandData()));
					if (pixels[HeadUnitSession.HEIGHT / 2 * HeadUnitSession.WIDTH + HeadUnitSession.WIDTH / 2] == card) {
						return true;
					}
				}
			}
			return false;
		});
	}
}

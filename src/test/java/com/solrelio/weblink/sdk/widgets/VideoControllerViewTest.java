/*
 * Robolectric test that drives a VideoControllerView through the test's Player. It attaches the
 * controller to a FrameLayout anchor and shows it, then clicks the pause, fast-forward and rewind
 * buttons and fires the seek bar listener, checking the player's fields after each step. Every
 * assertion depends on the steps before it, because the position moves from 10000 to 25000, then
 * to 20000, and is then set to 2000. The test ends by checking that a show without a timeout takes
 * the controller off the anchor once the main looper has run four seconds.
 */
package com.solrelio.weblink.sdk.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrelio.weblink.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoControllerViewTest {

	/** A player at 10 s of 60 s that records what the controls ask of it. */
	private static class Player implements MediaController.MediaPlayerControl {
		/**
		 * Starts out playing, so the first pause click is expected to pause it.
		 */
		boolean playing = true;
		int position = 10000;

		@Override public void start() { playing = true; }
		@Override public void pause() { playing = false; }
		/**
		 * A fixed 60000 ms duration is what the total-time label shows as 1:00 and what seek-bar
		 * progress is scaled against.
		 */
		@Override public int getDuration() { return 60000; }
		@Override public int getCurrentPosition() { return position; }
		@Override public void seekTo(int pos) { position = pos; }
		@Override public boolean isPlaying() { return playing; }
		@Override public int getBufferPercentage() { return 50; }
		@Override public boolean canPause() { return true; }
		@Override public boolean canSeekBackward() { return true; }
		@Override public boolean canSeekForward() { return true; }
		@Override public int getAudioSessionId() { return 0; }
	}

	@Test
	public void buttonsAndProgressDriveThePlayer() {
		FrameLayout anchor = new FrameLayout(RuntimeEnvironment.getApplication());
		VideoControllerView controller = new VideoControllerView(anchor.getContext());
		Player player = new Player();
		controller.setMediaPlayer(player);
		controller.setAnchorView(anchor);

		// show(0) fills the labels before they are read: 60000 ms shows as 1:00 and the position
		// of 10000 ms as 0:10.
		controller.show(0);
		assertTrue(controller.isShowing());
		assertSame(controller, anchor.getChildAt(0));
		assertEquals("1:00", ((TextView) controller.findViewById(R.id.time)).getText().toString());
		assertEquals("0:10", ((TextView) controller.findViewById(R.id.time_current)).getText().toString());

		// The pause button toggles: the first click pauses the playing player and the second
		// resumes it.
		controller.findViewById(R.id.pause).performClick();
		assertFalse(player.playing);
		controller.findViewById(R.id.pause).performClick();
		assertTrue(player.playing);

		// From 10000, fast-forward lands at 25000, which is 15 s on, and rewind then lands at
		// 20000, which is 5 s back.
		controller.findViewById(R.id.ffwd).performClick();
		assertEquals(25000, player.position);
		controller.findViewById(R.id.rew).performClick();
		assertEquals(20000, player.position);
		// Rewinding 5 s from 2000 would give -3000, so the assertion expects the position to be
		// clamped at 0.
		player.position = 2000;
		controller.findViewById(R.id.rew).performClick();
		assertEquals(0, player.position);

		SeekBar progress = controller.findViewById(R.id.mediacontroller_progress);
		// A user change to progress 500 seeks to 30000, half of the 60000 duration, which fits a
		// bar range of 0 to 1000.
		Shadows.shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
		assertEquals(30000, player.position);

		// Hiding the seek buttons is expected to set fast-forward to GONE, not INVISIBLE, so it
		// takes no layout space.
		controller.setSeekButtonsVisibility(false);
		assertEquals(View.GONE, controller.findViewById(R.id.ffwd).getVisibility());

		// show() without a timeout hides the controls after a few seconds
		controller.show();
		// Running the main looper for four seconds fires the delayed hide, so the default timeout
		// must be no longer than that for the check to pass.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertFalse(controller.isShowing());
		assertEquals(0, anchor.getChildCount());
	}
}

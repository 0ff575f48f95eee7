/*
 * Checks that frame encoders round-trip a fixed 6x4 picture. A Robolectric replacement for
 * GLES20.glReadPixels serves PICTURE as the drawn frame. Each encoder encodes one lock/unlock
 * cycle, its handler wraps the output in a FillRectangleCommand, and HeadUnit.decodeFrame turns
 * the command's bytes back into ARGB ints. RGB must come back exactly and I420 within a small
 * colour tolerance. A last test checks which registered encoder the factory picks for a set of
 * offered types.
 */
package com.solrelio.weblinkmultilaser.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.opengl.GLES20;

import com.solrelio.headunit.HeadUnit;
import com.solrelio.weblink.core.commandhandling.FillRectangleCommand;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FrameEncoderTest.ShadowFrameBuffer.class)
public class FrameEncoderTest {
	private static final int WIDTH = 6;
	private static final int HEIGHT = 4;
	/** Four coloured quarters, each aligned to the 2x2 chroma blocks; the alpha differs per quarter. */
	private static final int[] PICTURE = new int[WIDTH * HEIGHT];

	static {
		// The second quarter has alpha 0x80 and the others 0xFF, so a decoder that drops or fixes
		// alpha fails the exact RGB comparison.
		int[] quarters = {0xFFE02020, 0x8020C040, 0xFF2040E0, 0xFFF0F0F0};
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				// Columns 0-3 and 4-5 and rows 0-1 and 2-3 each start on even indices, so no 2x2
				// chroma block mixes two colours; for y=3, x=5 the index is 2+1=3, giving
				// 0xFFF0F0F0.
				PICTURE[y * WIDTH + x] = quarters[(y < 2 ? 0 : 2) + (x < 4 ? 0 : 1)];
			}
		}
	}

	/** The GPU's part: what the frame drawn offscreen reads back as, RGBA bytes top row first. */
	@Implements(GLES20.class)
	public static class ShadowFrameBuffer extends ShadowGLES20 {
		@Implementation
		protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
			// Absolute puts leave the buffer's position untouched; x, y, format and type are
			// ignored and width*height pixels are written in PICTURE's order.
			ByteBuffer out = (ByteBuffer) pixels;
			for (int i = 0; i < width * height; i++) {
				int color = PICTURE[i];
				// 0xFFE02020 becomes the bytes E0, 20, 20, FF: red, green, blue, then alpha taken
				// by an unsigned shift.
				out.put(4 * i, (byte) (color >> 16)).put(4 * i + 1, (byte) (color >> 8)).put(4 * i + 2, (byte) color)
						.put(4 * i + 3, (byte) (color >>> 24));
			}
		}
	}

	/** Encodes one frame and decodes it as the head unit does from the frame command the server sends. */
	private static int[] encodeAndDecode(IFrameEncoder encoder) {
		final List<FillRectangleCommand> frames = new ArrayList<FillRectangleCommand>();
		// startEncoding must accept the 6x4 size and the option string, or the test stops here.
		assertTrue(encoder.startEncoding(WIDTH, HEIGHT, "bitrate=-1", new IFrameEncodedHandler() {
			@Override
			public void onFrameEncoded(int width, int height, int format, long sampletime, ByteBuffer data) {
				frames.add(new FillRectangleCommand(7, width, height, encoder.getType(), data));
			}
		}));
		// One lock/unlock pair must yield exactly one encoded frame, and stopEncoding runs before
		// the count is checked.
		assertTrue(encoder.lockFrame());
		encoder.unlockFrame();
		encoder.stopEncoding();
		assertEquals(1, frames.size());
		// The raw bytes are copied and parsed into a new command, so decoding starts from the data
		// as sent rather than from the object built in the handler.
		return HeadUnit.decodeFrame(new FillRectangleCommand(frames.get(0).getRawCommandData().copy()));
	}

	@Test
	public void rgbFramesDecodeToTheSamePicture() {
		assertArrayEquals(PICTURE, encodeAndDecode(new FrameEncoderRGB()));
	}

	@Test
	public void i420FramesDecodeToTheSameColours() {
		// Only the three colour bytes are compared, not alpha, and each may differ by up to 3 to
		// allow YUV rounding; 224 decoded as 222 passes.
		int[] decoded = encodeAndDecode(new FrameEncoderI420());
		for (int i = 0; i < PICTURE.length; i++) {
			for (int shift = 0; shift < 24; shift += 8) {
				int expected = PICTURE[i] >> shift & 0xFF;
				int actual = decoded[i] >> shift & 0xFF;
				assertTrue("pixel " + i + ": " + expected + " vs " + actual, Math.abs(expected - actual) <= 3);
			}
		}
	}

	@Test
	public void theBestEncoderIsTheOfferedOneWithTheHighestPriority() {
		// The factory is a shared instance, so these registrations also stay for any later use of
		// it.
		FrameEncoderFactory factory = FrameEncoderFactory.getInstance();
		factory.registerEncoder(1, FrameEncoderI420.class);
		factory.registerEncoder(16, FrameEncoderYUV.class);
		factory.registerEncoder(8, FrameEncoderRGB.class);
		factory.registerEncoder(2, FrameEncoderH264.class);
		// The argument is a mask of offered types; the expectations rank H264 over YUV, YUV over
		// I420 and I420 over RGB, and give 0 when no registered type is offered.
		assertEquals(1, factory.getBestEncoder(1 | 8));
		assertEquals(16, factory.getBestEncoder(1 | 8 | 16));
		assertEquals(2, factory.getBestEncoder(0xFF));
		assertEquals(0, factory.getBestEncoder(4));
		assertTrue(factory.createEncoder(8) instanceof FrameEncoderRGB);
	}
}

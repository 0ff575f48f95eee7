/*
 * Robolectric shadows that stand in for SurfaceTexture, Surface and GLES20, so that what views
 * draw on a surface can be read back as frame pixels. A texture's picture is sized by
 * setDefaultBufferSize, drawn through its surface's locked canvas, and tied to a GL name by
 * attachToGLContext. On the GL side, glViewport must come before glClear, which builds the frame.
 * glBindTexture then selects a name, glDrawArrays composites that name's picture, and glReadPixels
 * copies the frame out. The two texture maps and Gl's static frame state are shared by every
 * texture and every caller in the process.
 */
package com.solrelio.weblinkmultilaser.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * The graphics of a phone, for tests: each SurfaceTexture holds a picture that the Canvas of its
 * Surface draws into, and the frame encoder's GL calls copy those pictures into an offscreen
 * frame (each texture's whole picture stretched over the viewport, over what is there) that
 * glReadPixels returns.
 */
final class ShadowGpu {

	/**
	 * Weak keys let a texture that is no longer referenced drop its picture. The synchronized
	 * wrapper covers single calls only, so glDrawArrays locks the map itself to iterate it.
	 */
	private static final Map<SurfaceTexture, Bitmap> s_pictures = Collections.synchronizedMap(new WeakHashMap<>());
	/** The GL texture name each texture is attached to. */
	private static final Map<SurfaceTexture, Integer> s_names = Collections.synchronizedMap(new WeakHashMap<>());

	private ShadowGpu() {
	}

	/**
	 * A texture that has not been sized yet gets a 1x1 bitmap, which is stored, so later calls
	 * reuse it. A new ARGB_8888 bitmap is fully transparent, so glDrawArrays leaves the frame
	 * unchanged for it.
	 */
	private static Bitmap picture(SurfaceTexture texture) {
		Bitmap picture = s_pictures.get(texture);
		return picture != null ? picture : resize(texture, 1, 1);
	}

	private static Bitmap resize(SurfaceTexture texture, int width, int height) {
		// createBitmap rejects a zero or negative size, so for example a 0x0 request becomes a 1x1
		// picture. The new bitmap replaces any earlier picture and what was drawn on it.
		Bitmap picture = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		s_pictures.put(texture, picture);
		return picture;
	}

	@Implements(SurfaceTexture.class)
	public static class Texture extends ShadowSurfaceTexture {
		@RealObject
		private SurfaceTexture m_texture;

		@Implementation
		protected void setDefaultBufferSize(int width, int height) {
			Bitmap picture = s_pictures.get(m_texture);
			// Keeping the picture when the size is unchanged preserves what was already drawn on
			// it. A new size starts again from a blank bitmap.
			if (picture == null || picture.getWidth() != width || picture.getHeight() != height) {
				resize(m_texture, width, height);
			}
		}

		@Implementation
		protected void attachToGLContext(int name) {
			s_names.put(m_texture, name);
		}

		/**
		 * Nothing needs latching, because glDrawArrays reads the picture directly each time it
		 * draws.
		 */
		@Implementation
		protected void updateTexImage() {
		}
	}

	@Implements(Surface.class)
	public static class CanvasSurface extends ShadowSurface {
		@Implementation
		@Override
		protected Canvas lockCanvas(Rect dirty) {
			Canvas canvas = super.lockCanvas(dirty);
			// The canvas is redirected to the bitmap of this surface's texture, so drawing lands
			// in the picture that glDrawArrays copies.
			canvas.setBitmap(picture(getSurfaceTexture()));
			return canvas;
		}

		@Implementation
		@Override
		protected Canvas lockHardwareCanvas() {
			// A null dirty rectangle locks the whole surface, the same as the software path.
			return lockCanvas(null);
		}
	}

	@Implements(GLES20.class)
	public static class Gl extends ShadowGLES20 {
		/**
		 * The frame is stored row by row, s_width pixels per row, and its height is derived as
		 * length / s_width. It is empty until the first glClear.
		 */
		private static int[] s_frame = new int[0];
		private static int s_width;
		private static final Rect s_viewport = new Rect();
		private static int s_texture;

		@Implementation
		protected static void glViewport(int x, int y, int width, int height) {
			// For example, glViewport(0, 0, 800, 480) stores left 0, top 0, right 800, bottom 480.
			s_viewport.set(x, y, x + width, y + height);
		}

		/** The frame is made at the viewport's size, cleared to black. */
		@Implementation
		protected static void glClear(int mask) {
			s_width = s_viewport.width();
			// The mask is ignored: every clear reallocates the frame at the current viewport size.
			// A viewport change therefore only affects the frame's size at the next clear.
			s_frame = new int[s_width * s_viewport.height()];
			Arrays.fill(s_frame, 0xFF000000);
		}

		@Implementation
		protected static void glBindTexture(int target, int name) {
			s_texture = name;
		}

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) {
			Bitmap picture = null;
			synchronized (s_names) {
				for (Map.Entry<SurfaceTexture, Integer> entry : s_names.entrySet()) {
					// The comparison unboxes the stored Integer. If several textures share the
					// bound name, the last one in iteration order is drawn.
					if (entry.getValue() == s_texture) {
						picture = picture(entry.getKey());
					}
				}
			}
			// A bound name with no attached texture draws nothing.
			if (picture == null) {
				return;
			}
			int[] pixels = new int[picture.getWidth() * picture.getHeight()];
			picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
			// Math.max keeps an empty frame (s_width 0) from dividing by zero; the loops then run
			// zero times.
			int height = s_frame.length / Math.max(1, s_width);
			// The loops are clipped to both the frame and the viewport, so a viewport set larger
			// after the clear only fills the part of it that falls inside the frame.
			for (int y = Math.max(0, s_viewport.top); y < Math.min(height, s_viewport.bottom); y++) {
				for (int x = Math.max(0, s_viewport.left); x < Math.min(s_width, s_viewport.right); x++) {
					// Nearest-neighbour scaling. With an 800-wide viewport at left 0 and a
					// 400-wide picture, x = 799 reads sx = 799 * 400 / 800 = 399. A zero-width
					// viewport never reaches this division, because the loop is then empty.
					int sx = (x - s_viewport.left) * picture.getWidth() / s_viewport.width();
					int sy = (y - s_viewport.top) * picture.getHeight() / s_viewport.height();
					int color = pixels[sy * picture.getWidth() + sx];
					// Pixels with zero alpha are skipped; any other pixel replaces the frame pixel
					// entirely, with no blending.
					if (color >>> 24 != 0) {
						s_frame[y * s_width + x] = color;
					}
				}
			}
		}

		@Implementation
		protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
			// The position and format arguments are ignored: the copy always starts at frame pixel
			// 0. It stops after width * height pixels or at the end of the frame, whichever comes
			// first.
			ByteBuffer out = (ByteBuffer) pixels;
			for (int i = 0; i < width * height && i < s_frame.length; i++) {
				int color = s_frame[i];
				// Absolute puts leave the buffer's position unchanged. The ARGB int is written as
				// R, G, B, A, so 0xFF00C853 becomes the bytes 00, C8, 53, FF.
				out.put(4 * i, (byte) (color >> 16)).put(4 * i + 1, (byte) (color >> 8)).put(4 * i + 2, (byte) color)
						.put(4 * i + 3, (byte) (color >>> 24));
			}
		}
	}
}

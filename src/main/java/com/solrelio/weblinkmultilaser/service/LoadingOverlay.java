package com.solrelio.weblinkmultilaser.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.InputEvent;
import android.view.Surface;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.Date;

/**
 * Draws a spinning indicator centred on the client surface through its own texture. It is
 * registered with the service only while a client texture exists.
 */
class LoadingOverlay {

	private static final String TAG = "LoadingOverlay";

	private static int RotationLoopMs = 800;
	private static final int MaxRotations = 8;
	/**
	 * 800 / 8 = 100 ms per step. At 45 degrees a step, eight steps make one full turn every 800
	 * ms.
	 */
	private static int RotationMs = RotationLoopMs / MaxRotations;
	private static final float RotateAngle = 45.0f;
	/**
	 * Tolerance for comparing the accumulated float angle with 360.
	 */
	private static final float Epsilon = 0.1f;

	private int m_srcWidth = 0;
	private int m_srcHeight = 0;
	private SurfaceTexture m_texture;
	private Surface m_surface;
	private Rect m_srcRect;
	private boolean m_isDisplayed = false;
	private boolean m_showLoading;

	private final TextureCreator m_textureCreator = new TextureCreator();
	private WLServiceImpl m_service;
	private Context m_context;

	private int m_spinningAnimationHeight;
	private int m_spinningAnimationWidth;
	private Bitmap m_spinningAnimation = null;
	private Date m_rotateTimeStamp;
	private float m_curRotateAngle = 0;

	private final IOverlay m_overlay = new IOverlay() {

		@Override
		public SurfaceTexture getTexture() {
			synchronized (LoadingOverlay.this) {
				return m_texture;
			}
		}

		@Override
		public Rect getBounds() {
			synchronized (LoadingOverlay.this) {
				// Bounds are published only while loading is requested and the overlay is
				// displayed; otherwise null.
				return m_showLoading && getIsDisplayed() ? m_srcRect : null;
			}
		}

		@Override
		public void requestFrame() {
			synchronized (LoadingOverlay.this) {
				try {
					Canvas canvas = m_surface.lockCanvas(null);
					// The surface is cleared on every frame, so a spinner that was just hidden
					// leaves no stale pixels.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					if (getIsDisplayed() && m_showLoading) {
						drawAnimation(canvas);
					}
					m_surface.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
					//This could occur if the surface texture was released.
					MCSLogger.log(
							MCSLogger.eError,
							TAG,
							"Exception in LoadingOverlay.m_overlay.requestFrame()",
							e);
				}
			}
		}

		@Override
		public boolean handleEvent(InputEvent event) {
			synchronized (LoadingOverlay.this) {
				// Input is consumed whenever the overlay is displayed, even if m_showLoading is
				// false.
				return getIsDisplayed();
			}
		}

		@Override
		public Rect getClipRect() {
			return null;
		}

		@Override
		public int getParentPid() {
			return -1;
		}

		@Override
		public VideoSyncManager getVideoSyncManager() {
			return null;
		}

		@Override
		public int getZOrder() {
			// Integer.MAX_VALUE - 2, one below the lock screen overlay's value.
			return WLServiceImpl.Z_ORDER_LOADING_ANIMATION;
		}

		@Override
		public boolean isFullScreenOpaque() {
			return false;
		}
	};

	/***
	 * Constructor
	 *
	 * @param service
	 */
	LoadingOverlay(WLServiceImpl service) {
		m_service = service;
	}

	/***
	 * Draw animation
	 *
	 * @param canvas
	 */
	protected synchronized void drawAnimation(Canvas canvas) {

		// A zero size means no bitmap was decoded or no client is connected, and nothing is drawn
		// then.
		if (m_spinningAnimationHeight > 0 && m_spinningAnimationWidth > 0
				&& m_srcRect != null && m_srcHeight > 0 && m_srcWidth > 0
				&& canvas != null) {
			// Display the load animation in the middle of the screen.
			int transX = (m_srcWidth / 2);
			// For 1280x720 the origin moves to (640, 360), and a 64x64 bitmap is then drawn from
			// (-32, -32).
			int transY = (m_srcHeight / 2);

			// Apply a translation, so that the new center of
			// the coordinate system is at the center of the screen:
			canvas.translate(transX, transY);

			// Set the angle of the animation's rotation.
			Date now = new Date();
			// At most one 45 degree step per frame, however long the gap. m_rotateTimeStamp is set
			// by setIsDisplayed(true).
			if (now.getTime() - m_rotateTimeStamp.getTime() >= RotationMs) {
				m_rotateTimeStamp = now;
				m_curRotateAngle += RotateAngle;
				//Loop the rotation.
				if (m_curRotateAngle >= 360 - Epsilon) {
					// After 8 * 45 = 360 the angle wraps to 0. The epsilon absorbs float rounding.
					m_curRotateAngle = 0;
				}
			}

			// Rotate the canvas here!
			canvas.save();
			// The save above lets restore() drop just this rotation, so the translate back only
			// has to undo the offset.
			canvas.rotate(m_curRotateAngle); 

			// Draw the animation to the screen, offset so, that the bitmap's
			// center point lies at the coordinates' origin:
			canvas.drawBitmap(m_spinningAnimation, -m_spinningAnimationWidth
					/ 2, -m_spinningAnimationHeight / 2, null);
			canvas.restore();
			// Apply a translation, so that the coordinates'
			// origin is set back to the upper left corner of the screen:
			canvas.translate(-transX, -transY);
		}
	}

	/***
	 * Callback for when client is connected
	 *
	 * @param width
	 * @param height
	 */
	synchronized void onClientConnected(int width, int height) {
		if (width > 0 && height > 0 && (m_srcWidth != width
				|| m_srcHeight != height)) {
			// The old texture is released and the overlay unregistered before a texture of the new
			// size is made.
			if (m_texture != null) {
				if (m_surface != null) {
					m_surface.release();
					m_surface = null;
				}
				m_texture.release();
				m_texture = null;
				m_service.removeOverlay(m_overlay);
			}

			m_texture = m_textureCreator.createTexture(width, height);

			if (m_texture != null) {
				m_surface = new Surface(m_texture);

				try {
					m_srcWidth = width;
					m_srcHeight = height;

					m_srcRect = new Rect(0, 0, width, height);
					// Registered only after size and bounds are set, so getBounds already returns
					// the new rect.
					m_service.addOverlay(m_overlay);

				} catch (Exception e) {

					MCSLogger.log(
							MCSLogger.eError,
							TAG,
							"Error creating texture",
							e);
				}
			} else {
				MCSLogger.log(
						MCSLogger.eDebug,
						TAG,
						"texture not created");
			}
		}
	}

	/***
	 * Callback for when client disconnects
	 */
	synchronized void onClientDisconnected() {

		if (m_texture != null) {
			if (m_surface != null) {
				m_surface.release();
				m_surface = null;
			}
			m_texture.release();
			m_texture = null;
			m_service.removeOverlay(m_overlay);
		}
		m_srcWidth = 0;
		m_srcHeight = 0;
		m_srcRect = null;
		MCSLogger.log(TAG,
				"onClientDisconnected! disabling load animation.");
	}

	/***
	 * Callback for setting context
	 *
	 * @param con the context
	 */
	synchronized void setContext(Context con) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decode at the file's pixel size without density scaling, so the drawn size matches the
		// bitmap.
		options.inScaled = false;
		m_context = con;
		m_spinningAnimation = BitmapFactory.decodeResource(
				m_context.getResources(), R.raw.activity_indicator, options);
		// Sizes fall to 0 if decoding fails, which makes drawAnimation skip drawing.
		m_spinningAnimationHeight = m_spinningAnimation != null ? m_spinningAnimation
				.getHeight() : 0;
		m_spinningAnimationWidth = m_spinningAnimation != null ? m_spinningAnimation
				.getWidth() : 0;
	}

	/**
	 * Sets whether the loading animation should be shown.
	 */
	synchronized void setShowLoadingScreen(boolean display) {
		m_showLoading = display;
	}

	synchronized boolean getShowLoadingScreen() {
		return m_showLoading;
	}

	/**
	 * Gets if the animation is displayed on the screen.
	 *
	 * @return false if the animation is not displayed, true otherwise.
	 */
	synchronized boolean getIsDisplayed() {
		return m_isDisplayed;
	}

	synchronized void setIsDisplayed(boolean isDisplayed) {
		// set the time stamp so that we can draw the animation from beginning
		if (isDisplayed && !m_isDisplayed) {
			m_rotateTimeStamp = new Date();
			m_curRotateAngle = 0;
		}
		MCSLogger.log(TAG,
				"setting loading animation =" + isDisplayed);
		m_isDisplayed = isDisplayed;
	}
}

/*
 * Mirrors a SurfaceView's output through an offscreen WLSurface. attach swaps the view's callback
 * list and holder for this handler's own callback and holder. Clients then draw into the offscreen
 * surface, and each new frame is copied back onto the real surface. draw can paint the latest
 * frame bitmap onto another canvas at the view's screen position. destroy undoes the swap, replays
 * created and changed events against the original holder, and frees the offscreen surface. All
 * shared state is guarded by this object's monitor, and the inner callbacks and holder lock the
 * same object.
 */
package com.solrelio.weblink.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.utils.WLSurface;

import java.util.ArrayList;

/**
 * Holds the view's original callbacks, holder, format and size so destroy can hand them back
 * unchanged.
 */
class SurfaceViewHandler implements  WEBLINK.IViewHandler {
	private static final String TAG = "SurfaceViewHandler";
    private SurfaceView m_view;
    /**
     * The list clients registered on the real holder. The custom holder's addCallback and
     * removeCallback edit it, so listeners added while attached are still replayed when the
     * original holder returns.
     */
    private ArrayList<SurfaceHolder.Callback> m_origCallbacks;
    private SurfaceHolder m_origHolder;
    /**
     * Set to -1 once the saved state is cleared, after a failed attach or in destroy.
     */
    private int m_origFormat;
    private int m_origWidth;
    private int m_origHeight;
    private WLSurface m_surface;
    private final Handler m_uiHandler;
    /**
     * Reused as the output buffer for getLocationOnScreen, so draw allocates no array per frame.
     */
    private final int[] m_position = new int[2];
    /**
     * Set only when attach finishes the swap; destroy does the restore only while it is true.
     */
    private boolean m_attached;

    public SurfaceViewHandler(SurfaceView view, Handler handler) {
        // Initialize access to the Surface view hack helpers.
        try {
            // A failure here is only logged. attach then finds its field checks report null and
            // returns without changing the view.
            com.zalvanix.androidext.SurfaceViewHandler.initializeSurfaceViewHandlerFields();
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "SurfaceViewHandler()", e);
        }
        m_uiHandler = handler;
        m_view = view;
        MCSLogger.log(MCSLogger.eInfo, TAG, "Created SurfaceViewHandler from view " + view.toString());
    }

    synchronized public void attach() {
        // If any of the three fields can't be reached, the view keeps its own holder and
        // callbacks, and m_attached stays false.
        if(com.zalvanix.androidext.SurfaceViewHandler.isFieldCallbacksNull()
                || com.zalvanix.androidext.SurfaceViewHandler.isFieldSurfaceHolderNull()
                || com.zalvanix.androidext.SurfaceViewHandler.isFieldFormatNull()) {
            // SurfaceView hacking is not supported!
            return;
        }

        try {
            // Save the original Surface callbacks.
            m_origCallbacks = com.zalvanix.androidext.SurfaceViewHandler.getOriginalCallbacks(m_view);
            m_origHolder = com.zalvanix.androidext.SurfaceViewHandler.getOriginalHolder(m_view);
            m_origFormat = com.zalvanix.androidext.SurfaceViewHandler.getOriginalFormat(m_view);

            // From Android N the requested size is read and the measured view size is the
            // fallback. For example, a requested width of 0 with a view width of 1080 gives
            // m_origWidth = 1080. Older releases read the width and height fields directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                m_origWidth = !com.zalvanix.androidext.SurfaceViewHandler.isFieldRequestedWidthNull() ?
                        com.zalvanix.androidext.SurfaceViewHandler.getFieldRequestedWidth(m_view) : 0;
                if(m_origWidth <= 0) {
                    m_origWidth = m_view.getWidth();
                }
                m_origHeight = !com.zalvanix.androidext.SurfaceViewHandler.isFieldRequestedHeightNull() ?
                        com.zalvanix.androidext.SurfaceViewHandler.getFieldRequestedHeight(m_view) : 0;
                if(m_origHeight <= 0) {
                    m_origHeight = m_view.getHeight();
                }
            } else {
                //noinspection deprecation
                m_origWidth = com.zalvanix.androidext.SurfaceViewHandler.getFieldWidth(m_view);
                //noinspection deprecation
                m_origHeight = com.zalvanix.androidext.SurfaceViewHandler.getFieldHeight(m_view);
            }

            // A view that hasn't been laid out yet has no size, so attach re-posts itself every 50
            // ms until both dimensions are positive. Until then nothing has been replaced.
            if(m_origWidth <= 0 || m_origHeight <= 0) {
                MCSLogger.log(MCSLogger.eDebug, TAG, "attach() original width <= 0, delaying");
                m_uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attach();
                    }
                }, 50);
                return;
            }

            MCSLogger.log(MCSLogger.eDebug, TAG, "attach()");

            // Add custom callback to get notify when the creation and deletion of the surface is done.
            ArrayList<SurfaceHolder.Callback> newCallbacks = new ArrayList<>();
            newCallbacks.add(m_customCallback);
            com.zalvanix.androidext.SurfaceViewHandler.setFieldCallbacks(m_view, newCallbacks);
            // Replace the original surface holder
            com.zalvanix.androidext.SurfaceViewHandler.setFieldSurfaceHolder(m_view, m_customHolder);

            if (m_origCallbacks.size() == 0) {
                MCSLogger.log(MCSLogger.eError, TAG, "There are no callbacks attached to the surface holder. Nobody will be notified for changes!!! View: " + m_view.toString());
            }
            // Posted to m_uiHandler so clients hear the switch on that handler's thread. They are
            // told the real surface is gone, then get the custom holder as a new surface with
            // format RGBA_8888 at the saved size.
            m_uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The offscreen surface must exist before surfaceCreated, because a client may
                    // call getSurface or lockCanvas on the custom holder right away.
                    if (m_origWidth > 0 && m_origHeight > 0) {
                        m_surface = WLSurface.create(m_origWidth, m_origHeight);
                        m_surface.setOnFrameAvailableListener(m_frameListener);

                        // Notify the original callbacks that the surface is created
                        for (SurfaceHolder.Callback cb : m_origCallbacks) {
                            cb.surfaceDestroyed(m_origHolder);
                            cb.surfaceCreated(m_customHolder);
                            cb.surfaceChanged(m_customHolder, PixelFormat.RGBA_8888, m_origWidth, m_origHeight);
                        }
                    }
                }
            });

            m_attached = true;
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "attach: " , e);
            // Clearing the saved state leaves the handler unattached, so a later destroy only
            // resets m_view and m_attached.
            m_origCallbacks = null;
            m_origHolder = null;
            m_origFormat = -1;
        }
    }

    synchronized public void detach() {
        // Detaching and destroying take the same path: restore the view, then free the offscreen
        // surface.
        destroy();
    }

    /**
     * On the UI thread the callbacks run directly. Elsewhere they are posted, and this thread
     * blocks until the UI thread has run them; the handler lock is released while waiting, so the
     * UI thread can still use it.
     */
    private synchronized void runOnUiThreadAndWait(final Runnable callbacks) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            callbacks.run();
            return;
        }
        // A one-element array because the posted Runnable can only capture effectively final
        // locals. The while loop re-checks it so a wake-up from some other notifyAll doesn't
        // return early.
        final boolean[] done = new boolean[1];
        m_uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SurfaceViewHandler.this) {
                    callbacks.run();
                    done[0] = true;
                    SurfaceViewHandler.this.notifyAll();
                }
            }
        });
        boolean interrupted = false;
        while (!done[0]) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // The interrupt is remembered and re-raised after the wait, so the callbacks still finish
        // before the caller sees it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized public void destroy() {
        if(m_attached) {
            try {
                MCSLogger.log(MCSLogger.eDebug, TAG, "destroy() on " + Thread.currentThread());
                // Order matters. Clients first drop the custom holder, then the real callbacks and
                // holder go back, and only then are clients told about the original holder with
                // the saved format and size. Both notifications block until the UI thread has run
                // them.
                runOnUiThreadAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // Notify the original callbacks that the surface is destroyed.
                        for (SurfaceHolder.Callback cb : m_origCallbacks) {
                            cb.surfaceDestroyed(m_customHolder);
                        }
                    }
                });

                // Restore the original callbacks
                com.zalvanix.androidext.SurfaceViewHandler.setFieldCallbacks(m_view, m_origCallbacks);
                com.zalvanix.androidext.SurfaceViewHandler.setFieldSurfaceHolder(m_view, m_origHolder);

                runOnUiThreadAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // Notify the original callbacks that the surface is created
                        for (SurfaceHolder.Callback cb : m_origCallbacks) {
                            cb.surfaceCreated(m_origHolder);
                            cb.surfaceChanged(m_origHolder, m_origFormat, m_origWidth, m_origHeight);
                        }
                    }
                });
            } catch (Exception e) {
                MCSLogger.log(MCSLogger.eError, TAG, "destroy()", e);
            } finally {
                // Runs even when a callback throws, so the offscreen surface is released and the
                // saved state is cleared in every case.
                m_origFormat = -1;
                m_origWidth = 0;
                m_origHeight = 0;
                m_origCallbacks = null;
                m_origHolder = null;

                if (m_surface != null) {
                    m_surface.destroySurface();
                    m_surface = null;
                }
            }
        }

        m_view = null;
        m_attached = false;
    }

    /**
     * Only the view's on-screen location sets the position. The frame bitmap is drawn there
     * unscaled, and errors are logged instead of thrown.
     */
    synchronized public void draw(Canvas canvas, float scaleX, float scaleY, int offsetX, int offsetY,float viewHierarchyScaleX, float viewHierarchyScaleY) {
    	try {
            m_view.getLocationOnScreen(m_position);
	        int x = m_position[0];
	        int y = m_position[1];
        	// m_surface is null before attach's posted runnable runs and after surfaceDestroyed or
        	// destroy; then nothing is drawn.
        	if(m_surface != null) {
                Bitmap bitmap = m_surface.getBitmap();
	        	canvas.drawBitmap(bitmap, x, y, null);
	        }
        } catch (Exception e) {
        	MCSLogger.log(TAG, "Surface View drawing error", e);
        }
    }

    /**
     * Custom callbacks, registered on the original surface view. The purpose
     * of this callback is to get notified when the original surface is created
     * and destroyed.
     */
    private final SurfaceHolder.Callback m_customCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "surfaceChanged()");
            synchronized(SurfaceViewHandler.this) {
                // The real surface's format is kept for the restore in destroy, while clients keep
                // being told RGBA_8888.
                m_origFormat = format;

                // A size change, such as 1080x1920 becoming 1920x1080, destroys the offscreen
                // surface and creates a new one at 1920x1080. If no offscreen surface exists, only
                // the saved size changes.
                if(width != m_origWidth || height != m_origHeight) {
                    // Size of the view has changed, we need to rebuild surface with the new width and height
                    m_origWidth = width;
                    m_origHeight = height;

                    // Destroy the old offscreen surface and create a new one with the new width/height
                    if (m_surface != null) {
                        m_surface.destroySurface();
                        m_surface = WLSurface.create(m_origWidth, m_origHeight);
                        m_surface.setOnFrameAvailableListener(m_frameListener);
                    }
                }
            }

            // notify the original callbacks that the surface was changed
            for (SurfaceHolder.Callback cb : m_origCallbacks) {
                // The new size is forwarded, but the holder is the custom one, so clients keep
                // drawing offscreen.
                cb.surfaceChanged(m_customHolder, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "surfaceCreated()");
            synchronized(SurfaceViewHandler.this) {
                // create an offscreen surface
                m_surface = WLSurface.create(m_origWidth, m_origHeight);
                m_surface.setOnFrameAvailableListener(m_frameListener);

                // notify the original callbacks that the surface was created
                for (SurfaceHolder.Callback cb : m_origCallbacks) {
                    cb.surfaceCreated(m_customHolder);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "surfaceDestroyed()");
            synchronized(SurfaceViewHandler.this) {
                // destroy the offscreen surface
                if (m_surface != null) {
                    // Freed before clients are notified. The custom holder's getSurface and
                    // lockCanvas then return null to any client that still tries to draw.
                    m_surface.destroySurface();
                    m_surface = null;
                }

                // notify the original callbacks that the surface was destroyed
                for (SurfaceHolder.Callback cb : m_origCallbacks) {
                    cb.surfaceDestroyed(m_customHolder);
                }
            }
        }
    };

    private final SurfaceTexture.OnFrameAvailableListener m_frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized(SurfaceViewHandler.this) {
                // Skipped once destroy has cleared the offscreen surface or the original holder.
                if (m_surface != null && m_origHolder != null) {
                    Canvas canvas = null;
                    try {
                        // The real surface may already be gone while a frame is pending. An
                        // invalid surface, or any throw from lockCanvas, leaves canvas null and
                        // the frame is dropped.
                        Surface surface = m_origHolder.getSurface();
                        if(surface != null && surface.isValid()) {
                            canvas = m_origHolder.lockCanvas(null);
                        }
                    } catch (Throwable ignore) {
                    }

                    if (canvas != null) {
                        // draw the texture
                        canvas.drawBitmap(m_surface.getBitmap(), 0, 0, null);
                        m_origHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    };

    /**
     * Custom surface holder that returns the offscreen surface instead of the original surface.
     */
    @SuppressWarnings("deprecation")
	private final SurfaceHolder m_customHolder = new  SurfaceHolder() {
        // Callbacks registered through the custom holder join the original list, so they are
        // replayed in both directions. When the list is null (not attached, or after destroy) the
        // call is ignored.
        @Override
        public void addCallback(Callback cb) {
            synchronized (SurfaceViewHandler.this) {
                if (m_origCallbacks != null) {
                    m_origCallbacks.add(cb);
                }
            }
        }

        @Override
        public void removeCallback(Callback cb) {
        	synchronized (SurfaceViewHandler.this) {
        		if (m_origCallbacks != null) {
                    m_origCallbacks.remove(cb);
                }
        	}
        }

        // Sizing, format, type and keep-screen-on calls go to the real holder, so the view itself
        // still lays out and configures its real surface. Each call is a no-op once m_origHolder
        // is null.
        @Override
        public boolean isCreating() {
        	synchronized (SurfaceViewHandler.this) {
        		return m_origHolder != null ? m_origHolder.isCreating() : false;
        	}
        }

        @Override
        public void setType(int type) {
            synchronized (SurfaceViewHandler.this) {
                if (m_origHolder != null) {
                    m_origHolder.setType(type);
                }
            }
        }

        @Override
        public void setFixedSize(int width, int height) {
            synchronized (SurfaceViewHandler.this) {
                if (m_origHolder != null) {
                    m_origHolder.setFixedSize(width, height);
                }
            }
        }

        @Override
        public void setSizeFromLayout() {
        	synchronized (SurfaceViewHandler.this) {
            	if (m_origHolder != null) {
                    m_origHolder.setSizeFromLayout();
                }
        	}
        }

        @Override
        public void setFormat(int format) {
            synchronized (SurfaceViewHandler.this) {
                if (m_origHolder != null) {
                    m_origHolder.setFormat(format);
                }
            }
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        	synchronized (SurfaceViewHandler.this) {
            	if (m_origHolder != null) {
                    m_origHolder.setKeepScreenOn(screenOn);
                }
            }
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        // Drawing is redirected into the offscreen surface. It returns null when no offscreen
        // surface exists or locking fails.
        @Override
        public Canvas lockCanvas(Rect dirty) {
            Canvas canvas = null;
            Surface surface = m_surface != null ? m_surface.getSurface() : null;
            if(surface != null) {
                try {
                    canvas = surface.lockCanvas(dirty);
                }
                catch (Exception e) {
					MCSLogger.log(MCSLogger.eError, TAG, "lockCanvas: ", e);
				}
            }
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            Surface surface = m_surface != null ? m_surface.getSurface() : null;
            // A null canvas, such as one returned by a failed lockCanvas, is ignored instead of
            // being posted.
            if(surface != null && canvas != null) {
                surface.unlockCanvasAndPost(canvas);
            }
        }

        // Reports the real surface's frame, not the offscreen one, because the sizes only match
        // once surfaceChanged has rebuilt the offscreen surface.
        @Override
        public Rect getSurfaceFrame() {
            synchronized (SurfaceViewHandler.this) {
                return m_origHolder != null ? m_origHolder.getSurfaceFrame() : null;
            }
        }

        @Override
        public Surface getSurface() {
            // This is what clients receive as their drawing surface. Its frames reach the screen
            // through m_frameListener.
            return m_surface != null ? m_surface.getSurface() : null;
        }
    };
}

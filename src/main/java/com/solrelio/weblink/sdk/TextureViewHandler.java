/*
 * Captures what a TextureView currently shows as a bitmap and draws it onto a caller-supplied
 * canvas at the view's on-screen position, scaled for the target. The handler installs itself as
 * the view's SurfaceTextureListener and forwards all four callbacks to any listener that was
 * installed before it. Those callbacks set m_frameAvailable, which tells draw() to take a fresh
 * capture. WLMirrorMode flags choose how the capture is made: hardware copies on API 23 and later,
 * double buffering with a spare bitmap, a static bitmap shared by all handlers under a class-wide
 * lock, or reuse of one private bitmap. destroy(), which detach() also reaches, restores the
 * earlier listener and releases bitmaps according to the same flags.
 */
package com.solrelio.weblink.sdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.TextureView;

import com.solrelio.mcs.logger.MCSLogger;

/** Class that draws a TextureView. */
@SuppressLint("NewApi")
class TextureViewHandler implements WEBLINK.IViewHandler, TextureView.SurfaceTextureListener {

    private static final String TAG = "TextureViewHandler";
    /**
     * In double-buffer mode, the spare bitmap that the next capture is copied into; it holds
     * either the previously displayed frame or a skipped blank one.
     */
    private Bitmap m_bufferBitmap;
    /**
     * All-white bitmap at the capture size. A capture equal to it counts as blank and is not
     * displayed.
     */
    private Bitmap m_emptyBitmap;
    /**
     * Last captured frame, which draw() paints. It is null until the first capture and after a
     * resize releases it.
     */
    private Bitmap m_viewBitmap;

    /**
     * Listener that was on the view before this handler. Every callback is forwarded to it, and
     * destroy() puts it back.
     */
    private TextureView.SurfaceTextureListener m_prevListener;

    private TextureView m_view;

    // will be set if a frame is available for the view texture
    private boolean m_frameAvailable;

    /**
     * Reused output array for getLocationOnScreen, so draw() allocates nothing for it.
     */
    private final int[] m_position = new int[2];

    /**
     * Bitmap shared by all handlers in static-bitmap mode; it is guarded by
     * s_largestViewBitmapLock.
     */
    private static Bitmap s_largestViewBitmap;
    /**
     * True while some handler holds s_largestViewBitmap as its m_viewBitmap, so no other handler
     * may capture into it.
     */
    private static boolean s_largetViewBitmapInUse;
    private static final Object s_largestViewBitmapLock = new Object();

    /// Construction
    public TextureViewHandler(TextureView view) {
        m_view = view;

        // Hook into the surface texture listener
        m_prevListener = m_view.getSurfaceTextureListener();
        // The previous listener is read first so that it still receives the callbacks after this
        // handler takes its place.
        m_view.setSurfaceTextureListener(this);
    }

    @Override
    public synchronized void draw(Canvas canvas, float scaleX, float scaleY,
            int offsetX, int offsetY, float viewHierarchyScaleX, float viewHierarchyScaleY) {
        int originalWidth = m_view.getWidth();
        int originalHeight = m_view.getHeight();

        int scaledWidth, scaledHeight;

        // scaleX and scaleY must be nonzero. For example, 800 / 1.0 * 0.5 + 0.5 = 400.5
        // truncates to 400. The +0.5f rounds positive values to nearest.
        float scaleFactorX = originalWidth / scaleX;
        float scaleFactorY = originalHeight / scaleY;
        // The view-hierarchy scale multiplies the result. For example, 800 / 2.0 * 0.75 + 0.5 =
        // 300.5 gives 300.
        scaledWidth = (int) (scaleFactorX * viewHierarchyScaleX + 0.5f);
        scaledHeight = (int) (scaleFactorY * viewHierarchyScaleY + 0.5f);

        // Any exception below is logged and swallowed, so a failed frame just leaves this view's
        // content off the canvas.
        try {

            // if our bitmap size is different from the target one
            if (m_viewBitmap != null && (m_viewBitmap.getWidth() != scaledWidth || m_viewBitmap
                    .getHeight() != scaledHeight)) {
                // destroy the old bitmap
                if (!WLMirrorMode.getInstance().m_enableHardwareCanvas
                        && !WLMirrorMode.getInstance().m_enableTextureViewDoubleBuffer) {
                    // In static-bitmap mode m_viewBitmap may be the shared bitmap, so the lock is
                    // taken before deciding whether it may be recycled.
                    if(WLMirrorMode.getInstance().m_enableTextureViewStaticBitmap) {
                        synchronized(s_largestViewBitmapLock) {
                            if(m_viewBitmap == s_largestViewBitmap) {
                                // The shared static bitmap is dropped only when it is smaller than
                                // the new size. Otherwise it is just marked free so another
                                // handler, or this one, can reuse it. m_viewBitmap stops pointing
                                // at it here.
                                if(m_viewBitmap.getWidth() * m_viewBitmap.getHeight() < scaledWidth * scaledHeight) {
                                    // Example: a shared 400x300 bitmap (120000 pixels) against a
                                    // new 800x600 size (480000) is recycled and forgotten. The
                                    // next capture then allocates a bitmap that becomes the shared
                                    // one.
                                    s_largetViewBitmapInUse = false;
                                    s_largestViewBitmap = null;
                                    m_viewBitmap.recycle();
                                    m_viewBitmap = null;
                                } else {
                                    s_largetViewBitmapInUse = false;
                                    m_viewBitmap = null;
                                }
                            } else {
                                // A private bitmap belongs to this handler alone, so it can be
                                // recycled at once.
                                m_viewBitmap.recycle();
                                m_viewBitmap = null;
                            }
                        }
                    } else {
                        m_viewBitmap.recycle();
                        m_viewBitmap = null;
                    }
                }
                else {
                    // In hardware or double-buffer mode all three bitmaps match the old size. They
                    // are released together, and m_emptyBitmap is rebuilt at the new size on the
                    // next capture.
                    m_viewBitmap.recycle();
                    m_viewBitmap = null;
                    if (m_bufferBitmap != null) {
                        m_bufferBitmap.recycle();
                        m_bufferBitmap = null;
                    }
                    if (m_emptyBitmap != null) {
                        m_emptyBitmap.recycle();
                        m_emptyBitmap = null;
                    }
                }
            }

            // if new texture view frame is available or the view's bitmap
            // doesn't exist
            if (m_frameAvailable || m_viewBitmap == null) {
                // create a new buffer bitmap or recycle the old one (if exists)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WLMirrorMode.getInstance().m_enableHardwareCanvas) {

                    // getBitmap(width, height) returns a new bitmap on each call, so the old
                    // m_viewBitmap is recycled only when it is replaced.
                    Bitmap copy = m_view.getBitmap(scaledWidth, scaledHeight);
                    // The reference is built lazily with the capture's config. sameAs only reports
                    // a match when the dimensions and config are equal.
                    if(m_emptyBitmap == null && copy != null) {
                        m_emptyBitmap =
                                Bitmap.createBitmap(
                                        m_view.getContext().getResources().getDisplayMetrics(),
                                        scaledWidth, scaledHeight, copy.getConfig());
                        m_emptyBitmap.eraseColor(Color.WHITE);
                    }

                    // A capture identical to the all-white reference is treated as a blank frame.
                    // It is dropped and the previous frame keeps being drawn.
                    if(copy != null && !copy.sameAs(m_emptyBitmap)) {
                        if (m_viewBitmap != null) {
                            m_viewBitmap.recycle();
                        }
                        m_viewBitmap = copy;
                    } else if(copy != null) {
                        // recycle the empty view if skip the frame
                        copy.recycle();
                    }
                    // The flag is cleared even when the frame was skipped. No new capture happens
                    // until the next callback, unless m_viewBitmap is null.
                    m_frameAvailable = false;
                } else {
                    if (WLMirrorMode.getInstance().m_enableTextureViewDoubleBuffer) {
                        Bitmap copy = null;
                        if (m_bufferBitmap != null) {
                            // getBitmap(Bitmap) copies into the given bitmap and reuses its memory
                            // instead of allocating.
                            copy = m_view.getBitmap(m_bufferBitmap);
                        } else {
                            copy = m_view.getBitmap(scaledWidth, scaledHeight);
                        }

                        if(m_emptyBitmap == null && copy != null) {
                            m_emptyBitmap =
                                    Bitmap.createBitmap(
                                            m_view.getContext().getResources().getDisplayMetrics(),
                                            scaledWidth, scaledHeight, copy.getConfig());
                            m_emptyBitmap.eraseColor(Color.WHITE);
                        }

                        if (copy != null && !copy.sameAs(m_emptyBitmap)) {
                            // Swap: the frame that was shown becomes the target of the next
                            // capture. On a blank or null capture, that capture becomes the buffer
                            // and the displayed frame stays.
                            m_bufferBitmap = m_viewBitmap;
                            m_viewBitmap = copy;
                        } else {
                            m_bufferBitmap = copy;
                        }
                        m_frameAvailable = false;
                    } else if (WLMirrorMode.getInstance().m_enableTextureViewStaticBitmap) {
                        synchronized (s_largestViewBitmapLock) {
                            // No shared bitmap exists yet, so this handler's capture becomes the
                            // shared bitmap and the handler claims it.
                            if(s_largestViewBitmap == null) {
                                s_largetViewBitmapInUse = true;
                                if (m_viewBitmap != null) {
                                    m_viewBitmap = m_view.getBitmap(m_viewBitmap);
                                } else {
                                    m_viewBitmap = m_view.getBitmap(scaledWidth, scaledHeight);
                                }
                                s_largestViewBitmap = m_viewBitmap;
                            } else if(m_viewBitmap == s_largestViewBitmap) {
                                // This handler already holds the shared bitmap and refreshes it in
                                // place.
                                m_viewBitmap = m_view.getBitmap(s_largestViewBitmap);
                                s_largestViewBitmap = m_viewBitmap;
                            } else if(!s_largetViewBitmapInUse &&
                                    s_largestViewBitmap.getWidth() == scaledWidth &&
                                    s_largestViewBitmap.getHeight() == scaledHeight) {
                                // The shared bitmap is free and exactly the right size, so it is
                                // claimed and reused instead of allocating a new one.
                                s_largetViewBitmapInUse = true;
                                m_viewBitmap = m_view.getBitmap(s_largestViewBitmap);
                                s_largestViewBitmap = m_viewBitmap;
                            } else if(s_largestViewBitmap.getWidth() * s_largestViewBitmap.getHeight() <
                                    scaledWidth * scaledHeight) {
                                // The shared bitmap is too small. If it is free it is recycled. If
                                // another handler holds it, only the reference is dropped and that
                                // handler keeps its bitmap. This handler's capture then becomes
                                // the new shared bitmap.
                                if(!s_largetViewBitmapInUse) {
                                    s_largestViewBitmap.recycle();
                                    s_largestViewBitmap = null;
                                }
                                s_largetViewBitmapInUse = true;
                                if (m_viewBitmap != null) {
                                    m_viewBitmap = m_view.getBitmap(m_viewBitmap);
                                } else {
                                    m_viewBitmap = m_view.getBitmap(scaledWidth, scaledHeight);
                                }
                                s_largestViewBitmap = m_viewBitmap;
                            } else {
                                // The shared bitmap is busy, or large enough but the wrong size,
                                // so this handler captures into a private bitmap.
                                if (m_viewBitmap != null) {
                                    m_viewBitmap = m_view.getBitmap(m_viewBitmap);
                                } else {
                                    m_viewBitmap = m_view.getBitmap(scaledWidth, scaledHeight);
                                }
                            }
                        }
                        m_frameAvailable = false;
                    } else {
                        // Default mode reuses a single private bitmap and allocates only on the
                        // first capture or after a resize.
                        if (m_viewBitmap != null) {
                            m_viewBitmap = m_view.getBitmap(m_viewBitmap);
                        } else {
                            m_viewBitmap = m_view.getBitmap(scaledWidth, scaledHeight);
                        }
                        m_frameAvailable = false;
                    }
                }
            }

            // if the view's bitmap exists
            if (m_viewBitmap != null) {
                // draw the bitmap that holds the view bitmap
                m_view.getLocationOnScreen(m_position);
                // For example, screen x 100, offsetX 20 and scaleX 2 give (120 / 2) + 0.5 =
                // 60.5, which becomes 60.
                int left = (int) ((m_position[0] + offsetX) / scaleX + 0.5f);
                // Screen coordinates plus the offsets are divided by the scale to get canvas
                // coordinates, the same scale used for the bitmap size.
                int top = (int) ((m_position[1] + offsetY) / scaleY + 0.5f);
                canvas.save();
                // Clearing the matrix makes left and top absolute canvas positions. save and
                // restore give the caller back its own transform.
                canvas.setMatrix(null);
                canvas.drawBitmap(m_viewBitmap, left, top, null);
                canvas.restore();
            }
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "Surface View drawing error", e);
        }
    }

    @Override
    public void attach() {
    }

    @Override
    public void detach() {
        // After this the handler holds no view.
        destroy();
    }

    @Override
    public synchronized void destroy() {

        // Because m_view is set to null at the end, a second destroy() does nothing.
        if (m_view != null) {
            // Unhook the surface texture listener
            if (m_prevListener != null) {
                // Restored only when an earlier listener existed. Otherwise this handler stays the
                // view's listener.
                m_view.setSurfaceTextureListener(m_prevListener);
                m_prevListener = null;
            }

            if (!WLMirrorMode.getInstance().m_enableTextureViewDoubleBuffer
                    && !WLMirrorMode.getInstance().m_enableHardwareCanvas) {
                if(WLMirrorMode.getInstance().m_enableTextureViewStaticBitmap) {
                    synchronized(s_largestViewBitmapLock) {
                        // The shared bitmap is not recycled, only marked free, so another handler
                        // can claim it.
                        if(m_viewBitmap != null) {
                            if(m_viewBitmap == s_largestViewBitmap) {
                                s_largetViewBitmapInUse = false;
                            } else {
                                m_viewBitmap.recycle();
                            }
                            m_viewBitmap = null;
                        }
                    }
                } else {
                    if(m_viewBitmap != null) {
                        m_viewBitmap.recycle();
                        m_viewBitmap = null;
                    }
                }
            }
            else {
                // The mode flags are read again at this point, so the bitmaps are released
                // according to the current configuration.
                if (m_viewBitmap != null) {
                    m_viewBitmap.recycle();
                    m_viewBitmap = null;
                }
                if (m_bufferBitmap != null) {
                    m_bufferBitmap.recycle();
                    m_bufferBitmap = null;
                }
                if (m_emptyBitmap != null) {
                    m_emptyBitmap.recycle();
                    m_emptyBitmap = null;
                }
            }
            m_view = null;
        }
    }

    // TextureView.SurfaceTextureListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // A new surface means the next draw() must capture.
        m_frameAvailable = true;

        if (m_prevListener != null) {
            m_prevListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        m_frameAvailable = true;

        if (m_prevListener != null) {
            m_prevListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // No capture is wanted once the surface is gone.
        m_frameAvailable = false;

        MCSLogger.log(MCSLogger.eDebug, TAG, "onSurfaceTextureDestroyed: " + m_view);

        if (m_prevListener != null) {
            // The earlier listener's answer decides whether the view releases the SurfaceTexture.
            // With no earlier listener, true lets the view release it.
            return m_prevListener.onSurfaceTextureDestroyed(surface);
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        // Fires on every new frame and is what drives re-capture in draw().
        m_frameAvailable = true;

        if (m_prevListener != null) {
            m_prevListener.onSurfaceTextureUpdated(surface);
        }
    }
}

/*
 * Base overlay that renders an inflated layout into a SurfaceTexture sized to the client and
 * routes input into that layout. onClientConnected records the size and bounds and calls
 * updateDimensions, which lays out the root view and replaces the texture and surface; setLayout
 * swaps the layout and does the same. add and remove register with the overlay manager at most
 * once each. show and hide toggle both the root view and the flag that gates drawing, the texture
 * and input. requestFrame draws on the main thread; touches go through a GestureDetector built on
 * the main thread, and key events go straight to the root view.
 */
package com.solrelio.weblinkmultilaser.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.solrelio.weblink.utils.UIUtils;

public class OverlayBase implements IOverlay, GestureDetector.OnGestureListener {
    /**
     * requestFrame posts its drawing here, so the root view is always drawn on the main thread.
     */
    private static final Handler s_mainThreadHandler = new Handler(Looper.getMainLooper());

    private final IOverlayManager m_overlayManager;
    protected final TextureCreator m_textureCreator;
    protected final Context m_context;

    protected View m_rootView;
    protected int m_clientWidth;
    protected int m_clientHeight;
    protected SurfaceTexture m_surfaceTexture;
    protected Surface m_surface;
    protected Rect m_boundsRect;
    private boolean m_isAdded;
    private boolean m_isVisible;
    private final LayoutInflater m_layoutInflater;
    /**
     * Set later by the constructor's posted task; until that task runs it is null, and handleEvent
     * declines touch events.
     */
    private GestureDetector m_gestureDetector;

    public OverlayBase(IOverlayManager overlayManager, Context context, TextureCreator textureCreator) {
        m_overlayManager = overlayManager;
        m_context = context;
        m_textureCreator = textureCreator;

        m_rootView = null;
        m_clientWidth = 0;
        m_clientHeight = 0;
        m_boundsRect = new Rect();
        m_isAdded = false;
        m_isVisible = true;
        m_layoutInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The detector needs a Looper, so it is built on the main thread rather than whichever
        // thread runs the constructor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                m_gestureDetector = new GestureDetector(OverlayBase.this);
            }
        });
    }

    public OverlayBase(IOverlayManager overlayManager, Context context, TextureCreator textureCreator, int layoutId) {
        this(overlayManager, context, textureCreator);
        // Inflates the layout at once, but no texture exists until a size arrives through
        // onClientConnected.
        m_rootView = m_layoutInflater.inflate(layoutId, null);
    }

    /**
     * If no client has connected yet, the view is measured at 0x0 and createTexture receives zero
     * sizes.
     */
    public synchronized void setLayout(int layoutId) {
        m_rootView = m_layoutInflater.inflate(layoutId, null);
        updateDimensions();
    }

    /**
     * Lays the view out at exactly the client size. The texture and surface are rebuilt only when
     * a root view exists.
     */
    private void updateDimensions() {
        if(m_rootView != null) {

            m_rootView.measure(
                    View.MeasureSpec.makeMeasureSpec(m_clientWidth,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m_clientHeight,
                            View.MeasureSpec.EXACTLY));
            m_rootView.layout(0, 0, m_rootView.getMeasuredWidth(),
                    m_rootView.getMeasuredHeight());
            // A new texture and surface are created on every call; the previous ones are released.
            if (m_surface != null) {
                m_surface.release();
            }
            if (m_surfaceTexture != null) {
                m_surfaceTexture.release();
            }
            m_surfaceTexture = m_textureCreator.createTexture(m_clientWidth, m_clientHeight);
            m_surface = m_textureCreator.createSurface(m_surfaceTexture);
        }
    }

    /**
     * Ignores non-positive or unchanged sizes; for example, connecting at 800x480 twice does
     * nothing the second time, while 1280x720 triggers a rebuild. The bounds object is replaced
     * rather than changed in place, so a Rect returned earlier keeps the old size.
     */
    public synchronized void onClientConnected(int width, int height) {
        if (width > 0 && height > 0 && (m_clientWidth != width
                || m_clientHeight != height)) {
            m_clientWidth = width;
            m_clientHeight = height;
            m_boundsRect = new Rect(0, 0, m_clientWidth, m_clientHeight);

            updateDimensions();
        }
    }

    /**
     * m_isAdded makes repeated add or remove calls no-ops, so the manager sees each change at most
     * once.
     */
    public void add() {
        synchronized (this) {
            if(!m_isAdded) {
                m_overlayManager.addOverlay(this);
                m_isAdded = true;
            }
        }
    }

    public void remove() {
        synchronized (this) {
            if(m_isAdded) {
                m_isAdded = false;
                m_overlayManager.removeOverlay(this);
            }
        }
    }

    /**
     * Both show and hide set the view's visibility and m_isVisible; getTexture, requestFrame and
     * handleEvent read only the flag.
     */
    public synchronized void show() {
        if(m_rootView != null) {
            m_rootView.setVisibility(View.VISIBLE);
        }
        m_isVisible = true;
    }

    public synchronized void hide() {
        if(m_rootView != null) {
            m_rootView.setVisibility(View.INVISIBLE);
        }
        m_isVisible = false;
    }

    public synchronized boolean isVisible() {
        return m_isVisible;
    }

    @Override
    public SurfaceTexture getTexture() {
        return m_isVisible ? m_surfaceTexture : null;
    }

    @Override
    public synchronized Rect getBounds() {
        // The bounds are reported even while hidden.
        return  m_boundsRect;
    }

    @Override
    public Rect getClipRect() {
        return null;
    }

    @Override
    public synchronized void requestFrame() {
        // Returns at once; the draw runs later on the main thread and checks the root view and
        // flag again under the lock, so a hide in between skips it. Exceptions, such as those from
        // a released surface, are swallowed.
        s_mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (OverlayBase.this) {
                        if (m_rootView != null && m_isVisible) {
                            Canvas canvas = m_surface.lockCanvas(null);
                            canvas.drawColor(Color.TRANSPARENT,
                                    PorterDuff.Mode.CLEAR);
                            m_rootView.draw(canvas);
                            m_surface.unlockCanvasAndPost(canvas);
                        }
                    }
                } catch (Exception e) {
                    //This could occur if the surface texture was released.
                }
            }
        });
    }

    @Override
    public boolean handleEvent(InputEvent event) {
        synchronized (this) {
            if(!m_isVisible || m_rootView == null) {
                return false;
            }

            // Motion events go to the gesture detector; any other event is cast to KeyEvent and
            // dispatched to the root view.
            if(event instanceof  MotionEvent) {
                if (m_gestureDetector == null) {
                    return false;
                }
                return m_gestureDetector.onTouchEvent((MotionEvent) event);
            }
            else {
                return m_rootView.dispatchKeyEvent((KeyEvent) event);
            }
        }
    }

    @Override
    public boolean isFullScreenOpaque() {
        // Reports full-screen opaque, unlike the lock-screen overlay.
        return true;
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
        return 0;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown keeps the detector tracking the gesture, so it can go on to
        // report taps and long presses.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Treats the first pointer's coordinates as root-view coordinates and clicks the view
        // under them.
        return UIUtils.performClickOnView(m_rootView, (int)e.getX(0), (int)e.getY(0));
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        UIUtils.performLongClickOnView(m_rootView, (int)e.getX(0), (int)e.getY(0));
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}

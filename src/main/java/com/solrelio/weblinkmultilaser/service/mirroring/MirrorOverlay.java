package com.solrelio.weblinkmultilaser.service.mirroring;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.utils.WLEventUtils;
import com.solrelio.weblinkmultilaser.service.IOverlayManager;
import com.solrelio.weblinkmultilaser.service.OverlayBase;
import com.solrelio.weblinkmultilaser.service.TextureCreator;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;

/**
 * Presents a texture with the mirrored content and redirects touch events to
 * the accessibility service.
 */
class MirrorOverlay extends OverlayBase implements View.OnSystemUiVisibilityChangeListener {
    /**
     * Receives the new Surface.ROTATION_* value after the clip and touch rects have been
     * recomputed.
     */
    public interface IOrientationChangeListener {
        void onOrientationChanged(int rotation);
    }

    private static final String TAG = "MirrorOverlay";
    private static final int POSITION_UNKNOWN = -1;
    static final int NAVIGATION_BAR_POSITION_BOTTOM = 0;
    static final int NAVIGATION_BAR_POSITION_SIDE = 1;
    protected Rect m_mirrorOverlayRect;
    
    private SurfaceTexture m_mirrorSurfaceTexture;

    private float m_boundsScaleX;
    private float m_boundsScaleY;

    /** the client screen size */
    private int m_clientWidth;
    private int m_clientHeight;
    /** the client screen orientation */
    private int m_orientation = -1;

    /** current device rotation */
    private int m_currentRotation;

    private final WindowManager m_windowManager;
    private final Display m_defaultDisplay;
	private final Point m_displayRealSize;
	private float m_scaleX;
    private float m_scaleY;
    private Rect m_touchRect;
    private Rect m_targetTouchRect;

    private boolean m_shouldClipNavigationBar;
    private boolean m_isNavBarVisible;
    private boolean m_hasNotch;
    private int m_notchSize;

    /** service for moving touch events to the accesibility pipeline */
    private IWLAccessibilityService m_accessibilityService;
	/** true if this is the target that we send this touch events */
    private boolean m_eventDispatchStarted;

    /** final clip rectangle for the mirroring overlay */
    private Rect m_clipRect;
    private IOrientationChangeListener m_orientationChangeListener;

    public MirrorOverlay(IOverlayManager overlayManager, Context context,
                         TextureCreator textureCreator) {
        super(overlayManager, context, textureCreator);

        m_windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        m_defaultDisplay = m_windowManager.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        m_defaultDisplay.getMetrics(metrics);
        m_displayRealSize = new Point();
        m_defaultDisplay.getRealSize(m_displayRealSize);

        m_shouldClipNavigationBar = true;
        m_hasNotch = false;
        m_notchSize = 0;

        // While hidden, getTexture returns null and handleEvent returns false.
        hide();
    }

    /**
     * Each call creates a new texture at the client size and releases the previous one. It also
     * records the current rotation, so getClipRect only reacts to later rotations. setBounds must
     * already have been called, because both helpers below read getBounds().
     */
    public void updateSurfaceTexture(int width, int height, int orientation) {
        super.onClientConnected(width, height);
        if (m_mirrorSurfaceTexture != null) {
            m_mirrorSurfaceTexture.release();
        }
        m_mirrorSurfaceTexture = m_textureCreator.createTexture(width, height);
		m_clientWidth = width;
        m_clientHeight = height;
        m_orientation = orientation;
        m_currentRotation = m_defaultDisplay.getRotation();
        MCSLogger.log(TAG, "updateSurfaceTexture: w=" + width + ",h=" + height + ",o=" + orientation);

        updateTouchArea();
        updateClipRect();
    }

    /** update the touch rect for new client resolution */
    private void updateTouchArea() {
        // The nav bar is excluded only when it is visible and clipping is enabled. The scale maps
        // bounds-relative touches to display pixels: a 1080x2340 display with 540x1170 bounds
        // gives 2.0 on both axes.
        if (m_isNavBarVisible && m_shouldClipNavigationBar) {
            getDisplaySizeWithoutNavigationBar(m_displayRealSize);
        } else {
            m_defaultDisplay.getRealSize(m_displayRealSize);
        }
        m_touchRect = getBounds();
        m_scaleX = (float) m_displayRealSize.x / m_touchRect.width();
        m_scaleY = (float) m_displayRealSize.y / m_touchRect.height();
    }

    /**
     * Update the rectangle that defines where is the area for touch events.
     * Applies the bounds scale and centers the result within the bounds.
     */
    private void updateTargetTouchRect() {
        // The target rect is centred within the bounds. For example, bounds (0,0,1000,500) with
        // scale 0.8, 1 give a target 800 wide, left = (1000 + 0 - 800) / 2 = 100, spanning
        // 100..900.
        int targetWidth = (int) (m_mirrorOverlayRect.width() * m_boundsScaleX);
        int targetHeigh = (int) (m_mirrorOverlayRect.height() * m_boundsScaleY);

        int top = (m_mirrorOverlayRect.bottom + m_mirrorOverlayRect.top - targetHeigh) / 2;
        int left = (m_mirrorOverlayRect.right + m_mirrorOverlayRect.left - targetWidth) / 2;
        Rect targetTouchRect = new Rect(left, top, left + targetWidth, top + targetHeigh);
        MCSLogger.log(TAG, "updateTargetTouchRect: " + targetTouchRect);

        m_targetTouchRect = targetTouchRect;
    }

    public Rect getTargetTouchRect() {
        return m_targetTouchRect;
    }

    /** @return retrieve the size of the device real display */
    public Point getDisplayRealSize() {
        // This always returns the same Point instance, and it is overwritten on later calls.
        if (m_isNavBarVisible && m_shouldClipNavigationBar) {
            getDisplaySizeWithoutNavigationBar(m_displayRealSize);
        } else {
            m_defaultDisplay.getRealSize(m_displayRealSize);
        }
        return m_displayRealSize;
    }

    /**
     * The clip rect is local to the bounds: it starts at 0,0 and has the bounds' size. The
     * navigation bar's fraction of the real display is removed from the matching side. For
     * example, a 126 px side bar on a 2340 px wide display is 0.0538, so ceil(0.0538 * 1000) = 54
     * px comes off a 1000 px wide clip. POSITION_UNKNOWN leaves the rect unclipped.
     */
    private void updateClipRect() {
        // Start at client top left: 0, 0 and down to its w, h
        int clipRectW = getBounds().width();
        int clipRectH = getBounds().height();

        Rect clipRect = new Rect(0, 0, clipRectW, clipRectH);
        MCSLogger.log(MCSLogger.eWarning, TAG, "updateClipRect: original clip=" + m_clipRect +
                " beginning of new clip=" + clipRect);

        if (m_shouldClipNavigationBar) {
            // Application is allowed to clip navigation bar ...
            // Find what is the display size, there can be NavigationBar that should be subtracted
            final Point displayRealSize = new Point();
            // The real size includes the navigation bar, unlike m_displayRealSize, which may
            // exclude it.
            m_defaultDisplay.getRealSize(displayRealSize);

            // In order to clip the rectangle, navigation bar information is required
            final Point navigationBarSize = new Point();
            final int navigationBarPosition = getNavigationBarSize(m_context, navigationBarSize);


            // The bar's thickness is the smaller of the two values, since the size is (thickness,
            // usable height) for a side bar and (usable width, thickness) for a bottom bar. A
            // hidden bar gives 0, so nothing is clipped.
            int navBarHeight = m_isNavBarVisible ? Math.min(navigationBarSize.x, navigationBarSize.y) : 0;
            MCSLogger.log(MCSLogger.eWarning, TAG, "updateClipRect: navBarHeight:"+navBarHeight+" rotation="+m_currentRotation);

            // Check what is the position of the NavigationBar.
            // We need to clip from the corresponding side
            if (navigationBarPosition == NAVIGATION_BAR_POSITION_SIDE) {
                float navBarHeightPercent = (float) navBarHeight / displayRealSize.x;
                MCSLogger.log(TAG, "NAVIGATION_BAR_POSITION_SIDE navBarHeight percent:"+navBarHeightPercent);

                // At ROTATION_90 the side bar is taken off the right edge. Every other side
                // rotation clips the left edge instead.
                if(m_currentRotation == Surface.ROTATION_90) {
                    clipRect.right -= (int) Math.ceil(clipRect.width() * navBarHeightPercent);
                } else {
                    clipRect.left += (int) Math.ceil(clipRect.width() * navBarHeightPercent);
                }
            } else if (navigationBarPosition == NAVIGATION_BAR_POSITION_BOTTOM) {
                float navBarHeightPercent = (float) navBarHeight / displayRealSize.y;
                MCSLogger.log(TAG, "NAVIGATION_BAR_POSITION_BOTTOM navBarHeight percent:"+navBarHeightPercent);
                clipRect.bottom -= (int) Math.ceil(clipRect.height() * navBarHeightPercent);
            }

            MCSLogger.log(TAG, "updateClipRect: finish nav bar clipped: " + clipRect);
        }else{
            MCSLogger.log(TAG, "updateClipRect: finish no nav bar: " + clipRect);
        }

        m_clipRect = clipRect;
    }

    /**
     * Like setHasNotch, this takes effect only at the next recomputation.
     */
    public void setShouldClipNavigationBar(boolean shouldClip) {
        m_shouldClipNavigationBar = shouldClip;
    }

    public void setBounds(Rect bounds, float boundsScaleX, float boundsScaleY) {
        MCSLogger.log(TAG, "setBounds: " + bounds + "scale=["+boundsScaleX+","+boundsScaleY+"]");
        m_mirrorOverlayRect = bounds;
        m_boundsScaleX = boundsScaleX;
        m_boundsScaleY = boundsScaleY;
        updateTouchArea();
        updateClipRect();
        updateTargetTouchRect();
    }

    @Override
    public SurfaceTexture getTexture() {
        // The texture is exposed only while the overlay is visible.
        synchronized (this) {
            return isVisible() ? m_mirrorSurfaceTexture : null;
        }
    }

    @Override
    public Rect getBounds() {
        synchronized (this) {
            return m_mirrorOverlayRect;
        }
    }

    @Override
    public boolean handleEvent(InputEvent event) {
        synchronized (this) {
            // Only motion events are handled, and only while visible; anything else returns false.
            if (!(event instanceof MotionEvent) || !isVisible()) {
                return false;
            }
            boolean handled = false;

            // The copy keeps the caller's event unchanged. The containment test below reads the
            // original coordinates.
            MotionEvent localEvent = MotionEvent.obtain((MotionEvent) event);

            // At 180 degrees the point is rotated about the touch-rect centre, which gives x' = w
            // - x and y' = h - y. With w = 1000 and x = 300 the result is 700. The centre uses
            // integer division, and the touch-rect origin is subtracted before rotating.
            if (m_defaultDisplay.getRotation() == Surface.ROTATION_180) {
                // At 180 degrees we have to invert event coordinates
                double translatedX = localEvent.getX() - m_touchRect.left - m_touchRect.width() / 2;
                double translatedY = localEvent.getY() - m_touchRect.top - m_touchRect.height() / 2;

                double rotatedX = Math.cos(Math.toRadians(180)) * translatedX - Math.sin(Math.toRadians(180)) * translatedY;
                double rotatedY = translatedX * Math.sin(Math.toRadians(180)) + translatedY * Math.cos(Math.toRadians(180));

                localEvent.setLocation((int) (rotatedX + m_touchRect.width() / 2), (int) (rotatedY + m_touchRect.height() / 2));
            } else {
                localEvent.offsetLocation(-m_touchRect.left, -m_touchRect.top);
            }

            // This maps into display pixels with the scale computed in updateTouchArea.
            MotionEvent scaledEvent = WLEventUtils.createMotionEvent(localEvent, 0, 0, m_scaleX, m_scaleY);
            MotionEvent cancelEvent = null;

            try {
                if (m_touchRect != null
                        && m_touchRect.contains((int) ((MotionEvent) event).getX(),
                        (int) ((MotionEvent) event).getY())) {
                    // This marks a gesture as in progress, so the first event outside the area
                    // sends exactly one ACTION_CANCEL.
                    m_eventDispatchStarted = true;

                    if(m_accessibilityService != null) {
                        m_accessibilityService.onTouchEvent(scaledEvent);
                    }
                    handled = true;
                } else if (m_eventDispatchStarted) {
                    // The touch left the area: cancel the gesture that was started
                    m_eventDispatchStarted = false;
                    cancelEvent = MotionEvent.obtain(scaledEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

                    if (m_accessibilityService != null) {
                        m_accessibilityService.onTouchEvent(cancelEvent);
                    }
                    handled = true;
                }
            } catch (Throwable e) {
                MCSLogger.log(MCSLogger.eError, TAG, "handleEvent raised an exception!", e);
            } finally {
                // Every obtained event is recycled on every path, so the service cannot rely on
                // them after onTouchEvent returns.
                localEvent.recycle();
                scaledEvent.recycle();
                if(cancelEvent != null) {
                    cancelEvent.recycle();
                }
            }

            return handled;
        }

    }

    @Override
    public Rect getClipRect() {
        // Rotation is polled on every clip request, so this is the only place that notices a
        // rotation after updateSurfaceTexture. m_currentRotation must be stored before
        // updateClipRect, which reads it. The listener is told last, so it sees the recomputed
        // rectangles.
        final int newRotation = m_defaultDisplay.getRotation();
        if(newRotation != m_currentRotation) {
            MCSLogger.log(TAG, "getClipRect - new orientation:"+newRotation+" old:"+m_currentRotation);
            m_currentRotation = newRotation;

            // Rotation have changed, need to update clip rectangle
            updateClipRect();
            updateTouchArea();
            if(m_orientationChangeListener != null) {
                m_orientationChangeListener.onOrientationChanged(m_currentRotation);
            }

            MCSLogger.log(TAG, "getClipRect() changed: "+m_clipRect);
        }
        return m_clipRect;
    }

    public void setAccessibilityService(IWLAccessibilityService accessibilityService) {
        m_accessibilityService = accessibilityService;
    }

    /**
     * On each axis the result equals the usable size whenever it is smaller than the real size.
     * For example, real 1080x2400 and usable 1080x2274 give 1080x2274.
     */
    void getDisplaySizeWithoutNavigationBar(Point outPoint) {
        final Point displayUsableSize = getAppUsableScreenSize();
        final Point displayRealSize = getRealScreenSize();

        // Start from the real screen size and subtract, on each axis, the part
        // that is not usable by the application (the NavigationBar)
        outPoint.set(displayRealSize.x, displayRealSize.y);

        if (displayUsableSize.x < displayRealSize.x) {
            outPoint.set(outPoint.x - (displayRealSize.x - displayUsableSize.x), outPoint.y);
        }

        if (displayUsableSize.y < displayRealSize.y) {
            outPoint.set(outPoint.x, outPoint.y - (displayRealSize.y - displayUsableSize.y));
        }
        MCSLogger.log(TAG, "getDisplaySizeWithoutNavigationBar: " + outPoint);
    }

    /**
     * A narrower usable width is checked first, so if both axes shrink the result is SIDE. The
     * notch size is taken out of the gap. For example, real width 2400, usable 2274 and notch 80
     * give a thickness of 46.
     */
    int getNavigationBarSize(Context context, Point outPoint) {
        final Point displayUsableSize = getAppUsableScreenSize();
        final Point displayRealSize = getRealScreenSize();
        int navigationBarPosition = POSITION_UNKNOWN;

        // Find the vertical or horizontal offset from display sides to
        // application usable area
        // If there is an offset then there is a NavigationBar at that side
        if (displayUsableSize.x < displayRealSize.x) {
            if (m_hasNotch) {
                outPoint.set(displayRealSize.x - displayUsableSize.x - m_notchSize, displayUsableSize.y);
            } else {
                outPoint.set(displayRealSize.x - displayUsableSize.x, displayUsableSize.y);
            }
            navigationBarPosition = NAVIGATION_BAR_POSITION_SIDE;
            MCSLogger.log(TAG, "getNavigationBarSize: " + outPoint + " hasNotch?" + m_hasNotch + " =>" + m_notchSize + " NAVIGATION_BAR_POSITION_SIDE");
        } else if (displayUsableSize.y < displayRealSize.y) {
            if (m_hasNotch) {
                outPoint.set(displayUsableSize.x, displayRealSize.y - displayUsableSize.y - m_notchSize);
            } else {
                outPoint.set(displayUsableSize.x, displayRealSize.y - displayUsableSize.y);
            }
            navigationBarPosition = NAVIGATION_BAR_POSITION_BOTTOM;
            MCSLogger.log(TAG, "getNavigationBarSize: " + outPoint + " hasNotch?" + m_hasNotch + " =>" + m_notchSize + " => NAVIGATION_BAR_POSITION_BOTTOM");
        } else {
            // The current screen doesn't have a NavigationBar
            outPoint.set(0, 0);
            MCSLogger.log(TAG, "getNavigationBarSize: POSITION_UNKNOWN");
        }

        return navigationBarPosition;
    }

    /** @return size of the screen that is usable for the application, without the size of the navbar */
    private Point getAppUsableScreenSize() {
        Point size = new Point();
        // getSize excludes system decorations such as the navigation bar; getRealSize includes
        // them.
        m_defaultDisplay.getSize(size);
        MCSLogger.log(TAG, "getAppUsableScreenSize:" + size);
        return size;
    }

    /** @return real size of the screen (including the navbar) */
    private Point getRealScreenSize() {
        Point size = new Point();
        m_defaultDisplay.getRealSize(size);
        MCSLogger.log(TAG, "getRealScreenSize:" + size);
        return size;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        MCSLogger.log(TAG, "onSystemUiVisibilityChange: " + visibility);
        // The nav bar counts as visible whenever the HIDE_NAVIGATION flag is clear.
        m_isNavBarVisible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);

        updateTouchArea();
        updateClipRect();

        if(m_isNavBarVisible){
            MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "Navigation bar is visible!");
        }else{
            MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "Navigation bar is hidden!");
        }
    }

    /**
     * The new values take effect only at the next updateClipRect; nothing is recomputed here.
     */
    public void setHasNotch(boolean hasNotch, int size) {
        MCSLogger.log(TAG, "setHasNotch: "+hasNotch+" size="+size);
        m_hasNotch = hasNotch;
        m_notchSize = size;
    }

    public boolean isNavBarVisible() {
        return m_isNavBarVisible;
    }

	public boolean shouldClipNavigationBar() {
		return m_shouldClipNavigationBar;
	}

    @Override
    public int getZOrder() {
        return WLServiceImpl.Z_ORDER_APP_MIRROR_CANVAS;
    }

    @Override
    public boolean isFullScreenOpaque() {
        return false;
    }

    public void setOrientationChangeListener(IOrientationChangeListener orientationChangeListener) {
        this.m_orientationChangeListener = orientationChangeListener;
    }

}

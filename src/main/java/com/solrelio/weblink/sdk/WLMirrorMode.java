package com.solrelio.weblink.sdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.solrelio.weblink.utils.WLActivityUtils;
import com.solrelio.weblink.utils.WLEventUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws this app's own windows for the head unit (ui modes 1 and 3): every visible window of the
 * default display is drawn, oldest first, scaled down to the mirror size, and SurfaceView,
 * TextureView and GLSurfaceView contents, which a software canvas cannot capture, are painted by
 * their view handlers. Head-unit touches go back to the window under the point, scaled up.
 */
public final class WLMirrorMode {
    private static final WLMirrorMode s_instance = new WLMirrorMode();

    public boolean m_enableHardwareCanvas = (Boolean) EWLUIParam.UIP_ENABLE_HARDWARE_CANVAS.getCurrentValue();
    public boolean m_enableTextureViewDoubleBuffer = (Boolean) EWLUIParam.UIP_ENABLE_DOUBLEBUFFER_TEXTUREBITMAP.getCurrentValue();
    public boolean m_enableTextureViewStaticBitmap = (Boolean) EWLUIParam.UIP_ENABLE_STATIC_TEXTUREBITMAP.getCurrentValue();

    /** Mirror size, the head unit's surface. */
    private int m_width;
    private int m_height;
    /** Phone pixels per mirror pixel. */
    private float m_scaleX = 1f;
    private float m_scaleY = 1f;
    private final Map<View, WEBLINK.IViewHandler> m_viewHandlers = new WeakHashMap<View, WEBLINK.IViewHandler>();
    private final int[] m_location = new int[2];
    /** The window that got the last ACTION_DOWN keeps the rest of the gesture. */
    private View m_touchTarget;
    private InputEvent m_injectedEvent;

    public static WLMirrorMode getInstance() {
        return s_instance;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    /**
     * Input on window counts as user activity for the phone's screen dimmer.
     */
    public void onUserActivity(Window window) {
        WLActivityUtils.getInstance().onUserActivity(window);
    }

    synchronized void start(int width, int height) {
        m_width = width;
        m_height = height;
    }

    synchronized void stop() {
        for (WEBLINK.IViewHandler handler : m_viewHandlers.values()) {
            handler.destroy();
        }
        m_viewHandlers.clear();
        m_touchTarget = null;
        m_width = 0;
        m_height = 0;
    }

    /**
     * True while event is one this class is dispatching into a window.
     */
    boolean isInjected(InputEvent event) {
        return event != null && event == m_injectedEvent;
    }

    /**
     * Drops the handlers of the views under root, e.g. when its activity goes away.
     */
    synchronized void releaseViewHandlers(View root) {
        Iterator<Map.Entry<View, WEBLINK.IViewHandler>> it = m_viewHandlers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<View, WEBLINK.IViewHandler> entry = it.next();
            if (entry.getKey().getRootView() == root) {
                entry.getValue().detach();
                it.remove();
            }
        }
    }

    /**
     * The windows to mirror, bottom first: INonWLActivity windows and the phone-side lock screen
     * are left out.
     */
    private List<View> getMirroredRootViews() {
        List<View> roots = WLTreeViewObserver.getInstance().getRootViews(Display.DEFAULT_DISPLAY);
        WEBLINK.getInstance().removeNonWLActivities(roots);
        Iterator<View> it = roots.iterator();
        while (it.hasNext()) {
            ViewGroup.LayoutParams params = it.next().getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) params).windowAnimations == R.style.LockScreenDialogAnimation) {
                it.remove();
            }
        }
        return roots;
    }

    /**
     * In ui mode 3 the windows are laid out at the offscreen size and scaled by its factors;
     * otherwise the bottom window is fitted into the mirror keeping its aspect ratio.
     */
    private void updateScale(View bottom) {
        if (WEBLINK.getInstance().getUiMode() == 3) {
            m_scaleX = WLOffscreenMode.getInstance().getScaleX();
            m_scaleY = WLOffscreenMode.getInstance().getScaleY();
        } else if (m_width > 0 && m_height > 0 && bottom.getWidth() > 0 && bottom.getHeight() > 0) {
            m_scaleX = Math.max((float) bottom.getWidth() / m_width, (float) bottom.getHeight() / m_height);
            m_scaleY = m_scaleX;
        }
    }

    /**
     * Draws the mirrored windows on canvas; call on the main thread.
     */
    synchronized void draw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        List<View> roots = getMirroredRootViews();
        if (roots.isEmpty()) {
            return;
        }
        updateScale(roots.get(0));
        for (View root : roots) {
            root.getLocationOnScreen(m_location);
            canvas.save();
            canvas.scale(1f / m_scaleX, 1f / m_scaleY);
            canvas.translate(m_location[0], m_location[1]);
            root.draw(canvas);
            canvas.restore();
            drawSpecialViews(canvas, root);
        }
    }

    private void drawSpecialViews(Canvas canvas, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof SurfaceView || view instanceof TextureView) {
            WEBLINK.IViewHandler handler = m_viewHandlers.get(view);
            if (handler == null) {
                if (view instanceof GLSurfaceView) {
                    handler = new GLSurfaceViewHandler((GLSurfaceView) view);
                } else if (view instanceof SurfaceView) {
                    handler = new SurfaceViewHandler((SurfaceView) view, WEBLINK.getInstance().getHandler());
                } else {
                    handler = new TextureViewHandler((TextureView) view);
                }
                handler.attach();
                m_viewHandlers.put(view, handler);
            }
            canvas.save();
            canvas.scale(1f / m_scaleX, 1f / m_scaleY);
            handler.draw(canvas, m_scaleX, m_scaleY, 0, 0, 1f, 1f);
            canvas.restore();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                drawSpecialViews(canvas, group.getChildAt(i));
            }
        }
    }

    /**
     * A head-unit event in mirror coordinates: touches go to the top-most window under the point
     * (the gesture stays with the window its ACTION_DOWN hit), keys to the top-most window.
     */
    synchronized boolean handleUiEvent(InputEvent event) {
        List<View> roots = getMirroredRootViews();
        if (roots.isEmpty()) {
            return false;
        }
        View target = roots.get(roots.size() - 1);
        if (event instanceof MotionEvent) {
            MotionEvent motion = (MotionEvent) event;
            if (motion.getActionMasked() == MotionEvent.ACTION_DOWN || !roots.contains(m_touchTarget)) {
                m_touchTarget = findWindowAt(roots, motion.getX() * m_scaleX, motion.getY() * m_scaleY);
            }
            target = m_touchTarget;
            target.getLocationOnScreen(m_location);
            MotionEvent local = WLEventUtils.createMotionEvent(motion, -m_location[0], -m_location[1], m_scaleX, m_scaleY);
            m_injectedEvent = local;
            try {
                target.dispatchTouchEvent(local);
            } finally {
                m_injectedEvent = null;
                local.recycle();
            }
        } else if (event instanceof KeyEvent) {
            target.dispatchKeyEvent((KeyEvent) event);
        }
        return true;
    }

    private View findWindowAt(List<View> roots, float x, float y) {
        for (int i = roots.size() - 1; i > 0; --i) {
            View root = roots.get(i);
            root.getLocationOnScreen(m_location);
            if (x >= m_location[0] && y >= m_location[1]
                    && x < m_location[0] + root.getWidth() && y < m_location[1] + root.getHeight()) {
                return root;
            }
        }
        return roots.get(0);
    }
}

/*
 * Draws the input method's window views into an offscreen SurfaceTexture sized to the source, and
 * maps incoming touches back onto those views. requestFrame queues at most one draw on the main
 * looper. That draw computes scale factors and a vertical offset, which handleEvent then reuses to
 * convert texture coordinates into window coordinates, so touches map correctly only after a frame
 * has been drawn. Root views come from RootViews for the default display, with a decor view moved
 * to the front; the first root's screen position is the origin for both drawing and hit testing.
 * Draw and touch work run under the overlay's monitor on the main thread.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.solrelio.weblinkmultilaser.service.IOverlay;
import com.solrelio.weblinkmultilaser.service.TextureCreator;
import com.solrelio.weblinkmultilaser.service.VideoSyncManager;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardService;

import java.util.ArrayList;

/**
 * Provides overlay for soft keyboard
 */
public class WLKeyboardOverlay implements IOverlay {

    private final WLServiceImpl m_service;
    private final Surface m_surface;
    private final SurfaceTexture m_texture;
    private Rect m_rect;
    /**
     * Size last applied to the texture buffer. It is zero until getTexture runs, and requestFrame
     * divides by it.
     */
    private int m_width;
    private int m_height;
    /**
     * Window pixels per texture pixel, written by the draw runnable and read by handleEvent; both
     * stay zero until the first frame is drawn.
     */
    private float m_scaleX;
    private float m_scaleY;
    /**
     * Vertical shift in window pixels that pushes the keyboard to the bottom of the texture.
     */
    private int m_offsetY;
    /**
     * Reused screen-location buffer for drawViews, so each frame avoids allocating one per root
     * view.
     */
    private final int [] m_position = new int[2];
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private int m_messageCounter = 0;
    /**
     * Volatile so the main-thread draw and requestFrame callers see the same flag; it lets only
     * one draw be pending at a time.
     */
    private volatile boolean m_drawing;
    private final TextureCreator m_textureCreator = new TextureCreator();
    private RootViews m_rootViews;

    /**
     * Constructor
     * @param service service for which overlay is related
     */
    public WLKeyboardOverlay(WLServiceImpl service) {
        m_service = service;
        // Starts with a 16x16 buffer; getTexture resizes it to the source size when first asked.
        m_texture = m_textureCreator.createTexture(16, 16);
        m_surface = new Surface(m_texture);
        m_rootViews = new RootViews(service.getContext());
    }

    @Override
    public SurfaceTexture getTexture() {
        int width = m_service.getSourceWidth();
        int height = m_service.getSourceHeight();
        // The buffer is resized only on a change, e.g. the first call with an 800x480 source while
        // m_width is 0.
        if (width != m_width || height != m_height) {
            m_texture.setDefaultBufferSize(width, height);
            m_width = width;
            m_height = height;
        }
        return m_texture;
    }

    @Override
    public Rect getClipRect() {
        return null;
    }

    @Override
    public Rect getBounds() {
        int width = m_service.getSourceWidth();
        int height = m_service.getSourceHeight();
        // A new Rect is built only when the source size changes, so callers otherwise get the same
        // instance.
        if (m_rect == null || m_rect.width() != width || m_rect.height() != height) {
            m_rect = new Rect(0, 0, width, height);
        }
        return m_rect;
    }

    @Override
    public int getParentPid() {
        return -1;
    }

    @Override
    public int getZOrder() {
        return 4;
    }

    @Override
    public VideoSyncManager getVideoSyncManager() {
        return null;
    }

    @Override
    public boolean isFullScreenOpaque() {
        return false;
    }

    @Override
    public synchronized void requestFrame() {

        final InputMethodService keyboard = WLKeyboardManager.getInstance().getInputMethodService();

        // getTexture also syncs m_width and m_height, so they are current before the draw uses
        // them as divisors.
        if(getTexture() == null || keyboard == null)
        {
            return;
        }

        // Requests arriving while a draw is pending are dropped rather than queued.
        if (!m_drawing) {
            m_drawing = true;
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (WLKeyboardOverlay.this) {

                        if(keyboard != null) {

                            View view = keyboard.getWindow().getWindow().getDecorView();
                            int width = view.getWidth();
                            int height = view.getHeight();
                            // Example: a decor view 1080 wide over an 800-wide texture gives
                            // scaleX 1.35.
                            m_scaleX = width / (float) m_width;
                            if (keyboard.isFullscreenMode()) {
                                m_scaleY = height / (float) m_height;
                            } else {
                                // Limit the windowed keyboard to two thirds of the target height
                                if (height / m_scaleX > m_height / 1.5) {
                                    m_scaleY = height / (float) (m_height / 1.5);
                                } else {
                                    m_scaleY = m_scaleX;
                                }
                            }
                            // Equals m_height*scaleY - height. In the example, 480*1.6875 - 540 =
                            // 270 window pixels, which after scaling is 160 texture rows, the gap
                            // above the 320-row keyboard. In fullscreen mode this is 0.
                            m_offsetY = (int) ((m_height - height / m_scaleY) * m_scaleY);

                            // Locks the whole surface; unlockCanvasAndPost must follow to release
                            // it and publish the frame.
                            Canvas canvas = m_surface.lockCanvas(null);

                            drawViews(canvas, keyboard);

                            m_surface.unlockCanvasAndPost(canvas);

                            m_drawing = false;
                        }
                    }
                }
            });
        }
    }

    @Override
    public synchronized boolean handleEvent(InputEvent ev) {
        final InputMethodService keyboard = WLKeyboardManager.getInstance().getInputMethodService();
        if (ev instanceof MotionEvent && keyboard != null && keyboard.getWindow().getWindow().getDecorView() != null) {
            final MotionEvent motionEvent = (MotionEvent) ev;
            final float rawX = motionEvent.getX();
            final float rawY = motionEvent.getY();
            // Inverse of the draw transform. Texture y 400 becomes 400*1.6875 - 270 = 405 in
            // window pixels.
            ViewInfo viewInfo = getViewAt(keyboard, (int) (rawX * m_scaleX), (int) (rawY * m_scaleY - m_offsetY));
            final View childToTouch = viewInfo.m_view;
            final int touchX = viewInfo.m_posX;
            final int touchY = viewInfo.m_posY;

            // Touches that land on no keyboard view are reported as unhandled.
            if(childToTouch == null) {
                return false;
            }

            // Only the action bits are kept, so the new event is single-pointer at the translated
            // position.
            final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            final MotionEvent translatedEvent = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(), action, touchX, touchY, motionEvent.getMetaState());
            // Dispatch runs on the main thread under the monitor, as drawing does. The obtained
            // event is recycled after use.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (WLKeyboardOverlay.this) {

                        if(action == MotionEvent.ACTION_DOWN && childToTouch == null)
                        {
                            keyboard.hideWindow();
                        }
                        else if(childToTouch != null) {
                            childToTouch.dispatchTouchEvent(translatedEvent);
                        }
                    }
                    translatedEvent.recycle();
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Searches each root view's tree for a hit. A later matching root overwrites an earlier one,
     * so the last match wins. The result holds the root view and the point relative to that root's
     * screen position, or a null view if nothing matched. childView is a one-slot out-parameter
     * that gets one element added and removed per root.
     */
    private ViewInfo getViewAt(InputMethodService keyboard, int rawX, int rawY) {
        ArrayList<ViewInfo> childView = new ArrayList<ViewInfo>();
        ViewInfo result = new ViewInfo();

        ArrayList<View> rootViews = getRootViews();
        int numRootViews = rootViews != null ? rootViews.size() : 0;
        int rootLocation[] = new int[2];
        int location[] = new int[2];
        boolean keyboardFullScreen = isFullScreenKeyboard(keyboard);
        if (numRootViews > 0) {
            // The first root's screen position is the shared origin for every root's coordinates.
            rootViews.get(0).getLocationOnScreen(rootLocation);
        }

        for (int i = 0; i < numRootViews; i++) {
            childView.add(new ViewInfo());

            View rootView = rootViews.get(i);
            rootView.getLocationOnScreen(location);

            View specialView = keyboard instanceof AbstractKeyboardService ? ((AbstractKeyboardService)keyboard).getSpecialView(rootView) : null;

            // In fullscreen mode the first root matches without a tree search.
            if ((keyboardFullScreen && i == 0)
                    || (getKeyBoardView(specialView, rootView, childView, 10, 1, rawX, rawY, rootLocation) && childView.get(0).m_view != null)) {
                result.m_view = rootView;
                // Example: root at screen y 1200 with the first root at y 900 turns y 405 into
                // 105.
                result.m_posX = rawX - (location[0] - rootLocation[0]);
                result.m_posY = rawY - (location[1] - rootLocation[1]);
            }
            childView.remove(0);
        }

        return result;
    }

    /**
     * True if either the service's own evaluation or the current mode reports fullscreen.
     */
    private boolean isFullScreenKeyboard(InputMethodService keyboard) {

        return (keyboard instanceof  AbstractKeyboardService && ((AbstractKeyboardService)keyboard).onEvaluateFullscreenMode()) ||
                keyboard.isFullscreenMode();
    }

    /**
     * Depth-first search, limited to maxDepth levels counting the starting view as depth 1. A
     * match fills slot 0 of childView and returns true.
     */
    private boolean getKeyBoardView(View specialView, View view, ArrayList<ViewInfo> childView, int maxDepth, int depth,
                                    int rawX, int rawY, int[] rootLocation) {
        if (view == null || depth > maxDepth) {
            return false;
        }

        String viewName = view.getClass().getName();
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        boolean xyInsideView = isXYinsideView(view, rawX, rawY, rootLocation);
        int childCount = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;

        // Descend only into plain containers; keyboards, popups, leaves and the special view are hit targets
        if (!(view instanceof KeyboardView) && !viewName.contains("PopupWindow") && childCount != 0 && view != specialView) {
            // Containers that do not contain the point are pruned together with their whole
            // subtree.
            if (!xyInsideView) {
                return false;
            }
            for (int i = 0; i < childCount; i++) {
                View viewGroupView = ((ViewGroup) view).getChildAt(i);
                // An exception from one child is swallowed so the scan continues with its
                // siblings.
                try {
                    if (getKeyBoardView(specialView, viewGroupView, childView, maxDepth, depth + 1, rawX, rawY, rootLocation)) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
            return false;
        }

        if (xyInsideView) {
            // Coordinates are made relative to this view, measured from the root origin.
            childView.get(0).m_view = view;
            childView.get(0).m_posX = rawX - (viewLocation[0] - rootLocation[0]);
            childView.get(0).m_posY = rawY - (viewLocation[1] - rootLocation[1]);
            return true;
        }
        return false;
    }

    /**
     * Tests against the view's bounds relative to the root origin. Both edges are inclusive, so x
     * == posX + width still counts. A negative left edge is clamped to 0, as drawViews does.
     */
    private boolean isXYinsideView(View view, int rawX, int rawY, int[] rootLocation) {
        int[] loc = new int[2];
        loc[1] = rootLocation[1];
        loc[0] = rootLocation[0];
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int posX = location[0] - loc[0];
        int posY = location[1] - loc[1];
        if (posX < 0) {
            posX = 0;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        return rawX >= posX && rawX <= posX + width && rawY >= posY && rawY <= posY + height;
    }

    private void drawViews(Canvas canvas, InputMethodService keyboard) {

        ArrayList<View> rootViews = getRootViews();
        int numRootViews = rootViews != null ? rootViews.size() : 0;

        // By default the canvas is cleared to transparent; fullscreen keyboards on API 22 and
        // lower get an opaque dark gray fill instead.
        int color = 0;
        PorterDuff.Mode mode = PorterDuff.Mode.CLEAR;

        if(isFullScreenKeyboard(keyboard) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            color = Color.DKGRAY;
            mode = PorterDuff.Mode.SRC;
        }

        canvas.drawColor(color, mode);

        // Scales window pixels down to texture pixels, then shifts by m_offsetY in window units,
        // matching the touch mapping.
        canvas.scale(1.0f / m_scaleX, 1.0f / m_scaleY);
        canvas.translate(0, m_offsetY);

        int rootX = 0;
        int rootY = 0;

        for (int i = 0; i < numRootViews; i++) {
            View rootView = rootViews.get(i);
            if (rootView!= null && rootView.isShown()) {

                rootView.getLocationOnScreen(m_position);

                // Roots at x or y of 0 or less are skipped entirely.
                if(m_position[0]>0 && m_position[1]>0)
                {
                    // The first drawn root sets the origin; later roots are placed relative to it.
                    if (rootX == 0) {
                        rootX = m_position[0];
                    }
                    if (rootY == 0) {
                        rootY = m_position[1];
                    }

                    int posX = m_position[0] - rootX;
                    int posY = m_position[1] - rootY;

                    if (posX < 0) {
                        posX = 0;
                    }
                    canvas.translate(posX, posY);
                    rootView.draw(canvas);

                    // Undoes the translation so each root is positioned from the same base.
                    canvas.translate(-posX, -posY);
                }
            }
        }
    }

    /**
     * Moves the first shown decor view to index 0 by class name, trying a second name if needed.
     * It then disables key previews in every other root's tree. The list size never changes, so
     * rootCount stays valid.
     */
    private ArrayList<View> getRootViews() {
        ArrayList<View> rootViews = m_rootViews.getRootViews(Display.DEFAULT_DISPLAY);
        int rootCount = rootViews != null ? rootViews.size() : 0;
        boolean bFoundOne = false;
        for (int i = 0; i < rootCount; i++) {
            View rootView = rootViews.get(i);
            if (rootView!= null && rootView.isShown() &&
                    rootView.getClass().getCanonicalName().endsWith("PhoneWindow.DecorView")) {
                if (i > 0) {
                    // Remove then insert at 0 keeps the other roots in their relative order.
                    rootViews.remove(i);
                    rootViews.add(0, rootView);
                }
                bFoundOne = true;
                break;
            }
        }

        //If we didn't find PhoneWindow.DecorView, try com.android.internal.policy.DecorView
        if (bFoundOne == false) {
            for (int i = 0; i < rootCount; i++) {
                View rootView = rootViews.get(i);
                if (rootView != null && rootView.isShown() &&
                        rootView.getClass().getCanonicalName().compareTo("com.android.internal.policy.DecorView") == 0) {
                    if (i > 0) {
                        rootViews.remove(i);
                        rootViews.add(0, rootView);
                    }
                    bFoundOne = true;
                    break;
                }
            }
        }

        // Look for KeyboardView and disable preview if found
        for (int i = 1; i < rootCount; i++) {
            View rootView = rootViews.get(i);
            if (rootView!= null && rootView.isShown()) {
                if (rootView instanceof ViewGroup) {
                    removePreview(rootView);
                }
            }
        }

        return rootViews;
    }


    /**
     * Recursively turns off the key preview of every KeyboardView found; a KeyboardView's own
     * children are not searched.
     */
    private void removePreview(View rootView) {
        if (rootView != null) {
            if (rootView instanceof KeyboardView) {
                KeyboardView kv = (KeyboardView)rootView;
                if (kv.isPreviewEnabled()) {
                    kv.setPreviewEnabled(false);
                }
            } else if (rootView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)rootView;
                int nChildCount = vg.getChildCount();
                for (int i = 0; i < nChildCount; i++) {
                    View childView = vg.getChildAt(i);
                    removePreview(childView);
                }
            }
        }
    }


    /**
     * Hit result: m_view stays null when no view matched, and m_posX/m_posY are relative to
     * m_view.
     */
    private static class ViewInfo {

        View m_view;
        int m_posX;
        int m_posY;
    }
}

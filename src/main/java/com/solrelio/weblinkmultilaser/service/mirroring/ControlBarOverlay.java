/*
 * Shows the mirroring screen's control bar layout, which holds a mirror canvas view and four image
 * buttons for home, back, fill-screen mode and screen orientation. The canvas view's bounds become
 * the rectangle where the mirrored app is drawn, and they are re-read whenever the layout is set
 * or the client size changes. Click listeners are kept in a map keyed by widget and re-attached to
 * freshly looked-up views after each of those changes. The bar starts hidden, reports itself as
 * not fully opaque, and claims input events only while it is visible.
 */
package com.solrelio.weblinkmultilaser.service.mirroring;

import android.content.Context;
import android.graphics.Rect;
import android.view.InputEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.solrelio.weblinkmultilaser.service.IOverlayManager;
import com.solrelio.weblinkmultilaser.service.OverlayBase;
import com.solrelio.weblinkmultilaser.service.R;
import com.solrelio.weblinkmultilaser.service.TextureCreator;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;

import java.util.HashMap;
import java.util.Map;

class ControlBarOverlay extends OverlayBase {

    private static final String TAG = "ControlBarOverlay";

    public enum EControlWidget {
        CW_HOME_BUTTON,
        CW_BACK_BUTTON,
        CW_FULL_SCREEN_MODE_BUTTON,
        CW_SCREEN_ORIENTATION_BUTTON
    }

    private View m_mirrorSurfaceView;
    private Rect m_appDisplayRect;
    /**
     * Kept here as well as on the views so updateClickListeners can attach them again to the views
     * found after a layout or client size change.
     */
    private Map<EControlWidget, View.OnClickListener> m_clickListeners = new HashMap<>();

    public ControlBarOverlay(IOverlayManager overlayManager, Context context, TextureCreator textureCreator) {
        super(overlayManager, context, textureCreator, R.layout.mirroring_screen);
        m_mirrorSurfaceView = m_rootView.findViewById(R.id.mirrorCanvas);
        // Starts hidden; it stays hidden until a caller shows it.
        hide();
    }

    @Override
    public void setLayout(int layout) {
        super.setLayout(layout);
        m_mirrorSurfaceView = m_rootView.findViewById(R.id.mirrorCanvas);
        // Bounds come from the canvas view's last layout pass relative to its parent; before any
        // layout pass all four values are zero.
        m_appDisplayRect = new Rect(
                m_mirrorSurfaceView.getLeft(),
                m_mirrorSurfaceView.getTop(),
                m_mirrorSurfaceView.getRight(),
                m_mirrorSurfaceView.getBottom());
        updateClickListeners();
    }

    @Override
    public synchronized boolean handleEvent(InputEvent event) {
        super.handleEvent(event);
        // The base class result is ignored; the event counts as handled only while the bar is
        // visible.
        return isVisible();
    }

    @Override
    public boolean isFullScreenOpaque() {
        return false;
    }

    public synchronized void onClientConnected(int clientWidth, int clientHeight) {
        // Ignores zero or negative sizes and repeats of the current size, so two 800x480 connects
        // in a row rebuild the rectangle and listeners only once.
        if (clientWidth > 0 && clientHeight > 0 && (m_clientWidth != clientWidth || m_clientHeight != clientHeight)) {
            super.onClientConnected(clientWidth, clientHeight);
            m_appDisplayRect = new Rect(
                    m_mirrorSurfaceView.getLeft(),
                    m_mirrorSurfaceView.getTop(),
                    m_mirrorSurfaceView.getRight(),
                    m_mirrorSurfaceView.getBottom());
            updateClickListeners();
        }
    }

    public Rect getAppDisplayRect() {
        synchronized (this) {
            // Returns the stored Rect itself, not a copy; it is null until setLayout or an
            // accepted onClientConnected has run.
            return m_appDisplayRect;
        }
    }

    public boolean setWidgetImageResource(EControlWidget widget, int resId) {
        boolean rv = false;
        View view = getWidgetView(widget);
        if (view != null) {
            // The cast assumes every control widget is an ImageView; false is returned only when
            // the current layout has no view for the widget.
            ImageView iv = (ImageView) view;
            iv.setImageResource(resId);
            iv.invalidate();
            rv = true;
        }
        return rv;
    }

    public void setWidgetOnClickListener(EControlWidget widget, View.OnClickListener listener) {
        synchronized (this) {
            // Only the map update is under the lock; the listeners are attached afterwards,
            // outside it.
            m_clickListeners.put(widget, listener);
        }
        updateClickListeners();
    }

    public void setWidgetVisibility(EControlWidget widget, int visibility) {
        View view = getWidgetView(widget);
        if (view != null) {
            view.setVisibility(visibility);
            // A change between VISIBLE and GONE changes the bar's size, so a new layout pass is
            // requested as well as a redraw.
            m_rootView.invalidate();
            m_rootView.requestLayout();
        }
    }

    private void updateClickListeners() {
        // Listeners registered before the root view exists stay in the map and are attached on a
        // later update.
        if (m_rootView == null)
            return;

        for (Map.Entry<EControlWidget, View.OnClickListener> entry : m_clickListeners.entrySet()) {
            View widget = getWidgetView(entry.getKey());
            if (widget != null)
                widget.setOnClickListener(entry.getValue());
        }
    }

    @Override
    public int getZOrder() {
        return WLServiceImpl.Z_ORDER_APP_MIRROR_BACK;
    }

    protected View getWidgetView(EControlWidget widget) {
        View view = null;
        // Each lookup runs against the current root view, so null means the layout now in use has
        // no view with that id.
        switch (widget) {
            case CW_HOME_BUTTON:
                view = m_rootView.findViewById(R.id.btnHome);
                break;
            case CW_BACK_BUTTON:
                view = m_rootView.findViewById(R.id.btnBack);
                break;
            case CW_FULL_SCREEN_MODE_BUTTON:
                view = m_rootView.findViewById(R.id.btnFillScreenMode);
                break;
            case CW_SCREEN_ORIENTATION_BUTTON:
                view = m_rootView.findViewById(R.id.btnScreenOrientation);
                break;
        }
        return view;
    }

    int getClientWidth() {
        return m_clientWidth;
    }

    int getClientHeight() {
        return m_clientHeight;
    }

    View getRootView() {
        return m_rootView;
    }

    Surface getSurface() {
        return m_surface;
    }

    Rect getWidgetRect(EControlWidget widget) {
        View view = getWidgetView(widget);
        // Returns a new Rect with the widget's bounds relative to its parent, or null when the
        // widget is absent.
        if (view != null)
            return new Rect(
                    view.getLeft(),
                    view.getTop(),
                    view.getRight(),
                    view.getBottom());
        return null;
    }
}

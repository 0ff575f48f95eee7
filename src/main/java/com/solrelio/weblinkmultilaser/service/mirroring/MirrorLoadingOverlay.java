/*
 * Shows a loading splash with a spinning indicator. Each frame request turns the indicator 12
 * degrees before the base class handles the frame, and a client connect resets the angle to zero.
 * The splash starts hidden.
 */
package com.solrelio.weblinkmultilaser.service.mirroring;

import android.content.Context;
import android.view.InputEvent;
import android.widget.ImageView;

import com.solrelio.weblinkmultilaser.service.IOverlayManager;
import com.solrelio.weblinkmultilaser.service.OverlayBase;
import com.solrelio.weblinkmultilaser.service.R;
import com.solrelio.weblinkmultilaser.service.TextureCreator;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;

class MirrorLoadingOverlay extends OverlayBase {
    private static final String TAG = "MirrorLoadingOverlay";
    /**
     * Degrees added per frame, so 30 frames make one full turn.
     */
    private static final float ROTATION_SPEED = 12f;
    private float m_rotation = 0f;
    private final ImageView m_loadingIndicator;

    // Constructors

    public MirrorLoadingOverlay(IOverlayManager manager, Context context, TextureCreator textureCreator) {
        super(manager, context, textureCreator, R.layout.mirror_loading_splash);
        m_loadingIndicator = m_rootView.findViewById(R.id.loading_indicator);
        hide();
    }

    @Override
    public synchronized void onClientConnected(int clientWidth, int clientHeight) {
        super.onClientConnected(clientWidth, clientHeight);
        m_rotation = 0f;
    }

    public synchronized void requestFrame() {
        if (m_loadingIndicator != null) {
            // The angle keeps growing and is never wrapped to 360.
            m_rotation += ROTATION_SPEED;
            m_loadingIndicator.setRotation(m_rotation);
        }
        super.requestFrame();
    }

    @Override
    public boolean handleEvent(InputEvent event) {
        // Unlike the other overlays, the event is never passed to the base class; it counts as
        // consumed only while the splash is visible.
        return isVisible();
    }

    @Override
    public int getZOrder() {
        return WLServiceImpl.Z_ORDER_LOADING_ANIMATION;
    }
}

/*
 * Shows the popup_message_layout view with the overlay-permission message and lets a caller attach
 * a click listener to its positive button. While visible it claims every input event after passing
 * it to the base class, and it sits just below the highest possible z-order without being marked
 * opaque.
 */
package com.solrelio.weblinkmultilaser.service.mirroring;

import android.content.Context;
import android.view.InputEvent;
import android.view.View;
import android.widget.TextView;

import com.solrelio.weblinkmultilaser.service.IOverlayManager;
import com.solrelio.weblinkmultilaser.service.OverlayBase;
import com.solrelio.weblinkmultilaser.service.R;
import com.solrelio.weblinkmultilaser.service.TextureCreator;

/**
 * Presents a popup message on top of all other application to request the
 * "Draw over other apps" permission.
 */
class RequestOverlayPermissionOverlay extends OverlayBase {

    public RequestOverlayPermissionOverlay(IOverlayManager overlayManager, Context context,
                                           TextureCreator textureCreator) {
        super(overlayManager, context, textureCreator, R.layout.popup_message_layout);
        final TextView messageView = (TextView) m_rootView.findViewById(R.id.popup_message_text);
        messageView.setText(context.getResources().getString(R.string.give_overlay_permission));
    }

    public void setOnClickListener(final View.OnClickListener listener) {

        m_rootView.findViewById(R.id.positive_button).setOnClickListener(listener);
    }

    @Override
    public boolean handleEvent(InputEvent event) {
        super.handleEvent(event);
        // The base class result is ignored, so events are consumed while the popup is shown and
        // passed on once it is hidden.
        return isVisible();
    }

    @Override
    public int getZOrder() {
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public boolean isFullScreenOpaque() {
        return false;
    }

}

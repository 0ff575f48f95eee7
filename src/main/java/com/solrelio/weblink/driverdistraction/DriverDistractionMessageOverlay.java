/*
 * Shows a popup overlay whose text is set once from a resource string. The caller supplies the
 * click handler for its positive button. It takes input only while visible and reports the
 * second-highest possible z-order.
 */
package com.solrelio.weblink.driverdistraction;

import android.content.Context;
import android.view.InputEvent;
import android.view.View;
import android.widget.TextView;

import com.solrelio.weblinkmultilaser.service.IOverlayManager;
import com.solrelio.weblinkmultilaser.service.OverlayBase;
import com.solrelio.weblinkmultilaser.service.R;
import com.solrelio.weblinkmultilaser.service.TextureCreator;

public class DriverDistractionMessageOverlay extends OverlayBase{

    public DriverDistractionMessageOverlay(IOverlayManager overlayManager, Context context, TextureCreator texCreator)
    {
        super(overlayManager, context, texCreator, R.layout.popup_message_layout);
        // The view lookup works on m_rootView, so it depends on the popup layout passed to the
        // superclass constructor.
        TextView popupMessageText = (TextView) m_rootView.findViewById(R.id.popup_message_text);
        popupMessageText.setText(context.getResources().getString(R.string.dd_feature_not_available));
    }
    
    public void setOnClickListener(View.OnClickListener listener)
    {
        // Installs the listener on the layout's positive button. Calling this again replaces the
        // previous listener.
        m_rootView.findViewById(R.id.positive_button).setOnClickListener(listener);
    }

    @Override
    public boolean handleEvent(InputEvent event)
    {
        // While hidden, the overlay returns false, so the event is reported as not handled instead
        // of being passed to the base handling.
        if (isVisible())
        {
            return super.handleEvent(event);
        }
        
        return false;
    }

    @Override
    public int getZOrder()
    {
        // One below Integer.MAX_VALUE.
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public boolean isFullScreenOpaque()
    {
        return false;
    }
}

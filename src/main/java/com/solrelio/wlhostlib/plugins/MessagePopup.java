/*
 * Shows a message overlay above a web view's content by inflating a caller-supplied layout into
 * the wrapper's root FrameLayout. createMessagePopupWindow must run before removeMessagePopup or
 * onClick, because it sets the root and layout those methods use. The positive button removes the
 * overlay and then reports positiveButton to the callback given at construction.
 */
package com.solrelio.wlhostlib.plugins;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlhostlib.R;

public class MessagePopup implements View.OnClickListener
{
    private IWebviewWrapper m_webviewWrapper;
    private View m_inflatedLayout;
    private OnButtonClickCallback m_clickCallback;
    private FrameLayout m_rootView;
    private Button m_positiveButton;

    public MessagePopup(IWebviewWrapper webviewWrapper, OnButtonClickCallback clickCallback)
    {
        m_webviewWrapper = webviewWrapper;
        m_clickCallback = clickCallback;
    }

    public void createMessagePopupWindow(String title, String messageText, String positiveButtonText, int customLayoutID)
    {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        m_rootView = (FrameLayout) m_webviewWrapper.getRootView();
		// customLayoutID must name a layout with the popup_parent, popup_message_title,
		// popup_message_text and positive_button ids, and with button_container as well when
		// button text is given.
		m_inflatedLayout = LayoutInflater.from(m_rootView.getContext()).inflate(customLayoutID, null);

        LinearLayout mainLayout = (LinearLayout) m_inflatedLayout.findViewById(R.id.popup_parent);

        // Swallow clicks on the popup body so they don't reach the views below
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });

        TextView titleTextView = (TextView) m_inflatedLayout.findViewById(R.id.popup_message_title);
		// The title view is made visible only for non-empty text; otherwise it keeps the
		// visibility the layout gives it.
		if(title != null && !title.isEmpty())
			titleTextView.setVisibility(View.VISIBLE);
		titleTextView.setText(title);

        TextView textView = (TextView) m_inflatedLayout.findViewById(R.id.popup_message_text);
        textView.setText(messageText);

        m_positiveButton = (Button)m_inflatedLayout.findViewById(R.id.positive_button);
        // Without button text, the button and its container keep the layout's visibility, though
        // the click listener below is still attached.
        if (positiveButtonText != null && !positiveButtonText.isEmpty())
        {
            m_positiveButton.setVisibility(View.VISIBLE);
            m_positiveButton.setText(positiveButtonText);
            View buttonsLayout = m_inflatedLayout.findViewById(R.id.button_container);
            buttonsLayout.setVisibility(View.VISIBLE);
        }

        m_positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                removeMessagePopup();
                m_clickCallback.onButtonClick(MessagePopupButtons.positiveButton);
            }
        });
        // Adding at index getChildCount puts the popup last, so it draws above every existing
        // child and fills the root.
        m_rootView.addView(m_inflatedLayout, m_rootView.getChildCount(), layoutParams);
    }

    /**
     * Closes the popup without notifying the callback; nothing in this class registers this object
     * as a listener.
     */
    @Override
    public void onClick(View v)
    {
        removeMessagePopup();
    }

    public void removeMessagePopup()
    {
        m_rootView.removeView(m_inflatedLayout);
    }

    public interface OnButtonClickCallback
    {
        void onButtonClick(MessagePopupButtons clickedButton);
    }

    public enum MessagePopupButtons
    {
        positiveButton, negativeButton;
    }
}

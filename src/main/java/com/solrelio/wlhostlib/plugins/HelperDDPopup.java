/*
 * Shows a full-size popup layout over the WebView's root view and removes it when its OK button is
 * clicked or hidePopup is called. createPopupInformationWindow inflates and appends the layout
 * only when no popup is shown. hidePopup detaches it and clears the reference, so a later call can
 * show the popup again. The root view must be a FrameLayout.
 */
package com.solrelio.wlhostlib.plugins;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlhostlib.R;

public class HelperDDPopup implements View.OnClickListener {

    private View m_inflatedLayout;
    private Button m_buttonOK;
    private IWebviewWrapper m_webviewWrapper;
    private FrameLayout m_rootView;

    public HelperDDPopup(IWebviewWrapper webviewWrapper) {
        m_webviewWrapper = webviewWrapper;
    }

    /**
     * Shows the popup information window unless it is already shown
     */
    public void createPopupInformationWindow() {

        if (m_inflatedLayout == null) {
            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

            m_rootView = (FrameLayout) m_webviewWrapper.getRootView();

            m_inflatedLayout = LayoutInflater.from(m_rootView.getContext()).inflate(R.layout.popup, null);
            // Adding at the current child count places the popup last, drawn above the existing
            // children.
            m_rootView.addView(m_inflatedLayout, m_rootView.getChildCount(), layoutParameters);

            // Looked up from the root rather than the inflated layout, so it returns the first
            // button_ok in the root's tree.
            m_buttonOK = (Button)m_rootView.findViewById(R.id.button_ok);
            m_buttonOK.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        hidePopup();
    }


    public void hidePopup() {
        try {
            for (int index = 0; index < m_rootView.getChildCount(); index++) {
                if (m_rootView.getChildAt(index) == m_inflatedLayout) {
                    m_rootView.removeView(m_rootView.getChildAt(index));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            // Cleared in finally so the next create call inflates a fresh layout even if removal
            // threw.
            m_inflatedLayout = null;
        }
    }
}

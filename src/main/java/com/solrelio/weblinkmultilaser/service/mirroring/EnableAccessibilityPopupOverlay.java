/*
 * Shows a popup asking the user to turn on accessibility, with a visible "do not show again"
 * checkbox. The choice is stored in private shared preferences named after the tag. show reads the
 * stored flag and hide writes it, so hiding with the box checked stops later popups and hiding
 * with it unchecked allows them again. It sits just below the top of the z order, is not opaque,
 * and claims input only while visible.
 */
package com.solrelio.weblinkmultilaser.service.mirroring;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrelio.weblinkmultilaser.service.IOverlayManager;
import com.solrelio.weblinkmultilaser.service.OverlayBase;
import com.solrelio.weblinkmultilaser.service.R;
import com.solrelio.weblinkmultilaser.service.TextureCreator;

class EnableAccessibilityPopupOverlay extends OverlayBase {
    private static final String TAG = "EnableAccessibilityPopupOverlay";
    // Preference key telling whether the popup may be shown
    private static final String KEY = "can_show";

    private final SharedPreferences m_preferences;
    private final CheckBox m_checkBox;

    public EnableAccessibilityPopupOverlay(IOverlayManager manager, Context context, TextureCreator creator) {
        super(manager, context, creator, R.layout.popup_message_layout);
        TextView text = m_rootView.findViewById(R.id.popup_message_text);
        text.setText(context.getResources().getString(R.string.enable_accessibility_message));
        m_rootView.findViewById(R.id.do_not_show_again_checkbox_container).setVisibility(View.VISIBLE);
        m_checkBox = m_rootView.findViewById(R.id.do_not_show_again_checkbox);
        m_preferences = context.getSharedPreferences(EnableAccessibilityPopupOverlay.TAG, Context.MODE_PRIVATE);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        View button = m_rootView.findViewById(R.id.positive_button);
        button.setOnClickListener(listener);
    }

    @Override
    public boolean handleEvent(InputEvent event) {
        super.handleEvent(event);
        return isVisible();
    }

    /**
     * Shows the overlay unless the user has chosen "Don't show again".
     */
    @Override
    public void show() {
        // A missing key counts as true, so the popup shows the first time.
        if (m_preferences.getBoolean(KEY, true)) {
            super.show();
        }
    }

    @Override
    public void hide() {
        boolean checked = m_checkBox.isChecked();
        // Stores the inverse of the checkbox: checked saves false, which blocks later shows.
        m_preferences.edit().putBoolean(KEY, !checked).apply();
        super.hide();
    }

    @Override
    public boolean isFullScreenOpaque() {
        return false;
    }

    @Override
    public int getZOrder() {
        // One below the largest int, so almost every other overlay is drawn beneath this popup.
        return Integer.MAX_VALUE - 1;
    }
}

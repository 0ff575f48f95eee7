/*
 * Fills a popup layout through DialogInterface-style setters and wires its buttons to report
 * BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. show shows and adds the overlay, and dismiss
 * hides and removes it. cancel, and the back key on a cancelable popup, run the cancel listener
 * before dismissing.
 */
package com.solrelio.weblinkmultilaser.service;

import android.content.Context;
import android.content.DialogInterface;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A dialog drawn on the client display: a title, a message and up to three buttons from a popup
 * layout. While shown it takes every input event, as a modal dialog does.
 */
public class PopupOverlay extends OverlayBase implements DialogInterface {

    private boolean m_cancelable;
    private OnCancelListener m_onCancelListener;
    private OnDismissListener m_onDismissListener;

    public PopupOverlay(int layout, IOverlayManager overlayManager, Context context, TextureCreator textureCreator) {
        super(overlayManager, context, textureCreator, layout);
        // Starts hidden, so handleEvent returns false for the popup until show is called.
        hide();
    }

    public PopupOverlay(IOverlayManager overlayManager, Context context, TextureCreator textureCreator) {
        this(R.layout.popup_message_layout, overlayManager, context, textureCreator);
    }

    public void setTitle(String title) {
        setText(R.id.popup_title, title);
    }

    public void setMessage(String message) {
        setText(R.id.popup_message_text, message);
    }

    public void setCancelable(boolean cancelable) {
        m_cancelable = cancelable;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        m_onCancelListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        m_onDismissListener = listener;
    }

    public void setPositiveButton(String text, OnClickListener listener) {
        setButton(R.id.positive_button, text, listener, BUTTON_POSITIVE);
    }

    public void setNegativeButton(String text, OnClickListener listener) {
        setButton(R.id.negative_button, text, listener, BUTTON_NEGATIVE);
    }

    public void setNeutralButton(String text, OnClickListener listener) {
        setButton(R.id.neutral_button, text, listener, BUTTON_NEUTRAL);
    }

    /** A null or empty text hides the view. */
    private void setText(int id, String text) {
        // The cast needs every id passed here, buttons included, to be a TextView; an id that
        // isn't in the layout is skipped.
        TextView view = (TextView) m_rootView.findViewById(id);
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void setButton(int id, String text, final OnClickListener listener, final int which) {
        setText(id, text);
        View button = m_rootView.findViewById(id);
        if (button != null) {
            // With a null listener a click does nothing; no click dismisses the popup by itself.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(PopupOverlay.this, which);
                    }
                }
            });
        }
    }

    @Override
    public void show() {
        super.show();
        add();
    }

    /** As with a dialog, the dismiss listener hears only of a popup that was shown. */
    @Override
    public void dismiss() {
        // Taken before hide and remove run.
        boolean wasShown = isVisible();
        hide();
        remove();
        if (wasShown && m_onDismissListener != null) {
            m_onDismissListener.onDismiss(this);
        }
    }

    @Override
    public void cancel() {
        // The cancel listener runs first, then dismiss, so onCancel always comes before any
        // onDismiss.
        if (m_onCancelListener != null) {
            m_onCancelListener.onCancel(this);
        }
        dismiss();
    }

    @Override
    public boolean handleEvent(InputEvent event) {
        // Back on a cancelable, shown popup cancels it and is consumed without reaching the base
        // class.
        if (m_cancelable && event instanceof KeyEvent && isVisible()
                && ((KeyEvent) event).getKeyCode() == KeyEvent.KEYCODE_BACK) {
            cancel();
            return true;
        }
        super.handleEvent(event);
        // Visibility is read after the base class has handled the event, so while shown every
        // event counts as consumed, but one that dismissed the popup does not.
        return isVisible();
    }

    @Override
    public boolean isFullScreenOpaque() {
        return false;
    }

    @Override
    public int getZOrder() {
        // One below Integer.MAX_VALUE, which leaves one higher order free.
        return Integer.MAX_VALUE - 1;
    }
}

/*
 * Input view for the Spanish service, built by inflating spanish_keyboard_input; behaviour comes
 * from AbstractKeyboardView.
 */
package com.solrelio.keyboard.spanish;

import android.content.Context;
import android.util.AttributeSet;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

/**
 * This class just overrides AbstractKeyboardView.
 */
public class SpanishKeyboardView extends AbstractKeyboardView {

    /**
     * LayoutInflater uses this two-argument constructor when it creates the view from XML.
     */
    public SpanishKeyboardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SpanishKeyboardView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

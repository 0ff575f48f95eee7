/*
 * Input view for the Thai service, built by inflating thai_keyboard_input; behaviour comes from
 * AbstractKeyboardView.
 */
package com.solrelio.keyboard.thai;

import android.content.Context;
import android.util.AttributeSet;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

/**
 * This class just overrides AbstractKeyboardView.
 */
public class ThaiKeyboardView extends AbstractKeyboardView {

    /**
     * LayoutInflater uses this two-argument constructor when it creates the view from XML.
     */
    public ThaiKeyboardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ThaiKeyboardView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

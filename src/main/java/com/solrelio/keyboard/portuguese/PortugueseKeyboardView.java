package com.solrelio.keyboard.portuguese;

import android.content.Context;
import android.util.AttributeSet;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

/**
 * Implements {@link AbstractKeyboardView}.
 * <p>
 * This class is specifically related with the Portuguese Keyboard IME (Input Method Editor).
 */
public class PortugueseKeyboardView extends AbstractKeyboardView {

    /**
     * LayoutInflater calls this constructor when the service inflates its input layout; removing
     * it breaks inflation.
     */
    public PortugueseKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a default style attribute.
     */
    public PortugueseKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

package com.solrelio.keyboard.indonesian;

import android.content.Context;
import android.util.AttributeSet;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

/**
 * Implements {@link AbstractKeyboardView}.
 * 
 * This class is specifically related with the Indonesian Keyboard IME (Input Method Editor). 
 */
public class IndonesianKeyboardView extends AbstractKeyboardView {

    /**
     * LayoutInflater calls this constructor when the service inflates its input layout; removing
     * it breaks inflation.
     */
    public IndonesianKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a default style attribute.
     */
    public IndonesianKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

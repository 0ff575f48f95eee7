/*
 * Keyboard view type that the Hebrew service casts its inflated layout to. Its constructors only
 * forward context, attributes and style to AbstractKeyboardView.
 */
package com.solrelio.keyboard.hebrew;

import android.content.Context;
import android.util.AttributeSet;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

public class HebrewKeyboardView extends AbstractKeyboardView {
    public HebrewKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HebrewKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

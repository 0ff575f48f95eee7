/*
 * Keyboard view type that the German service casts its inflated layout to. Its constructors only
 * forward context, attributes and style to AbstractKeyboardView.
 */
package com.solrelio.keyboard.german;

import android.content.Context;
import android.util.AttributeSet;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

public class GermanKeyboardView extends AbstractKeyboardView {
    public GermanKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GermanKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

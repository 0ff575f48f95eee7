/*
 * Keyboard view type that the Arabic service casts its inflated layout to. Its constructors only
 * forward context, attributes and style to AbstractKeyboardView.
 */
package com.solrelio.keyboard.arabic;

import android.content.Context;
import android.util.AttributeSet;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

public class ArabicKeyboardView extends AbstractKeyboardView {
    public ArabicKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArabicKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

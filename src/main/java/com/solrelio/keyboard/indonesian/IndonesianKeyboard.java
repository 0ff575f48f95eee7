/*
 * Keyboard type for the Indonesian service's qwerty, symbols and shifted-symbols layouts; both
 * constructors pass their arguments unchanged to AbstractKeyboard.
 */
package com.solrelio.keyboard.indonesian;

import android.content.Context;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;

public class IndonesianKeyboard extends AbstractKeyboard {

    public IndonesianKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Template-based variant: the characters, column count and padding go straight to the
     * superclass constructor.
     */
    public IndonesianKeyboard(Context context, int layoutTemplateResId, CharSequence characters,
                              int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }
}

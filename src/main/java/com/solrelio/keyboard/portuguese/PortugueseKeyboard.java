/*
 * Keyboard type for the Portuguese service's qwerty, symbols and shifted-symbols layouts; both
 * constructors pass their arguments unchanged to AbstractKeyboard.
 */
package com.solrelio.keyboard.portuguese;

import android.content.Context;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;

public class PortugueseKeyboard extends AbstractKeyboard {

    public PortugueseKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Template-based variant: the characters, column count and padding go straight to the
     * superclass constructor.
     */
    public PortugueseKeyboard(Context context, int layoutTemplateResId, CharSequence characters,
                              int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }
}

/*
 * Keyboard type for the Russian service's qwerty, symbols and shifted-symbols layouts; both
 * constructors pass their arguments unchanged to AbstractKeyboard.
 */
package com.solrelio.keyboard.russian;

import android.content.Context;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;

public class RussianKeyboard extends AbstractKeyboard {

    public RussianKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Template-based variant: characters, column count and padding go straight to the superclass.
     */
    public RussianKeyboard(Context context, int layoutTemplateResId, CharSequence characters,
                           int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }
}

package com.solrelio.keyboard.spanish;

import android.content.Context;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;

/**
 * This class overrides {@link AbstractKeyboard} and passes parameters.
 */
public class SpanishKeyboard extends AbstractKeyboard {

    public SpanishKeyboard(final Context context, final int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Forwards the layout template, characters, columns and horizontal padding to the base
     * keyboard unchanged; this class adjusts nothing itself.
     */
    public SpanishKeyboard(final Context context, final int layoutTemplateResId, final CharSequence characters,
                           final int columns, final int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }
}

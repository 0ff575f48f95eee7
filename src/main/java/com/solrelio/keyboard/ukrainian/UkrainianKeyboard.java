package com.solrelio.keyboard.ukrainian;

import android.content.Context;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;

/**
 * This class overrides {@link AbstractKeyboard} and passes parameters.
 */
public class UkrainianKeyboard extends AbstractKeyboard {

    public UkrainianKeyboard(final Context context, final int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Forwards the layout template, characters, columns and horizontal padding to the base
     * keyboard unchanged; this class adjusts nothing itself.
     */
    public UkrainianKeyboard(final Context context, final int layoutTemplateResId, final CharSequence characters,
                          final int columns, final int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }
}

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
     * Forwards the mode id and the width and height to the base keyboard unchanged; this class
     * adjusts nothing itself.
     */
    public UkrainianKeyboard(final Context context, final int xmlLayoutResId, final CharSequence modeId,
                          final int width, final int height) {
        super(context, xmlLayoutResId, modeId, width, height);
    }
}

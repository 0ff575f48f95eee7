/*
 * Thin keyboard subclass used by the Hebrew service: both constructors pass their arguments
 * unchanged to AbstractKeyboard, one loading an XML layout, the other a template filled with
 * characters.
 */
package com.solrelio.keyboard.hebrew;

import android.content.Context;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;

public class HebrewKeyboard extends AbstractKeyboard {

    public HebrewKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public HebrewKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

}

/*
 * Thin keyboard subclass used by the German service: both constructors pass their arguments
 * unchanged to AbstractKeyboard, one loading an XML layout, the other a template filled with
 * characters.
 */
package com.solrelio.keyboard.german;

import android.content.Context;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;

public class GermanKeyboard extends AbstractKeyboard {

    public GermanKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public GermanKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

}

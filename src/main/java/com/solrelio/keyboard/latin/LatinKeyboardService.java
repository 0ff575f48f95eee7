/*
 * Supplies a Latin keyboard input method on top of AbstractKeyboardService. onCreate loads the
 * word separators, onInitializeInterface builds the QWERTY, symbols and shifted-symbols keyboards
 * from XML, and onCreateInputView inflates the keyboard view before handing off to the base class.
 * The remaining overrides give the base class a vertical LinearLayout for popups, a dark gray
 * popup button color and one fixed shift icon.
 */
package com.solrelio.keyboard.latin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;
import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardService;
import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardView;

/**
 * The Latin (US QWERTY) keyboard, built from the latin_keyboard_* resources.
 */
public class LatinKeyboardService extends AbstractKeyboardService {

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored in the inherited field, and read only after the base onCreate has run.
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
        // All three keyboards are rebuilt each time the interface is initialized.
        mQwertyKeyboard = new AbstractKeyboard(this, R.xml.latin_keyboard_qwerty);
        mSymbolsKeyboard = new AbstractKeyboard(this, R.xml.latin_keyboard_symbols);
        mSignsKeyboard = new AbstractKeyboard(this, R.xml.latin_keyboard_symbols_shift);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateInputView() {
        // Inflated with a null parent and assigned to the inherited field before the base call,
        // whose view is returned.
        mInputView = (AbstractKeyboardView) getLayoutInflater().inflate(R.layout.latin_keyboard_input, null);
        return super.onCreateInputView();
    }

    @Override
    protected View getPopupView(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    protected LinearLayout getPopupLayout(View popupView) {
        // The cast holds because getPopupView always returns a LinearLayout; a different popup
        // view would fail here with ClassCastException.
        return (LinearLayout) popupView;
    }

    @Override
    protected ColorDrawable getPopupBtnColor(Context context) {
        return new ColorDrawable(Color.DKGRAY);
    }

    @Override
    protected Drawable getShiftDrawable(boolean isShifted) {
        // The key is sticky, so its background already shows whether shift is on.
        return getResources().getDrawable(R.drawable.sym_keyboard_shift, null);
    }
}

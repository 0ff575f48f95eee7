/*
 * Supplies the Thai resources to the shared keyboard service and adds layout swapping on shift.
 * onInitializeInterface builds separate lower and upper letter layouts and starts with the lower
 * one. setShiftIcon then installs whichever matches the input view's shift state. Typed keys reach
 * handleCharacter, which either grows the composing text or commits the character at once. Because
 * Thai letters have no case mapping, the swapped layout is what changes the letters shown on
 * shift.
 */
package com.solrelio.keyboard.thai;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboard;
import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardService;

import java.util.Locale;

public class ThaiKeyboardService extends AbstractKeyboardService {

    /**
     * These two fields stay null until onInitializeInterface runs, so setShiftIcon depends on that
     * call having happened first.
     */
    protected AbstractKeyboard mQwertyKeyboardLowerCase;
    protected AbstractKeyboard mQwertyKeyboardUpperCase;

    @Override
    public void onCreate() {
        super.onCreate();

        //set word separators as specified in values/strings.xml
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    /**
     * Called by the framework when your view for creating input needs to
     * be generated.
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateInputView() {
        // The layout root must be a ThaiKeyboardView or the cast throws ClassCastException.
        mInputView = (ThaiKeyboardView) getLayoutInflater().inflate(R.layout.thai_keyboard_input, null);

        return super.onCreateInputView();
    }

    /**
     * Initialise lower case, upper case and symbols Thai keyboard layouts
     */
    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();

        mQwertyKeyboardLowerCase = new ThaiKeyboard(this, R.xml.thai_keyboard_qwerty);
        mQwertyKeyboardUpperCase = new ThaiKeyboard(this, R.xml.thai_keyboard_qwerty_upper);
        // The keyboard starts on the lower layout, and mQwertyKeyboard later points at whichever
        // of the two setShiftIcon picks.
        mQwertyKeyboard = mQwertyKeyboardLowerCase;
        mSymbolsKeyboard = new ThaiKeyboard(this, R.xml.thai_keyboard_symbols);
        mSignsKeyboard = new ThaiKeyboard(this, R.xml.thai_keyboard_symbols_shift);
    }

    @Override
    protected View getPopupView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.language_popup, new FrameLayout(context));
    }

    @Override
    protected LinearLayout getPopupLayout(View popupView) {
        return (LinearLayout) popupView.findViewById(R.id.languages_container);
    }

    @Override
    protected ColorDrawable getPopupBtnColor(Context context) {
        return new ColorDrawable(ContextCompat.getColor(context, R.color.key_normal));
    }

    @Override
    protected Drawable getShiftDrawable(boolean isShifted) {
        int drawableId = isShifted ? R.drawable.icon_keyboard_shift_active : R.drawable.icon_keyboard_shift;
        return ResourcesCompat.getDrawable(getResources(), drawableId, null);
    }

    /**
     * Handle character input emitted by Thai keys, taking into account shift button state
     * @param primaryCode   key being pressed.
     * @param keyCodes      integer array of key codes being pressed.
     */
    @Override
    protected void handleCharacter(int primaryCode, int[] keyCodes) {
        boolean isShiftingNeeded = isInputViewShown() && mInputView.isShifted();
        if (isAlphabet(primaryCode) && mPredictionOn) {
            // Character.toUpperCase leaves Thai letters unchanged, so here shift affects only
            // cased characters such as Latin letters.
            mComposing.append(isShiftingNeeded ? Character.toUpperCase((char) primaryCode) : (char) primaryCode);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            updateShiftKeyState(getCurrentInputEditorInfo());
            updateCandidates();
        } else {
            // Character.toChars also handles code points above 0xFFFF, producing a surrogate pair,
            // and throws IllegalArgumentException for invalid code points.
            String text = new String(Character.toChars(primaryCode));
            String textToSubmit;
            if (isShiftingNeeded) {
                // For caseless Thai characters this returns the text unchanged.
                textToSubmit = text.toUpperCase(new Locale("tha"));
            } else {
                textToSubmit = text;
            }
            getCurrentInputConnection().commitText(textToSubmit, 1);
        }
    }

    @Override
    protected void setShiftIcon() {
        // The shared field is switched to the lower or upper layout, that layout's shift flag is
        // synced, and it is put on the view. Example: with shift on, the upper layout is shown
        // with its shift flag set.
        mQwertyKeyboard = mInputView.isShifted() ? mQwertyKeyboardUpperCase : mQwertyKeyboardLowerCase;
        mQwertyKeyboard.setShifted(mInputView.isShifted());
        mInputView.setKeyboard(mQwertyKeyboard);
    }
}

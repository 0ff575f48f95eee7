/*
 * Supplies the Ukrainian resources to the shared keyboard service: word separators on creation,
 * the input view, three key layouts, and the popup and shift visuals. Typed keys reach
 * handleCharacter. When prediction is on and isAlphabet accepts the code, the key grows the
 * composing text; otherwise its character is committed at once. Capitals come from case
 * conversion, applied only while the input view is shown and shifted.
 */
package com.solrelio.keyboard.ukrainian;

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

import com.solrelio.wl_abstract_keyboard_ime.AbstractKeyboardService;

public class UkrainianKeyboardService extends AbstractKeyboardService {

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
        // The layout root must be a UkrainianKeyboardView or the cast throws ClassCastException.
        // It is inflated without a parent and stored before super runs.
        mInputView = (UkrainianKeyboardView) getLayoutInflater().inflate(R.layout.ukrainian_keyboard_input, null);

        return super.onCreateInputView();
    }

    /**
     * Initialise letters, symbols and shifted symbols Ukrainian keyboard layouts
     */
    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();

        mQwertyKeyboard = new UkrainianKeyboard(this, R.xml.ukrainian_keyboard_qwerty);
        mSymbolsKeyboard = new UkrainianKeyboard(this, R.xml.ukrainian_keyboard_symbols);
        mSignsKeyboard = new UkrainianKeyboard(this, R.xml.ukrainian_keyboard_symbols_shift);
    }

    @Override
    protected View getPopupView(Context context) {
        // With a non-null parent, inflate returns the new FrameLayout holding the popup, and
        // getPopupLayout searches inside it.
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
     * Handle character input
     * @param primaryCode   key being pressed.
     * @param keyCodes      integer array of key codes being pressed.
     */
    @Override
    protected void handleCharacter(int primaryCode, int[] keyCodes) {
        boolean isShiftingNeeded = isInputViewShown() && mInputView.isShifted();
        if (isAlphabet(primaryCode) && mPredictionOn) {
            // Example: with shift on, 'ї' is appended as 'Ї', and the buffer is shown again as
            // composing text with the cursor after it.
            mComposing.append(isShiftingNeeded ? Character.toUpperCase((char) primaryCode) : (char) primaryCode);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            updateShiftKeyState(getCurrentInputEditorInfo());
            updateCandidates();
        } else {
            String text = Character.toString((char) primaryCode);
            String textToSubmit;
            if (isShiftingNeeded) {
                // The no-argument toUpperCase uses the device's default locale, so the result
                // follows that locale's casing rules.
                textToSubmit = text.toUpperCase();
            } else {
                textToSubmit = text;
            }
            getCurrentInputConnection().commitText(textToSubmit, 1);
        }
    }
}

/*
 * Hebrew input method service on top of AbstractKeyboardService. It reads word separators when
 * created, builds the letter, symbols and shifted-symbols keyboards from XML, and inflates the
 * Hebrew keyboard view. It also supplies the language popup, the popup button color and the shift
 * icons. Each typed character either extends the composing text or is committed on its own.
 */
package com.solrelio.keyboard.hebrew;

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

public class HebrewKeyboardService extends AbstractKeyboardService {

    @Override
    public void onCreate() {
        super.onCreate();
        // The separators come from this package's string resources and are read once each time the
        // service is created.
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();

        // Android calls onInitializeInterface after creation and again on configuration changes,
        // so all three keyboards are rebuilt from XML each time.
        mQwertyKeyboard = new HebrewKeyboard(this, R.xml.hebrew_keyboard_qwerty);
        mSymbolsKeyboard = new HebrewKeyboard(this, R.xml.hebrew_keyboard_symbols);
        mSignsKeyboard = new HebrewKeyboard(this, R.xml.hebrew_keyboard_symbols_shift);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateInputView() {
        // The root of hebrew_keyboard_input must be a HebrewKeyboardView, or this cast throws
        // ClassCastException. The parent is null because the input method framework attaches the
        // returned view. The field is set before the base call runs.
        mInputView = (HebrewKeyboardView) getLayoutInflater().inflate(R.layout.hebrew_keyboard_input, null);
        return super.onCreateInputView();
    }

    @Override
    protected View getPopupView(Context context) {
        // With a non-null root, inflate attaches the popup to the new FrameLayout and returns that
        // FrameLayout, not the popup's own root.
        return LayoutInflater.from(context).inflate(R.layout.language_popup, new FrameLayout(context));
    }

    @Override
    protected LinearLayout getPopupLayout(View popup) {
        // Searches the wrapper from getPopupView for languages_container and yields null if that
        // id is absent.
        return popup.findViewById(R.id.languages_container);
    }

    @Override
    protected ColorDrawable getPopupBtnColor(Context context) {
        return new ColorDrawable(ContextCompat.getColor(context, R.color.key_normal));
    }

    @Override
    protected Drawable getShiftDrawable(boolean isActive) {
        return ResourcesCompat.getDrawable(getResources(), isActive ? R.drawable.icon_keyboard_shift_active : R.drawable.icon_keyboard_shift, null);
    }

    @Override
    protected void handleCharacter(int primaryCode, int[] keyCodes) {
        boolean isInputViewShown = isInputViewShown();
        // Short-circuit: while the input view is hidden, isShifted is false and mInputView is
        // never queried.
        boolean isShifted = isInputViewShown && mInputView.isShifted();
        if (isAlphabet(primaryCode) && mPredictionOn) {
            // Character.toUpperCase leaves characters without case unchanged. setComposingText
            // with 1 shows the whole buffer as composing text, with the cursor after it.
            mComposing.append(isShifted ? Character.toUpperCase((char) primaryCode) : (char) primaryCode);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            updateShiftKeyState(getCurrentInputEditorInfo());
            updateCandidates();
        } else {
            // Non-alphabet codes, and every code while prediction is off, go here and bypass the
            // composing buffer.
            String output = Character.toString((char) primaryCode);
            if (isShifted) {
                output = output.toUpperCase();
            }
            getCurrentInputConnection().commitText(output, 1);
        }
    }

}

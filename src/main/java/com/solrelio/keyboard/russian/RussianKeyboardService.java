package com.solrelio.keyboard.russian;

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

/**
 * Implements {@link AbstractKeyboardService}.
 *
 * This class is specifically related with the Russian Keyboard IME (Input Method Editor).
 */
public class RussianKeyboardService extends AbstractKeyboardService {

    @Override
    public void onCreate() {
        // Base setup runs first, so this package's word_separators string is the value left after
        // creation.
        super.onCreate();
        // Set the appropriate separator for the Russian keyboard.
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    /**
     * Main initialization of the input method component.
     */
    @Override
    public void onInitializeInterface() {
        // Runs first; the keyboards assigned below replace any the base class created.
        super.onInitializeInterface();
        // Set the corresponding layouts for the RussianKeyboard service.
        mQwertyKeyboard = new RussianKeyboard(this, R.xml.russian_keyboard_qwerty);
        mSymbolsKeyboard = new RussianKeyboard(this, R.xml.russian_keyboard_symbols);
        mSignsKeyboard = new RussianKeyboard(this, R.xml.russian_keyboard_symbols_shift);
    }

    /**
     * Creates and returns the input view using its corresponding layout.
     *
     * @return The input view to be shown.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateInputView() {
        // Throws ClassCastException unless the layout root is a RussianKeyboardView; with no
        // parent, the root's XML layout params are dropped.
        mInputView = (RussianKeyboardView) getLayoutInflater().
                inflate(R.layout.russian_keyboard_input, null);
        // mInputView already holds the new view when the base implementation runs.
        return super.onCreateInputView();
    }

    /**
     * Inflates the desired popup view.
     *
     * @param context The {@link Context} used to create the {@link LayoutInflater}.
     * @return The popup {@link View}.
     */
    @Override
    protected View getPopupView(Context context) {
        // With a non-null root, inflate attaches the popup and returns the new FrameLayout, not
        // the layout's own root.
        return LayoutInflater.from(context).inflate(
                R.layout.language_popup, new FrameLayout(context));
    }

    /**
     * Inflates the desired popup layout view.
     *
     * @param layout The view of the popup layout to be inflated.
     * @return The {@link LinearLayout} to be shown.
     */
    @Override
    protected LinearLayout getPopupLayout(View layout) {
        // Null if the id is absent under the given view.
        return (LinearLayout) layout.findViewById(R.id.languages_container);
    }

    /**
     * Creates and returns the corresponding {@link ColorDrawable} to be used as the
     * background color of the popup button of the specific keyboard.
     *
     * @param context The {@link Context} to be used in order to retrieve the desired color
     *                from the resources.
     * @return A new {@link ColorDrawable}.
     */
    @Override
    protected ColorDrawable getPopupBtnColor(Context context) {
        // A new drawable is built on every call.
        return new ColorDrawable(ContextCompat.getColor(context, R.color.key_normal));
    }

    /**
     * Helper method that returns the corresponding icon drawable for the Shift key.
     * The drawable changes depending on the given shift status.
     *
     * @param isShifted Flag indicating whether the current shift state it's active.
     * @return The resolved {@link Drawable}.
     */
    @Override
    protected Drawable getShiftDrawable(boolean isShifted) {
        // Null theme: theme attributes in the drawable are not resolved.
        return ResourcesCompat.getDrawable(
                getResources(),
                isShifted ? R.drawable.icon_keyboard_shift_active : R.drawable.icon_keyboard_shift,
                null
        );
    }

    /**
     * Helper method that handles the appropriate insertion of the given character
     * into the current input connection.
     *
     * @param primaryCode The key's integer code, which represents the pressed character.
     * @param keyCodes    All the possible alternative keys associated with this keyboard key.
     */
    @Override
    protected void handleCharacter(int primaryCode, int[] keyCodes) {
        // False whenever the input view is hidden; isShifted() is then not called.
        boolean isUppercase = isInputViewShown() && mInputView.isShifted();
        if (isAlphabet(primaryCode) && mPredictionOn) {
            // The cast keeps the low 16 bits: code 0x1F600 would append 0xF600.
            mComposing.append(isUppercase ? Character.toUpperCase((char) primaryCode) : (char) primaryCode);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            updateShiftKeyState(getCurrentInputEditorInfo());
            updateCandidates();
        } else {
            String character = Character.toString((char) primaryCode);
            if (isUppercase) {
                // Uses the device's default locale, not the keyboard's language.
                character = character.toUpperCase();
            }

            getCurrentInputConnection().commitText(character, 1);
        }
    }
}

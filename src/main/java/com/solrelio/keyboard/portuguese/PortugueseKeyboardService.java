package com.solrelio.keyboard.portuguese;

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

import java.util.Locale;

/**
 * Implements {@link AbstractKeyboardService}.
 * <p>
 * This class is specifically related with the Portuguese Keyboard IME (Input Method Editor).
 */
public class PortugueseKeyboardService extends AbstractKeyboardService {

    @Override
    public void onCreate() {
        // Base setup runs first, so this package's word_separators string is the value left in
        // mWordSeparators after creation.
        super.onCreate();
        // Set the appropriate separator for the Portuguese keyboard.
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    /**
     * Main initialization of the input method component.
     */
    @Override
    public void onInitializeInterface() {
        // Runs first; the three keyboards assigned below replace any the base class created.
        super.onInitializeInterface();
        // Set the corresponding layouts for the PortugueseKeyboard service.
        mQwertyKeyboard = new PortugueseKeyboard(this, R.xml.portuguese_keyboard_qwerty);
        mSymbolsKeyboard = new PortugueseKeyboard(this, R.xml.portuguese_keyboard_symbols);
        mSignsKeyboard = new PortugueseKeyboard(this, R.xml.portuguese_keyboard_symbols_shift);
    }

    /**
     * Creates and returns the input view using its corresponding layout.
     *
     * @return The input view to be shown.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateInputView() {
        // Throws ClassCastException unless the layout root is a PortugueseKeyboardView; with no
        // parent, the root's XML layout params are dropped.
        mInputView = (PortugueseKeyboardView) getLayoutInflater().
                inflate(R.layout.portuguese_keyboard_input, null);
        // mInputView already holds the new view when the base implementation runs.
        return super.onCreateInputView();
    }

    /**
     * Helper method that inflates the desired popup view.
     *
     * @param context The {@link Context} used to create the {@link LayoutInflater}.
     * @return The popup {@link View}.
     */
    @Override
    protected View getPopupView(Context context) {
        // With a non-null root, inflate attaches the popup and returns the new FrameLayout, not
        // the layout's own root.
        return LayoutInflater.from(context)
                .inflate(R.layout.language_popup, new FrameLayout(context));
    }

    /**
     * Helper method that inflates the desired popup layout view.
     *
     * @param inflatedView The view of the popup layout to be inflated.
     * @return The {@link LinearLayout} to be shown.
     */
    @Override
    protected LinearLayout getPopupLayout(View inflatedView) {
        // Null if the id is absent under the given view.
        return (LinearLayout) inflatedView.findViewById(R.id.languages_container);
    }

    /**
     * Helper method that creates and returns the corresponding {@link ColorDrawable}
     * to be used as the background color of the popup button of the specific keyboard.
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
     * <p>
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
            mComposing.append(isUppercase
                    ? Character.toUpperCase((char) primaryCode) : (char) primaryCode);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            updateShiftKeyState(getCurrentInputEditorInfo());
            updateCandidates();
        } else {
            String character = Character.toString((char) primaryCode);
            if (isUppercase) {
                character = character.toUpperCase(Locale.ROOT);
            }

            getCurrentInputConnection().commitText(character, 1);
        }
    }
}

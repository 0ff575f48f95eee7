package com.solrelio.wl_abstract_keyboard_ime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Locale;

/**
 * The input method every language keyboard builds on: it shows the language's letters, symbols
 * and signs layouts, turns key presses into text on the current input connection, and opens the
 * language popup that hands a change of language to the IKeyboardSwitcher.
 * Subclasses load their layouts in onInitializeInterface, set mInputView in onCreateInputView
 * before calling it here, and set mWordSeparators in onCreate.
 */
public abstract class AbstractKeyboardService extends InputMethodService implements KeyboardView.OnKeyboardActionListener
{
	protected AbstractKeyboardView mInputView;
	protected AbstractKeyboard mQwertyKeyboard;
	protected AbstractKeyboard mSymbolsKeyboard;
	protected AbstractKeyboard mSignsKeyboard;
	protected String mWordSeparators;
	protected StringBuilder mComposing = new StringBuilder();
	// No language has a candidate view, so letters are always committed at once.
	protected boolean mPredictionOn = false;

	private IKeyboardSwitcher mSwitcher;
	private PopupWindow mLanguagePopup;

	protected abstract View getPopupView(Context context);

	protected abstract LinearLayout getPopupLayout(View popupView);

	protected abstract ColorDrawable getPopupBtnColor(Context context);

	protected abstract Drawable getShiftDrawable(boolean isShifted);

	public void setKeyboardSwithcer(IKeyboardSwitcher switcher)
	{
		mSwitcher = switcher;
	}

	@Override
	public View onCreateInputView()
	{
		mInputView.setOnKeyboardActionListener(this);
		// Key previews and popup keyboards are clipped popups that the remote display never shows.
		mInputView.setPreviewEnabled(false);
		mInputView.setKeyboard(mQwertyKeyboard);
		return mInputView;
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting)
	{
		super.onStartInputView(attribute, restarting);
		// The layouts are rebuilt after each configuration reset, so the current one is chosen anew.
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS)
		{
			case InputType.TYPE_CLASS_NUMBER:
			case InputType.TYPE_CLASS_PHONE:
			case InputType.TYPE_CLASS_DATETIME:
				mInputView.setKeyboard(mSymbolsKeyboard);
				break;
			default:
				mInputView.setKeyboard(mQwertyKeyboard);
				break;
		}
		mInputView.closing();
		updateShiftKeyState(attribute);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes)
	{
		if (primaryCode == Keyboard.KEYCODE_DELETE)
		{
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			updateShiftKeyState(getCurrentInputEditorInfo());
		}
		else if (primaryCode == Keyboard.KEYCODE_SHIFT)
		{
			handleShift();
		}
		else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE)
		{
			boolean toLetters = mInputView.getKeyboard() != mQwertyKeyboard;
			mInputView.setKeyboard(toLetters ? mQwertyKeyboard : mSymbolsKeyboard);
			updateShiftKeyState(getCurrentInputEditorInfo());
		}
		else if (primaryCode == Keyboard.KEYCODE_CANCEL)
		{
			if (mSwitcher != null)
			{
				mSwitcher.hideKeyboard();
			}
			else
			{
				requestHideSelf(0);
			}
		}
		else if (primaryCode == AbstractKeyboardView.KEYCODE_LANGUAGE_SWITCH)
		{
			showLanguagePopup();
		}
		else if (mWordSeparators != null && mWordSeparators.indexOf(primaryCode) >= 0)
		{
			// '\n' performs the editor's action, or sends Enter where it has none.
			sendKeyChar((char) primaryCode);
			updateShiftKeyState(getCurrentInputEditorInfo());
		}
		else
		{
			handleCharacter(primaryCode, keyCodes);
			// Shift holds for one character, unless the field asks for capitals here.
			updateShiftKeyState(getCurrentInputEditorInfo());
		}
	}

	protected void handleCharacter(int primaryCode, int[] keyCodes)
	{
		String text = new String(Character.toChars(primaryCode));
		if (isInputViewShown() && mInputView.isShifted())
		{
			text = text.toUpperCase(Locale.ROOT);
		}
		getCurrentInputConnection().commitText(text, 1);
	}

	private void handleShift()
	{
		Keyboard current = mInputView.getKeyboard();
		if (current == mQwertyKeyboard)
		{
			mInputView.setShifted(!mInputView.isShifted());
			setShiftIcon();
		}
		else
		{
			mInputView.setKeyboard(current == mSymbolsKeyboard ? mSignsKeyboard : mSymbolsKeyboard);
		}
	}

	/**
	 * Shows the letters layout's shift state; called only while that layout is shown.
	 */
	protected void setShiftIcon()
	{
		int index = mQwertyKeyboard.getShiftKeyIndex();
		if (index >= 0)
		{
			mQwertyKeyboard.getKeys().get(index).icon = getShiftDrawable(mInputView.isShifted());
			mInputView.invalidateAllKeys();
		}
	}

	protected void updateShiftKeyState(EditorInfo attr)
	{
		if (attr != null && mInputView != null && mInputView.getKeyboard() == mQwertyKeyboard)
		{
			int caps = 0;
			if (attr.inputType != InputType.TYPE_NULL)
			{
				caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
			}
			if (mInputView.setShifted(caps != 0))
			{
				setShiftIcon();
			}
		}
	}

	protected boolean isAlphabet(int code)
	{
		return Character.isLetter(code);
	}

	/**
	 * There is no candidate view: prediction stays off.
	 */
	protected void updateCandidates()
	{
	}

	private void showLanguagePopup()
	{
		if (mSwitcher == null)
		{
			return;
		}
		dismissLanguagePopup();
		View popupView = getPopupView(this);
		LinearLayout list = getPopupLayout(popupView);
		for (final IKeyboardSwitcher.KeyboardInfo info : mSwitcher.getAvailableKeyboards())
		{
			Button button = new Button(this);
			button.setText(info.m_displayName);
			button.setTextColor(Color.WHITE);
			button.setBackground(getPopupBtnColor(this));
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissLanguagePopup();
					mSwitcher.switchToKeyboard(info.m_id);
				}
			});
			list.addView(button);
		}
		mLanguagePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The input window sits off-screen; a clipped popup would be moved onto the phone's screen,
		// away from the keyboard that the remote display shows.
		mLanguagePopup.setClippingEnabled(false);
		int[] location = new int[2];
		mInputView.getLocationOnScreen(location);
		mLanguagePopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, location[0], location[1]);
	}

	public void dismissLanguagePopup()
	{
		if (mLanguagePopup != null)
		{
			mLanguagePopup.dismiss();
			mLanguagePopup = null;
		}
	}

	/**
	 * The language popup's view when rootView is the popup's window, so a touch anywhere on it
	 * reaches it; null otherwise.
	 */
	public View getSpecialView(View rootView)
	{
		if (mLanguagePopup != null && mLanguagePopup.getContentView().getRootView() == rootView)
		{
			return mLanguagePopup.getContentView();
		}
		return null;
	}

	@Override
	public void onText(CharSequence text)
	{
		getCurrentInputConnection().commitText(text, 1);
	}

	@Override
	public void onPress(int primaryCode)
	{
	}

	@Override
	public void onRelease(int primaryCode)
	{
	}

	@Override
	public void swipeLeft()
	{
	}

	@Override
	public void swipeRight()
	{
	}

	@Override
	public void swipeDown()
	{
	}

	@Override
	public void swipeUp()
	{
	}
}

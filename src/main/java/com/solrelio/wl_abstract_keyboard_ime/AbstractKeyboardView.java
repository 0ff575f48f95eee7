package com.solrelio.wl_abstract_keyboard_ime;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The view every language keyboard draws its layouts in.
 */
public class AbstractKeyboardView extends KeyboardView
{
	/**
	 * Code of the key that opens the language popup.
	 */
	public static final int KEYCODE_LANGUAGE_SWITCH = -101;

	public AbstractKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AbstractKeyboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}

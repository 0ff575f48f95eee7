/*
 * Thin subclass of the platform Keyboard. It passes both constructor forms straight to the
 * superclass and adds no behaviour of its own.
 */
package com.solrelio.wl_abstract_keyboard_ime;

import android.content.Context;
import android.inputmethodservice.Keyboard;

public class AbstractKeyboard extends Keyboard
{
	public AbstractKeyboard(Context context, int xmlLayoutResId) 
	{
		super(context, xmlLayoutResId);
	}
	
	public AbstractKeyboard(Context context, int xmlLayoutResId,CharSequence label, int columns, int horizontalPadding) 
	{
		super(context, xmlLayoutResId, label, columns, horizontalPadding);
	}

}

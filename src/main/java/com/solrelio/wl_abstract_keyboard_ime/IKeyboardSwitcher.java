package com.solrelio.wl_abstract_keyboard_ime;

import android.content.Context;

import java.util.List;

/**
 * Lets a keyboard hand language changes and hiding back to whoever hosts it.
 */
public interface IKeyboardSwitcher
{
	/**
	 * A keyboard that can be switched to: the name shown in the language popup and the id passed
	 * to switchToKeyboard.
	 */
	class KeyboardInfo
	{
		public String m_displayName;
		public String m_id;

		public KeyboardInfo(String displayName, String id)
		{
			m_displayName = displayName;
			m_id = id;
		}
	}

	void switchToNextKeyboard();

	Context getContext();

	void switchToKeyboard(String id);

	List<KeyboardInfo> getAvailableKeyboards();

	void hideKeyboard();

	String getDefaultKeyboardID();
}

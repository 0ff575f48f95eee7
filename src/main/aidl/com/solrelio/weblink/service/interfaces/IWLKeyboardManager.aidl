package com.solrelio.weblink.service.interfaces;

import android.content.Intent;

/** The keyboards the service can draw for the head unit. */
interface IWLKeyboardManager {
	String[] getRegisteredKeyboardIDs();
	String getKeyboardName(String keyboardID);
	String getKeyboardISO3Code(String keyboardID);
	Intent getKeyboardSettingsIntent(String keyboardID);
	String getCurrentKeyboard();
	boolean hasClientSideKeyboard();
	boolean setCurrentKeyboard(String keyboardID);
}

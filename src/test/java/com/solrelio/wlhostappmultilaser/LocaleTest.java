/*
 * Checks that a locale-change broadcast makes the app store the new language and switch the
 * service's keyboard to the matching one. The id of that keyboard is remembered in preferences.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;

import com.solrelio.weblinkmultilaser.service.WLServiceSessionTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Locale;

public class LocaleTest extends HostAppTestBase {
	@Test
	public void aLocaleChangePicksTheLanguageAndTheKeyboard() throws Exception {
		launch();
		acceptEula();
		// the user let the app draw over others, as it asked on the first start
		ShadowSettings.setCanDrawOverlays(true);
		WLServiceSessionTest.useADisplayAreaForInputWindows();
		// The default locale is set before the broadcast; for Germany the checks expect language
		// de and keyboard ISO3 code deu.
		Locale.setDefault(Locale.GERMANY);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		HostAppStart.run(100);

		assertEquals("de", prefs().getString("language", null));
		IWLKeyboardManager keyboards = HostApp.instance().getServicePrivate().getKeyboardManager();
		String keyboard = keyboards.getCurrentKeyboard();
		assertEquals("deu", keyboards.getKeyboardISO3Code(keyboard));
		assertEquals(keyboard, prefs().getString(MainActivity.KEY_CURRENT_KEYBOARD, null));
	}
}

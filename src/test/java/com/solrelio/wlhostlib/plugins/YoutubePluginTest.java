/*
 * Checks that the YouTube login plugin picks up a Google account that was chosen earlier, hands
 * its token to the page and logs out. The account, its token and the stored account name are all
 * in place before WebApps is built with the plugin, so the plugin finds them while the host sets
 * up. The test reads the host's account list and calls the page's youtubePlugin interface. Where
 * answers come back as scripts run in the page, it waits for them.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;

import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;
import com.solrelio.wlhostlib.WLWebViewWrapper;
import com.solrelio.youtubeloginplugin.YoutubePlugin;
import com.solrelio.youtubeloginplugin.YoutubePluginManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YoutubePluginTest {
	/**
	 * The token type used both to seed the token and, after logout, to check that the token is
	 * gone.
	 */
	private static final String TOKEN_TYPE = "oauth2:https://gdata.youtube.com";
	private WebApps m_apps;

	@Before
	public void start() {
		// Clears the manager's static instance, so this test's plugin builds a fresh one with this
		// application and its accounts instead of reusing one left by an earlier test.
		ReflectionHelpers.setStaticField(YoutubePluginManager.class, "m_instance", null);
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void theChosenGoogleAccountGivesTheTokenAndLogsOut() throws Exception {
		// the account the user chose on the phone earlier, with a token its authenticator issues
		Application app = RuntimeEnvironment.getApplication();
		Account account = new Account("ann@example.com", "com.google");
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, TOKEN_TYPE, "token-1");
		app.getSharedPreferences("YoutubeOnePrefs", Context.MODE_PRIVATE).edit().putString("accountName", account.name).commit();
		// Built only now, because the plugin is made and registered inside the WebApps constructor
		// and must find the account already set up.
		m_apps = new WebApps(0, () -> new YoutubePlugin(app));

		List<IAccountInfo> available = m_apps.host.getAccountManager().getAvailableAccounts();
		assertEquals("YouTube", available.get(0).getServiceName());
		assertTrue(available.get(0).isLoggedIn());

		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		assertEquals(account.name, WebApps.call(page, "youtubePlugin", "getUserName"));
		// The two arguments are callback ids. The token comes back later as the first parameter of
		// the script that calls "ok", so awaitCallback turns the looper until that script appears.
		WebApps.call(page, "youtubePlugin", "getToken", "ok", "failed");
		assertEquals("token-1", WebApps.awaitCallback(page, "ok").getString(0));

		WebApps.call(page, "youtubePlugin", "logOut");
		WebApps.awaitScript(page, "onChangeLoginState(false)");
		// After logout the user name is an empty string, not null.
		assertEquals("", WebApps.call(page, "youtubePlugin", "getUserName"));
		assertFalse(available.get(0).isLoggedIn());
		// Logging out also invalidates the token that the account manager held for this type.
		assertEquals(null, accounts.peekAuthToken(account, TOKEN_TYPE));
		WebApps.call(page, "youtubePlugin", "getCachedToken", "ok2", "failed2");
		// With no token cached, the failure callback gets an empty JSON object as its first
		// parameter.
		assertEquals("{}", WebApps.awaitCallback(page, "failed2").getString(0));
	}
}

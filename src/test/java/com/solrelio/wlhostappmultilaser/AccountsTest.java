/*
 * Checks the Accounts tab, which lists YouTube as its single account. Ticking the box starts the
 * YouTube sign-in activity and leaves the box unticked. The sign-in outcome is then set on
 * YoutubePluginManager, and a pause/resume redraws the row as logged in with the account name.
 * Unticking logs out through the host's account manager.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.youtubeloginplugin.YoutubeActivity;
import com.solrelio.youtubeloginplugin.YoutubePluginManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AccountsTest extends HostAppTestBase {
	/**
	 * Expects exactly one account row and builds a fresh row view from the adapter, so it shows
	 * the current state.
	 */
	private View row() {
		ListView list = view(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void accountsListsYouTubeAndLogsItInAndOut() throws Exception {
		launch();
		acceptEula();
		tapTab(R.id.btnAccounts);
		View youtube = row();
		assertEquals("YouTube", ((TextView) youtube.findViewById(R.id.app_name)).getText());
		CheckBox box = youtube.findViewById(R.id.cbEnabled);
		assertFalse(box.isChecked());

		// a tick opens the sign-in; the box waits for its outcome, unticked
		box.performClick();
		assertEquals(YoutubeActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertFalse(box.isChecked());

		// the sign-in's outcome as YoutubeActivity hands it on: an account chosen, a token received
		Account account = new Account("driver@example.com", "com.google");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		YoutubePluginManager youtubeLogin = YoutubePluginManager.getInstance();
		ReflectionHelpers.callInstanceMethod(youtubeLogin, "setUserName", ClassParameter.from(String.class, account.name));
		ReflectionHelpers.callInstanceMethod(youtubeLogin, "setAccount", ClassParameter.from(String.class, account.name));
		ReflectionHelpers.callInstanceMethod(youtubeLogin, "setLoggedIn");
		// Pause and resume make the list redraw, so a new row view is taken afterwards.
		m_controller.pause().resume();
		youtube = row();
		box = youtube.findViewById(R.id.cbEnabled);
		assertTrue(box.isChecked());
		assertEquals(account.name, ((TextView) youtube.findViewById(R.id.app_category)).getText().toString());

		// Unticking logs the account out at once, and the row's category line is emptied.
		box.performClick();
		IAccountInfo info = WLHost.getInstance().getAccountManager().getAvailableAccounts().get(0);
		assertFalse(info.isLoggedIn());
		assertEquals("", ((TextView) youtube.findViewById(R.id.app_category)).getText().toString());
	}
}

/*
 * Drives MainActivity's first start through the JavaScript bridge of the EULA WebView. Accepting
 * hides the page, starts the server on the port the base class picked, and is remembered by the
 * next activity. Declining removes stored preferences and cache files, then finishes the activity.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;

public class EulaTest extends HostAppTestBase {
	@Test
	public void firstStartShowsTheEulaAndAcceptStartsTheServer() throws Exception {
		launch();
		WebView eula = view(R.id.webViewEULA);
		assertEquals(View.VISIBLE, eula.getVisibility());
		assertEquals("file:///android_asset/WebLinkEULA/WebLinkEULA.html", shadowOf(eula).getLastLoadedUrl());
		// Before acceptance HostApp holds no private service interface.
		assertNull(HostApp.instance().getServicePrivate());

		acceptEula();
		assertEquals(View.INVISIBLE, eula.getVisibility());
		assertEquals(m_activity.getString(R.string.weblink_server_started), ShadowToast.getTextOfLatestToast());
		// A plain loopback socket that opens and closes shows the server is listening on m_port.
		new Socket("127.0.0.1", m_port).close();

		// the accepted text is remembered: the next start shows no EULA
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.INVISIBLE, next.findViewById(R.id.webViewEULA).getVisibility());
	}

	@Test
	public void declineClearsTheAppsData() throws Exception {
		launch();
		prefs().edit().putString(MainActivity.KEY_ACCESS_KEY, "key").commit();
		File cached = new File(m_activity.getCacheDir(), "page");
		assertTrue(cached.createNewFile());

		WebView eula = view(R.id.webViewEULA);
		((JSBridgeEULA) shadowOf(eula).getJavascriptInterface("WebLinkHostEULA")).onDecline();
		// Turns the main looper so work the decline posts there runs before the checks.
		HostAppStart.run(100);
		assertFalse(prefs().contains(MainActivity.KEY_ACCESS_KEY));
		assertFalse(cached.exists());
		assertTrue(m_activity.isFinishing());
	}
}

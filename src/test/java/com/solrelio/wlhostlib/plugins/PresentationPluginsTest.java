/*
 * Checks the plugins that put native views over a page while the pages are projected: a browser
 * WebView and a video player. start() creates a private presentation display and starts projection
 * on it with ui mode 2 at 800×480. It then opens the weather page and keeps that page's root
 * FrameLayout, where each overlay is looked for as the last child. stop() ends projection before
 * stopping the apps.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.widgets.WLVideoView;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/** The plugins that lay native views over the page, which they do when the pages are shown on the head unit's display (ui mode 2). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresentationPluginsTest {
	private WebApps m_apps;
	private WLWebViewWrapper m_page;
	private FrameLayout m_root;

	@Before
	public void start() throws Exception {
		m_apps = new WebApps(WEBLINK.FLAG_PRESENTATION);
		// the head unit's display, which the service makes for the app to show its pages on
		Display display = m_apps.app.getSystemService(DisplayManager.class).getDisplay(ShadowDisplayManager.addDisplay("w800dp-h480dp"));
		// Both flags are set so the display looks like the one the service makes; the shadow
		// display has neither by default.
		shadowOf(display).setFlags(Display.FLAG_PRIVATE | Display.FLAG_PRESENTATION);
		m_apps.webviews.onProjectionStarted(2, display, 800, 480);
		// Idling here means the page is opened only after projection has been set up.
		WebApps.idle();
		m_page = m_apps.open(WebApps.WEATHER);
		m_root = m_page.getRootView();
	}

	@After
	public void stop() {
		m_apps.webviews.onProjectionStopped();
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void browserViewLoadsReportsAndScrolls() throws Exception {
		// 0 is the browser view's id, which every later call reuses; "status" and "history" name
		// the page callbacks that the plugin reports to.
		assertEquals(0, WebApps.call(m_page, "WebLinkHostBrowser", "createBrowserWebView", 0, 0, 400, 300, "status", "history"));
		WebApps.idle();
		// The browser is the root's last child once the idle has let its creation run.
		WebView browser = (WebView) m_root.getChildAt(m_root.getChildCount() - 1);
		// The status callback moves from [0,0] after creation to [0,2] once a page has finished
		// loading.
		assertEquals("[0,0]", WebApps.awaitCallback(m_page, "status").toString());
		assertTrue((Boolean) WebApps.call(m_page, "WebLinkHostBrowser", "isBrowserWebViewAvailable", 0));

		String url = "http://127.0.0.1/news.html";
		WebApps.call(m_page, "WebLinkHostBrowser", "loadUri", 0, url);
		WebApps.idle();
		assertEquals(url, shadowOf(browser).getLastLoadedUrl());
		// Scripts are cleared so that the awaited status can only come from onPageFinished.
		WebApps.scripts(m_page).clear();
		// Finishing the page by hand through the shadow's WebViewClient makes the plugin ask the
		// browser's page for its document properties, which becomes the last URL loaded into the
		// browser.
		shadowOf(browser).getWebViewClient().onPageFinished(browser, url);
		assertEquals("[0,2]", WebApps.awaitCallback(m_page, "status").toString());
		assertEquals("javascript: WebLink.getDocumentProperties();", shadowOf(browser).getLastLoadedUrl());

		// the browser view's page answers, and scrolls
		Object browserPage = shadowOf(browser).getJavascriptInterface("WebLinkHostBrowser");
		// The browser page's interface is reached by reflection; the title and icon given to
		// onDocumentInfo end up in the third history entry (index 2).
		browserPage.getClass().getMethod("onDocumentInfo", String.class, String.class).invoke(browserPage, "News", "http://127.0.0.1/icon.png");
		JSONArray history = WebApps.awaitCallback(m_page, "history");
		assertEquals("News", new JSONObject(history.get(2).toString()).getString("title"));
		// true asks for a scroll down, which the plugin turns into the scrollDown script in the
		// browser.
		WebApps.call(m_page, "WebLinkHostBrowser", "scroll", 0, true);
		WebApps.idle();
		assertEquals("javascript: WebLink.wlScroll.scrollDown();", shadowOf(browser).getLastLoadedUrl());
		browserPage.getClass().getMethod("onScroll", String.class).invoke(browserPage, "{\"scrollTop\":240}");
		// The scroll answer is passed on to the page with the browser id 0 appended.
		WebApps.awaitScript(m_page, "javascript: WebLink.browserPlugin._onScroll({\"scrollTop\":240}, 0);");
	}

	@Test(timeout = 60000)
	public void videoPlayerIsLaidOverThePage() throws Exception {
		// Creates a player at 10,20 sized 320×180; afterwards the root's last child is the
		// WLVideoView, sized through its layout params.
		WebApps.call(m_page, "WebLinkHostVideo", "createPlayer", 10, 20, 320, 180, false);
		WebApps.idle();
		View player = m_root.getChildAt(m_root.getChildCount() - 1);
		assertTrue(player instanceof WLVideoView);
		assertEquals(320, player.getLayoutParams().width);
		// Bounds of all zeros make the player fill the root, so its width becomes MATCH_PARENT.
		WebApps.call(m_page, "WebLinkHostVideo", "setPlayerBounds", 0, 0, 0, 0);
		WebApps.call(m_page, "WebLinkHostVideo", "hidePlayer");
		WebApps.idle();
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
		assertEquals(View.GONE, player.getVisibility());

		// playVideo returns false for this blob URL, and startVideo on it reports error 3 to the
		// page.
		assertFalse((Boolean) WebApps.call(m_page, "WebLinkHostVideo", "playVideo", "blob:http://127.0.0.1/1", false));
		WebApps.call(m_page, "WebLinkHostVideo", "startVideo", "blob:http://127.0.0.1/1");
		WebApps.awaitScript(m_page, "WebLink.video._onPlayerErrorEvent(3, ");
		// Removing the player reports a pause to the page and takes the view out of the root, so
		// indexOfChild gives -1.
		WebApps.call(m_page, "WebLinkHostVideo", "removePlayer");
		WebApps.awaitScript(m_page, "WebLink.video._onPlaybackPausedEvent();");
		assertEquals(-1, m_root.indexOfChild(player));
	}
}

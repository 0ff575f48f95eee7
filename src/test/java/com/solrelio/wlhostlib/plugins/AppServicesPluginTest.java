/*
 * Starts WebApps with two plugin factories, the app package's service manager plugin loaded by
 * class name and a HWButtonMediaControlPlugin, then keeps the home page loaded and opens the
 * weather app on top. Each test drives the JavaScript bridge with WebApps.call and waits with
 * WebApps.awaitScript for the script the host injects into a page, so a service registered in one
 * view can be seen answering requests from the other. The views are kept in shared fields, and the
 * reopen test works with a new weather view.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.KeyboardCommand;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Web apps offering services to each other (WLServiceManager), and the head unit's media keys reaching a media player service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppServicesPluginTest {
	private WebApps m_apps;
	private WLWebViewWrapper m_home;
	private WLWebViewWrapper m_weather;

	@Before
	public void start() throws Exception {
		// WebAppServiceJSPlugin is the app package's own
		Class<? extends IPlugin> serviceManagerPlugin = Class.forName("com.solrelio.wlhostappmultilaser.WebAppServiceJSPlugin").asSubclass(IPlugin.class);
		// The service manager class is known here only by name, so its instance is built through
		// reflection each time the supplier runs.
		m_apps = new WebApps(0, () -> ReflectionHelpers.callConstructor(serviceManagerPlugin),
				() -> new HWButtonMediaControlPlugin(RuntimeEnvironment.getApplication()));
		// the home page stays loaded behind the app that is open
		m_home = m_apps.webviews.getCurrentWebview();
		WebApps.loaded(m_home);
		m_weather = m_apps.open(WebApps.WEATHER);
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void serviceOfOneAppAnswersAnotherApp() throws Exception {
		// As the first registration, the home page's service gets the id 1 that the later
		// discovery and request scripts refer to.
		assertEquals(1, WebApps.call(m_home, "WLServiceManager", "registerService", "forecast", "weather", "[\"/today\"]", "Today's weather"));

		// The returned search id tags both asynchronous discovery scripts, which must reach the
		// weather view before the request is sent.
		int search = (Integer) WebApps.call(m_weather, "WLServiceManager", "findServiceByName", "forecast");
		WebApps.awaitScript(m_weather, "WebLink.wlappservices._onServiceFound(" + search + ", 1, ");
		WebApps.awaitScript(m_weather, "WebLink.wlappservices._onServiceDiscoveryCompleted(" + search + ", 1);");
		int request = (Integer) WebApps.call(m_weather, "WLServiceManager", "sendRequest", 1, "/today", "GET", new byte[] { 'B', 'e', 'r', 'l', 'i', 'n' });

		String asked = WebApps.awaitScript(m_home, "WebLink.ServiceManager.onProcessRequest(1, \"\\/today\", ");
		assertTrue(asked, asked.endsWith(", 'GET', [66,101,114,108,105,110])"));
		// Splitting on ", " leaves the remote request id as the third piece, for example (1,
		// "\/today", 5, 'GET', ...) gives 5; it is passed back so the answer reaches the waiting
		// request.
		String remoteID = asked.split(", ")[2];
		WebApps.call(m_home, "WLServiceManager", "onResponseReceivedString", 1, Integer.parseInt(remoteID), "Sunny");
		WebApps.awaitScript(m_weather, "WebLink.wlappservices._onServiceResponse(" + request + ", [83,117,110,110,121]);");
	}

	@Test(timeout = 60000)
	public void mediaKeyOfTheHeadUnitBecomesARequestToTheMediaPlayerService() throws Exception {
		// the head unit connects, and an app offers the media player service
		ReflectionHelpers.callInstanceMethod(WEBLINK.getInstance(), "setConnected", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		WebApps.call(m_weather, "WLServiceManager", "registerService", "radio", "media", "[\"io.wlservice.mediaplayer\"]", "Radio");
		// Lets the registration finish before the key is delivered.
		WebApps.idle();

		// The head unit's command data enters through this private listener, so the test hands the
		// raw key command to it directly.
		IWLAppNotification fromService = ReflectionHelpers.getField(WEBLINK.getInstance(), "m_notification");
		DataBuffer key = new KeyboardCommand(2, (short) 176).getRawCommandData();
		fromService.onCommandDataReceived(key.getData(), key.getPos(), key.getSize());
		String asked = WebApps.awaitScript(m_weather, "WebLink.ServiceManager.onProcessRequest(1, \"\\/media\\/player?command=NEXT\", ");
		assertTrue(asked, asked.endsWith(", 'PUT', [])"));
	}

	@Test(timeout = 60000)
	public void serviceOfAClosedPageCanBeRegisteredAgain() throws Exception {
		assertTrue((Integer) WebApps.call(m_weather, "WLServiceManager", "registerService", "forecast", "weather", "[\"/today\"]", "Today's weather") > 0);
		// the user goes home, which releases the app's view, and opens the app again
		m_apps.webviews.goHome();
		// Lets the release of the old view finish before the app is opened again.
		WebApps.idle();
		WLWebViewWrapper reopened = m_apps.open(WebApps.WEATHER);
		int id = (Integer) WebApps.call(reopened, "WLServiceManager", "registerService", "forecast", "weather", "[\"/today\"]", "Today's weather");
		assertTrue("service id " + id, id > 0);
	}
}

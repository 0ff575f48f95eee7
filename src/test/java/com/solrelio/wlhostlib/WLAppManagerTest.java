/*
 * Runs WLHost's WLAppManager against a local AppBackend that serves the sample apps for key1,
 * recording each IWLAppManagerNotification callback as a string in m_events. load() starts a
 * backend query and waits on a latch that the finished or failed callback releases, then idles the
 * main looper. The tests cover load order, the cache on a later run and a wrong key. They also
 * cover switching between the home page and a local app bundle, and the head unit's catalogue and
 * set-current-app commands fed in through WEBLINK's notification field.
 */
package com.solrelio.wlhostlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.solrelio.appbackend.AppBackend;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;
import com.solrelio.plugininterfaceslib.interfaces.IWLHomeAppNotification;
import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;
import com.solrelio.wlhostlib.plugins.WebApps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WLAppManagerTest {
	/**
	 * Loading with any key but key1 fails with INVALID_KEY, as the wrong-key test shows.
	 */
	private final AppBackend m_backend = new AppBackend(new File("stubs/com/solrelio/appbackend/sampleapps"), "key1");
	/**
	 * Copy-on-write because callbacks may add events from loader threads while the test thread
	 * reads the list.
	 */
	private final List<String> m_events = new CopyOnWriteArrayList<String>();
	/**
	 * A new latch is made for each load; volatile so a callback thread sees the latch the test
	 * thread just set.
	 */
	private volatile CountDownLatch m_loaded;
	private String m_url;
	private WLHost m_host;
	private WLAppManager m_apps;

	private final IWLAppManagerNotification m_recorder = new IWLAppManagerNotification() {
		@Override
		public void onAppsWillChange(boolean needHomeRestart) {
			m_events.add("willChange");
		}

		@Override
		public void onAppsChanged(boolean needHomeRestart) {
			m_events.add("changed");
		}

		@Override
		public void onAppsAvaialble() {
			m_events.add("available");
		}

		@Override
		public void onAppsStartedLoading() {
			m_events.add("started");
		}

		@Override
		public void onAppsFinishedLoading() {
			m_events.add("finished");
			// Both finished and failed count down, so load returns on either outcome and the
			// events tell which one it was.
			m_loaded.countDown();
		}

		@Override
		public void onAppsFailedLoading(EBackendError error) {
			m_events.add("failed " + error);
			m_loaded.countDown();
		}

		@Override
		public void onAppDownloadProgress(double progress, int index, int total) {
			m_events.add("progress");
		}

		@Override
		public void onUninstalledNativeAppLaunchRequested(String appId, String appName, String installLocation) {
			m_events.add("uninstalled " + appId + " " + installLocation);
		}
	};

	@Before
	public void start() throws Exception {
		// Port 0 lets the backend choose a free port, which start returns.
		m_url = "http://127.0.0.1:" + m_backend.start(0) + "/";
		WEBLINK.getInstance().init(RuntimeEnvironment.getApplication(), 0);
		m_host = WLHost.getInstance();
		m_host.init(RuntimeEnvironment.getApplication(), false);
		m_apps = m_host.getAppManager();
		m_apps.registerNotification(m_recorder);
	}

	@After
	public void stop() {
		m_backend.stop();
		// WEBLINK is a singleton that outlives the test, so the catalogue handler this manager
		// registered is removed again.
		WEBLINK.getInstance().unregisterCommandHandler(m_apps.m_catalogHandler);
	}

	private void load(WLAppManager apps, String key) throws Exception {
		// Old events are cleared, and the new latch is set before updateAppInfo; an early callback
		// would otherwise count down a latch that is already spent, and await would return at
		// once.
		m_events.clear();
		m_loaded = new CountDownLatch(1);
		apps.setupBackend(m_url, key);
		apps.updateAppInfo(RuntimeEnvironment.getApplication(), false);
		// Waits up to 20 s for finished or failed, then idles the main looper so work the load
		// posted there runs before the caller's checks.
		assertTrue(m_loaded.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test(timeout = 60000)
	public void appsLoadInOrderAndComeBackFromTheCacheWhenTheBackendIsDown() throws Exception {
		load(m_apps, "key1");
		// Expected order: started first, then only progress events, and available followed by
		// finished at the end.
		assertEquals("started", m_events.get(0));
		assertEquals(Arrays.asList("available", "finished"), m_events.subList(m_events.size() - 2, m_events.size()));
		for (String event : m_events.subList(1, m_events.size() - 2)) {
			assertEquals("progress", event);
		}

		JSONArray apps = m_apps.getApplicationsAsJSON();
		assertEquals(3, apps.length());
		// Index 1, notes, is a downloaded bundle whose startUrl and icon are local files; index 2,
		// weather, keeps its URL on the backend.
		String notesPage = apps.getJSONObject(1).getString("startUrl");
		assertTrue(notesPage, notesPage.startsWith("file://") && notesPage.endsWith("/bundle/index.html"));
		assertTrue(new File(Uri.parse(notesPage).getPath()).isFile());
		assertTrue(new File(Uri.parse(apps.getJSONObject(1).getString("icon")).getPath()).isFile());
		assertEquals(m_url + "files/weather/index.html", apps.getJSONObject(2).getString("startUrl"));
		assertFalse(m_apps.isLoadedFromCache());

		// With the backend stopped, a new manager reports apps from the cache right after init,
		// before any load.
		m_backend.stop();
		WLAppManager nextRun = new WLAppManager();
		nextRun.init();
		// stop() removes only m_apps' handler, so this manager's handler is removed here.
		WEBLINK.getInstance().unregisterCommandHandler(nextRun.m_catalogHandler);
		assertTrue(nextRun.isLoadedFromCache());
		nextRun.registerNotification(m_recorder);
		load(nextRun, "key1");
		// The failed query reports SERVER_CONNECTION_ERROR, yet the cached apps stay: the notes
		// URL is unchanged.
		assertEquals(Arrays.asList("started", "failed SERVER_CONNECTION_ERROR"), m_events);
		assertEquals(notesPage, nextRun.getApplicationsAsJSON().getJSONObject(1).getString("startUrl"));
	}

	@Test(timeout = 60000)
	public void wrongKeyDropsTheAppsAndTheSystemPageShowsTheError() throws Exception {
		WLWebviewManager webviews = m_host.getWebviewManager();
		load(m_apps, "key1");
		// Once apps are loaded, a new host activity shows the backend's home page.
		webviews.onHostActivityCreate(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(m_url + "files/home/index.html", webviews.getCurrentWebview().getUrl());

		load(m_apps, "other key");
		// A wrong key announces a change of apps before the failure and drops the apps; the
		// current web view moves to the packaged system page with showError=invalid_key.
		assertEquals(Arrays.asList("started", "willChange", "changed", "failed INVALID_KEY"), m_events);
		assertFalse(m_apps.areAppsAvaialble());
		assertEquals("file:///android_asset/DefaultSystemWebApp/index.html?showError=invalid_key", webviews.getCurrentWebview().getUrl());
	}

	@Test(timeout = 60000)
	public void switchToAppOpensTheLocalBundleAndGoHomeReturns() throws Exception {
		WLWebviewManager webviews = m_host.getWebviewManager();
		webviews.onHostActivityCreate(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(Looper.getMainLooper()).idle();
		// Before apps load, the host activity shows the packaged system page with a loadingApps
		// query.
		assertTrue(webviews.getCurrentWebview().getUrl().startsWith("file:///android_asset/DefaultSystemWebApp/index.html?loadingApps"));
		load(m_apps, "key1");
		WLWebViewWrapper home = webviews.getCurrentWebview();
		assertEquals(m_url + "files/home/index.html", shadowOf(home.getWebView()).getLastLoadedUrl());
		final List<String> initialized = new ArrayList<String>();
		webviews.registerNotificationHomeApp(new IWLHomeAppNotification() {
			@Override
			public void onHomeAppInitialized() {
				initialized.add("home");
			}
		});
		// Finishing the home page's load through its WebViewClient calls onHomeAppInitialized once
		// on the registered listener.
		shadowOf(home.getWebView()).getWebViewClient().onPageFinished(home.getWebView(), home.getUrl());
		assertEquals(Arrays.asList("home"), initialized);

		webviews.switchToApp("com.example.notes", null);
		shadowOf(Looper.getMainLooper()).idle();
		WLWebViewWrapper notes = webviews.getCurrentWebview();
		assertEquals("com.example.notes", notes.getAppID());
		String page = shadowOf(notes.getWebView()).getLastLoadedUrl();
		assertEquals(m_apps.getLocalURLForApp(m_url + "files/notes/bundle/index.html"), page);
		assertTrue(page, page.startsWith("file://"));
		assertFalse(notes.getWebView().getSettings().getAllowUniversalAccessFromFileURLs());
		assertFalse(notes.getWebView().getSettings().getAllowFileAccessFromFileURLs());
		assertNotNull(shadowOf(notes.getWebView()).getJavascriptInterface("WebLinkHost"));
		List<IJavascriptProvider> plugins = m_host.getPluginManager().getJavascriptPluginsForApp("com.example.notes");
		// A set of the same plugins has the same size only if no JavaScript plugin is listed twice
		// for the app.
		assertEquals(new HashSet<IJavascriptProvider>(plugins).size(), plugins.size());

		EditText editor = new EditText(RuntimeEnvironment.getApplication());
		// With a text editor set, each text change is pushed into the current page; for hi the
		// last loaded URL is the setKeyboardText call.
		webviews.setTextEditor(editor);
		editor.setText("hi");
		assertEquals("javascript:WebLink.setKeyboardText('hi')", shadowOf(notes.getWebView()).getLastLoadedUrl());

		webviews.goHome();
		shadowOf(Looper.getMainLooper()).idle();
		// goHome returns the same wrapper object, not a newly made home page.
		assertSame(home, webviews.getCurrentWebview());
		home.setJavaScriptOnChangeSettingEventName("settingsChanged");
		// Setting eng sends the registered event name to the home page with a JSON detail whose
		// language is the two-letter en.
		m_apps.setLanguage("eng");
		shadowOf(Looper.getMainLooper()).idle();
		String event = shadowOf(home.getWebView()).getLastLoadedUrl();
		assertTrue(event, event.contains("'settingsChanged', {detail: JSON.parse('{\\\"language\\\":\\\"en\\\""));
	}

	@Test(timeout = 60000)
	public void headUnitCatalogueIsAnsweredAndSetCurrentAppLaunchesTheNativeApp() throws Exception {
		load(m_apps, "key1");
		// The returned list collects the commands sent to the head unit; m_notification is the
		// callback that takes incoming command data.
		List<Command> sent = WebApps.connectHeadUnit(false, new ArrayList<String>());
		IWLAppNotification fromService = ReflectionHelpers.getField(WEBLINK.getInstance(), "m_notification");

		AppCatalog request = new AppCatalog();
		// The catalogue answer must carry the request's message id, 7.
		request.setMsgID((short) 7);
		DataBuffer data = new AppCatalogCommand(request).getRawCommandData();
		fromService.onCommandDataReceived(data.getData(), data.getPos(), data.getSize());
		shadowOf(Looper.getMainLooper()).idle();
		AppCatalog catalog = new AppCatalogCommand(sent.get(0).getRawCommandData()).getAppCatalog();
		assertEquals(7, catalog.getMsgID());
		// All three apps are listed; the notes properties are read by numeric id, giving the
		// string Notes and the numbers 64 and 48.
		assertEquals(3, catalog.getApplicationCount());
		assertEquals("Notes", catalog.getApplication("com.example.notes").getProperty((short) 2).getStringValue());
		assertEquals(64, catalog.getApplication("com.example.notes").getProperty((short) 5).getShortValue());
		assertEquals(48, catalog.getApplication("com.example.notes").getProperty((short) 6).getShortValue());

		data = new SetCurrentAppCommand("com.example.navigator", "").getRawCommandData();
		fromService.onCommandDataReceived(data.getData(), data.getPos(), data.getSize());
		shadowOf(Looper.getMainLooper()).idle();
		// With no installed app for navigator, SetCurrentApp only raises
		// onUninstalledNativeAppLaunchRequested with the backend's install page.
		assertEquals(Arrays.asList("uninstalled com.example.navigator " + m_url + "files/navigator/install.html"), m_events.subList(m_events.size() - 1, m_events.size()));

		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("examplenavigator://start"));
		ResolveInfo navigator = new ResolveInfo();
		navigator.activityInfo = new android.content.pm.ActivityInfo();
		navigator.activityInfo.packageName = "com.example.navigator";
		navigator.activityInfo.name = "Navigator";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, navigator);
		fromService.onCommandDataReceived(data.getData(), data.getPos(), data.getSize());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("examplenavigator://start"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}
}

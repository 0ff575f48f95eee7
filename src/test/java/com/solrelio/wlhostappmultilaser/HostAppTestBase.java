package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrelio.appbackend.AppBackend;
import com.solrelio.headunit.HeadUnit;
import com.solrelio.wlhostlib.WLHostUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * The program as HostAppStart starts it, with its server on a free port, and the stand-ins for the apps backend and
 * the head unit on loopback. Each test class runs in a JVM of its own (pom, execution host-app): the program's
 * singletons live as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTestBase {
	static final File SAMPLE_APPS = new File("stubs/com/solrelio/appbackend/sampleapps");
	/** The key the host makes for the apps backend from an "ATC" head unit's identity. */
	static final String ATC_KEY = "ATC|HeadUnit|US";

	int m_port;
	ActivityController<MainActivity> m_controller;
	MainActivity m_activity;
	private AppBackend m_backend;
	private Socket m_headUnit;

	@Before
	public void createService() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			m_port = free.getLocalPort();
		}
		HostAppStart.createService(m_port);
	}

	@After
	public void stop() throws Exception {
		disconnectHeadUnit();
		if (m_backend != null) {
			m_backend.stop();
		}
		HostApp.stopService();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Serves the folder's apps (and its min_version.json) for the key; the host's settings point at it. */
	void startBackend(File folder, String key) throws Exception {
		m_backend = new AppBackend(folder, key);
		String url = "http://127.0.0.1:" + m_backend.start(0) + "/";
		WLHostUtils.setDefaultSecureServerUrl(url);
		prefs().edit().putBoolean(MainActivity.KEY_ENABLE_DEFAULT_MIN_VERSION_URL, false)
				.putString(MainActivity.KEY_URL_MIN_SUPP_VERSION, url + "files/min_version.json").commit();
	}

	void stopBackend() {
		m_backend.stop();
		m_backend = null;
	}

	void launch() {
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_activity = m_controller.get();
	}

	void acceptEula() throws Exception {
		WebView eula = m_activity.findViewById(R.id.webViewEULA);
		((JSBridgeEULA) shadowOf(eula).getJavascriptInterface("WebLinkHostEULA")).onAccept();
		HostAppStart.run(300);
	}

	void connectHeadUnit(String manufacturer) throws Exception {
		HeadUnit.setManufacturer(manufacturer);
		m_headUnit = new Socket("127.0.0.1", m_port);
		File frames = new File("target/frames");
		frames.mkdirs();
		new HeadUnit(m_headUnit, frames).start(8, 800, 480);
		waitFor(() -> HostApp.instance().isConnected());
	}

	void disconnectHeadUnit() throws Exception {
		if (m_headUnit != null) {
			m_headUnit.close();
			m_headUnit = null;
			waitFor(() -> !HostApp.instance().isConnected());
		}
	}

	/** Turns the main looper until the condition holds, for at most 15 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !condition.call(); i++) {
			HostAppStart.run(100);
		}
		assertTrue(condition.call());
	}

	/** A finger on a tab button of the bottom bar, again until the tab is lit. */
	void tapTab(int buttonId) throws Exception {
		View button = m_activity.findViewById(buttonId);
		for (int i = 0; i < 10 && !(button.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) button.getBackground()).getColor() == 0x33ffffff); i++) {
			// the bar swallows touches while a backend query runs, which the head unit's connection can start
			waitFor(() -> !ReflectionHelpers.<Boolean>getStaticField(MainActivity.class, "m_isQueringHomePage"));
			long now = SystemClock.uptimeMillis();
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			HostAppStart.run(100);
		}
	}

	void click(int id) throws Exception {
		m_activity.findViewById(id).performClick();
		HostAppStart.run(100);
	}

	/** Back to the screen before (Robolectric's Activity.onBackPressed only finishes). */
	void back() throws Exception {
		m_activity.getFragmentManager().popBackStackImmediate();
		HostAppStart.run(100);
	}

	String text(int id) {
		return ((TextView) m_activity.findViewById(id)).getText().toString();
	}

	<T extends View> T view(int id) {
		return m_activity.findViewById(id);
	}
}

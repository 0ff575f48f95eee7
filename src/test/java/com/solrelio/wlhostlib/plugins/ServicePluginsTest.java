/*
 * Checks plugins fed by binders that WebApps.bindService registers under service interface names:
 * the driving restriction level and widget limits, vehicle data, and the service's notification
 * list. It also checks speech recognition through Robolectric's shadow recognizer. Each test opens
 * the weather page on a fresh WebApps and awaits what the plugin scripts into it. stop() puts the
 * restriction level back to 0 before stopping, because the DriverDistractionManager_Private
 * instance is shared by every test.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationListEventListener;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager;
import com.solrelio.weblink.service.interfaces.WLDisplayNotificationDataParcelable;
import com.solrelio.weblinkmultilaser.service.WLVehicleInfoManager;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The plugins that pass on what the service process knows: driving restrictions, vehicle data, notifications; and speech. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServicePluginsTest {
	private WebApps m_apps;

	@Before
	public void start() throws Exception {
		m_apps = new WebApps(0);
	}

	@After
	public void stop() {
		DriverDistractionManager_Private.getInstance().setRestrictionLevel(0, true);
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void restrictionLevelAndWidgetRestrictionsReachThePage() throws Exception {
		// The private manager is bound as the driver distraction service, and the public manager
		// is initialised against it before the page opens.
		m_apps.bindService("IWLDriverDistractionService", DriverDistractionManager_Private.getInstance());
		DriverDistractionManager.getInstance().init();
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		// levelChanged names the page callback that receives level changes.
		WebApps.call(page, "WebLinkHostDD", "registerNotification", "levelChanged");

		// Level 2 reaches the page as DRL_MAJOR, both through the callback and when the page asks
		// for the current level.
		DriverDistractionManager_Private.getInstance().setRestrictionLevel(2, true);
		assertEquals("DRL_MAJOR", WebApps.awaitCallback(page, "levelChanged").getString(0));
		assertEquals("DRL_MAJOR", WebApps.call(page, "WebLinkHostDD", "getCurrentRestrictionLevel"));
		JSONObject video = new JSONObject((String) WebApps.call(page, "WebLinkHostDD", "getWidgetRestrictions", "WT_VIDEO", null));
		// Under that level the video widget's restrictions read 3.
		assertEquals(3, video.getInt("restrictions"));

		// while driving the service's keyboard is not offered: the page shows the notice instead
		EditText editor = new EditText(m_apps.activity);
		m_apps.webviews.setTextEditor(editor);
		// With false, the service's keyboard would be the one used; the list of service calls is
		// not checked here.
		m_apps.connectHeadUnit(false, new ArrayList<String>());
		WebApps.call(page, "WebLinkHost", "showKeyboard", "", 10f, "x");
		WebApps.idle();
		FrameLayout root = page.getRootView();
		// The notice carries an OK button; clicking it removes the notice, so the button can no
		// longer be found.
		View ok = root.findViewById(R.id.button_ok);
		ok.performClick();
		assertNull(root.findViewById(R.id.button_ok));
	}

	@Test(timeout = 60000)
	public void vehicleSpeedIsPushedToThePage() throws Exception {
		WLVehicleInfoManager vehicle = new WLVehicleInfoManager();
		// The same manager is bound twice: once as the data receiver and, through
		// getVehicleInfo(), as the vehicle info binder.
		m_apps.bindService("IWLVehicleDataReceiver", vehicle, "IWLVehicleInfo", vehicle.getVehicleInfo());
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);

		Bundle data = new Bundle();
		data.putFloat("speed", 42.5f);
		// A speed of 42.5f reaches the page as the string '42.5' for the speed value of
		// vehicleSpeed.
		vehicle.onDataAvailable(data);
		WebApps.awaitScript(page, "navigator.vehicle._setValue('vehicleSpeed', 'speed', '42.5');");
	}

	@Test(timeout = 60000)
	public void notificationListAndItsChangesReachThePage() throws Exception {
		// the service's notifications, as its binder lists them
		final List<IWLDisplayNotificationListEventListener> listeners = new ArrayList<IWLDisplayNotificationListEventListener>();
		final WLDisplayNotificationDataParcelable call = new WLDisplayNotificationDataParcelable();
		call.setTitle("Incoming call");
		call.setBitmapURL("http://127.0.0.1/call.png");
		call.setHasCancelButton(true);
		m_apps.bindService("IWLDisplayNotificationManager", new IWLDisplayNotificationManager.Stub() {
			@Override
			public List<WLDisplayNotificationDataParcelable> getNotifications(int filter) {
				return Arrays.asList(call);
			}

			@Override
			public void setNotificationManagerDrawingEnabled(boolean enable) {
			}

			@Override
			public void registerEventListener(IWLDisplayNotificationListEventListener listener) {
				listeners.add(listener);
			}
		});
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);

		// 0 is passed as the filter; the list comes back as a JSON string.
		JSONArray list = new JSONArray((String) WebApps.call(page, "WebLinkHostDynNotifications", "getNotificationsList", 0));
		assertEquals("Incoming call", list.getJSONObject(0).getString("title"));
		assertTrue(list.getJSONObject(0).getBoolean("hasCancelButton"));
		for (IWLDisplayNotificationListEventListener listener : listeners) {
			listener.onNotificationListChanged();
		}
		WebApps.awaitScript(page, "javascript: WebLink.dynNotifications._onListChanged();");

		// the user goes home, which releases the app's view; a later change reaches no page
		m_apps.webviews.goHome();
		WebApps.idle();
		for (IWLDisplayNotificationListEventListener listener : listeners) {
			listener.onNotificationListChanged();
		}
		WebApps.idle();
	}

	@Test(timeout = 60000)
	public void speechIsRecognizedOrTimesOut() throws Exception {
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		WebApps.call(page, "SpeechRecognitionPlugin", "startSpeechRecognition", 2);
		WebApps.idle();
		Bundle results = new Bundle();
		// Two alternatives are given; the expected result keeps their order and escapes the
		// apostrophe as \' inside the single-quoted script string.
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("it's raining", "its raining")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		WebApps.awaitScript(page, "WebLink.speechrecognition.onResult('{ results: [{ transcript: \"it\\'s raining\" } , { transcript: \"its raining\" } ] }')");

		WebApps.call(page, "SpeechRecognitionPlugin", "startSpeechRecognition", 1);
		WebApps.idle();
		// Advancing the main looper 11 seconds with no results passes the recognition timeout,
		// which the page receives as a no-speech error.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		WebApps.awaitScript(page, "WebLink.speechrecognition.onError('no-speech', 'no-speech')");
	}
}

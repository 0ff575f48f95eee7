/*
 * Drives host plugins inside a Robolectric app built by WebApps and checks what reaches the page.
 * The weather page must receive the identity object and a screen-size script, a local file app
 * must not get that size script, and a notification shown by the home page must send its click
 * back to that page when tapped. Each test builds its own WebApps into m_apps, which stop() tears
 * down afterwards.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the host puts into every page (identity, scale) and the phone notifications a page shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagePluginsTest {
	private WebApps m_apps;

	@After
	public void stop() {
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void identityAndScaleAreInjectedButLocalAppPagesAreNotScaled() throws Exception {
		// as HostApp gives the phone's identity and, once known, the head unit's
		m_apps = new WebApps(0, () -> new IdentityPlugin(RuntimeEnvironment.getApplication(), new IdentityPlugin.IIDentityProvider() {
			@Override
			public DeviceIdentity getHostIdentity() {
				DeviceIdentity phone = new DeviceIdentity();
				phone.setManufacturer("Acme");
				phone.setModel("Phone 1");
				phone.setCountryCodes("DE");
				phone.setOs("Android");
				phone.setOsVerison("15");
				return phone;
			}

			@Override
			public void getClientIdentityAsync(IdentityPlugin.IIdentityNotification notification) {
				DeviceIdentity headUnit = new DeviceIdentity();
				headUnit.setManufacturer("CarCo");
				headUnit.setModel("HU 7");
				notification.onClientIdentityCheck(headUnit);
			}
		}));
		WLWebViewWrapper weather = m_apps.open(WebApps.WEATHER);
		// Waits for the script that assigns navigator.weblinkIdentity and parses everything after
		// its first '=' as the JSON object.
		String script = WebApps.awaitScript(weather, "javascript:navigator.weblinkIdentity=");
		JSONObject identity = new JSONObject(script.substring(script.indexOf('=') + 1));
		// The advertising id is read back from the app's own preferences, so the test needs no
		// fixed value and only checks that the page got the same one.
		String advertisingID = m_apps.app.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null);
		assertEquals(advertisingID, identity.getJSONObject("advertisingId").getString("id"));
		JSONObject phone = identity.getJSONObject("hostDevice");
		// brand must equal the device's Build.BRAND, while country comes from the provider's
		// country codes and language from the default locale.
		assertEquals(Build.BRAND, phone.getString("brand"));
		assertEquals("DE", phone.getString("country"));
		assertEquals(Locale.getDefault().getLanguage(), phone.getString("language"));
		assertEquals("HU 7", identity.getJSONObject("clientDevice").getString("model"));
		// The scale script is recognised by the view's own size: an 800×480 view gives
		// "width=800,height=480,", and the trailing comma keeps a height of 48 from matching 480.
		String size = "width=" + weather.getWidth() + ",height=" + weather.getHeight() + ",";
		assertTrue(WebApps.scripts(weather).stream().anyMatch(s -> s.contains(size)));

		WLWebViewWrapper notes = m_apps.open("com.example.notes");
		assertTrue(notes.getUrl().startsWith("file://"));
		assertFalse(WebApps.scripts(notes).stream().anyMatch(s -> s.contains(size)));
	}

	@Test(timeout = 60000)
	public void tappedNotificationBringsItsPageToTheFront() throws Exception {
		m_apps = new WebApps(0);
		WLWebViewWrapper home = m_apps.webviews.getCurrentWebview();
		WebApps.loaded(home);
		WebApps.call(home, "WebLinkHostNotifications", "showNotification", 1, "Rain", "Take an umbrella");
		// Opening weather moves home out of the front, so the later tap has something to do: it
		// must make home current again.
		m_apps.open(WebApps.WEATHER);

		NotificationManager notifications = m_apps.app.getSystemService(NotificationManager.class);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Rain", shadowOf(shown).getContentTitle());
		// Home's recorded scripts are cleared first, so the awaited click script can only come
		// from the tap.
		WebApps.scripts(home).clear();
		// Sending the notification's content intent acts as the user's tap.
		shown.contentIntent.send();
		WebApps.awaitScript(home, "WebLink.notifications._onClick(1);");
		assertSame(home, m_apps.webviews.getCurrentWebview());
	}
}

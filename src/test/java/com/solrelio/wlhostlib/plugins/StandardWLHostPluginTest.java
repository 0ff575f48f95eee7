/*
 * Checks the standard host plugin as the home page and the weather page call it. It covers the app
 * list and settings, the keyboard chosen by how the head unit is connected, and calendar days and
 * events read from an SqlProvider. It also covers the permission error from a calendar that
 * refuses queries, and the message manager keeping its popup presenter after an app closes. Each
 * test runs on a fresh WebApps made in start() and stopped in stop().
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;

import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.HideKeyboardCommand;
import com.solrelio.weblink.core.commandhandling.ShowKeyboardCommand;
import com.solrelio.wlhostlib.WLMessageManager;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandardWLHostPluginTest {
	private WebApps m_apps;

	@Before
	public void start() throws Exception {
		m_apps = new WebApps(0);
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void homePageListsTheAppsAndReadsTheSettings() throws Exception {
		WLWebViewWrapper home = m_apps.webviews.getCurrentWebview();
		WebApps.call(home, "WebLinkHost", "getWLApplications", "showApps");
		String script = WebApps.awaitScript(home, "showApps(");
		// The app list is the argument of the showApps( call, meaning the text between the first
		// '(' and the last ')'.
		JSONArray apps = new JSONArray(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < apps.length(); i++) {
			names.add(apps.getJSONObject(i).getString("name"));
		}
		assertEquals("[Navigator, Notes, Weather]", names.toString());

		// commit() writes the settings at once, so the call right after reads them; a stored
		// language of deu comes back as de.
		PreferenceManager.getDefaultSharedPreferences(m_apps.app).edit().putString("language", "deu").putString("animation_mode", "REDUCED").commit();
		JSONObject settings = new JSONObject((String) WebApps.call(home, "WebLinkHost", "getWLHostAppSettings"));
		assertEquals("de", settings.getString("language"));
		assertEquals("REDUCED", settings.getString("animation_mode"));
	}

	@Test(timeout = 60000)
	public void keyboardIsTheHeadUnitsOrTheServicesAsTheServiceSays() throws Exception {
		WLWebViewWrapper weather = m_apps.open(WebApps.WEATHER);
		// the host's hidden text field
		EditText editor = new EditText(m_apps.activity);
		editor.setVisibility(View.INVISIBLE);
		m_apps.webviews.setTextEditor(editor);
		List<String> serviceCalls = new ArrayList<String>();
		// With true the head unit shows its own keyboard, so showing sends a ShowKeyboardCommand
		// and hiding a HideKeyboardCommand, each checked as the last sent command.
		List<Command> sent = m_apps.connectHeadUnit(true, serviceCalls);

		WebApps.call(weather, "WebLinkHost", "showKeyboard", "", 100f, "Berlin");
		WebApps.idle();
		// Even then the hidden editor receives the field's text.
		assertEquals("Berlin", editor.getText().toString());
		assertEquals(ShowKeyboardCommand.ID, sent.get(sent.size() - 1).getCommandID());
		WebApps.call(weather, "WebLinkHost", "hideKeyboard");
		// hideKeyboard is checked without idling, so its command is sent before the call returns.
		assertEquals(HideKeyboardCommand.ID, sent.get(sent.size() - 1).getCommandID());

		// With false the service's keyboard is used: the editor is made visible while shown and
		// invisible again on hide, and the service receives showKeyboard and hideKeyboard calls in
		// the same list.
		m_apps.connectHeadUnit(false, serviceCalls);
		WebApps.call(weather, "WebLinkHost", "showKeyboard", "", 100f, "Paris");
		WebApps.idle();
		assertEquals("Paris", editor.getText().toString());
		assertEquals(View.VISIBLE, editor.getVisibility());
		assertTrue(serviceCalls.contains("showKeyboard"));
		WebApps.call(weather, "WebLinkHost", "hideKeyboard");
		WebApps.idle();
		assertEquals(View.INVISIBLE, editor.getVisibility());
		assertTrue(serviceCalls.contains("hideKeyboard"));
	}

	@Test(timeout = 60000)
	public void eventsOfADayComeFromTheCalendar() throws Exception {
		// Only the date and time fields are set, so the current milliseconds remain in begin;
		// every other time below is an offset from begin.
		Calendar start = Calendar.getInstance();
		start.set(2024, Calendar.MARCH, 5, 10, 0, 0);
		long begin = start.getTimeInMillis();
		// Neither table has a lookup column, so queries keep the plugin's own selection; event 7
		// has one attendee.
		SqlProvider.register(CalendarContract.AUTHORITY)
				.table("instances", null, "_id", "event_id", "title", "begin", "end", "description", "eventLocation", "allDay", "eventTimezone", "dtstart")
				.table("attendees", null, "event_id", "attendeeName", "attendeeEmail", "attendeeRelationship")
				.row("instances", "_id", 1, "event_id", 7, "title", "Dentist", "begin", begin, "end", begin + 3600000, "description", "",
						"eventLocation", "Main St", "allDay", 0, "eventTimezone", "Europe/Berlin", "dtstart", begin)
				.row("instances", "_id", 2, "event_id", 8, "title", "Holiday", "begin", begin + 86400000, "end", begin + 90000000, "description", "",
						"eventLocation", "", "allDay", 1, "eventTimezone", TimeZone.getDefault().getID(), "dtstart", begin + 86400000)
				.row("attendees", "event_id", 7, "attendeeName", "Dr. Who", "attendeeEmail", "who@example.com", "attendeeRelationship", 2);
		WLWebViewWrapper home = m_apps.webviews.getCurrentWebview();

		// This call takes the month before the year; both instances fall in that month on
		// different days, so two days come back.
		WebApps.call(home, "WebLinkHost", "getDaysWithEvents", Calendar.MARCH, 2024, "days");
		JSONArray days = WebApps.awaitCallback(home, "days").getJSONArray(0);
		assertEquals(2, days.length());
		// This call takes year, month, day, the other order from the call above, with the month as
		// Calendar's zero-based value.
		WebApps.call(home, "WebLinkHost", "getEventsOnCurrentDate", 2024, Calendar.MARCH, 5, "events");
		JSONObject event = WebApps.awaitCallback(home, "events").getJSONArray(0).getJSONObject(0);
		assertEquals("Dentist", event.getString("title"));
		assertEquals(begin, event.getLong("start"));
		assertEquals("Dr. Who", event.getJSONArray("attendees").getJSONObject(0).getString("name"));
		// an all-day event lasts to the last millisecond of its day
		WebApps.call(home, "WebLinkHost", "getEventsOnCurrentDate", 2024, Calendar.MARCH, 6, "holiday");
		Calendar end = Calendar.getInstance();
		// The stored end is one hour past the start's time of day, yet the plugin extends the
		// all-day event to the last millisecond of its day: 23:59:59.999, or 86399999 ms after
		// midnight.
		end.setTimeInMillis(WebApps.awaitCallback(home, "holiday").getJSONArray(0).getJSONObject(0).getLong("end"));
		assertEquals(6, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(86399999, end.get(Calendar.HOUR_OF_DAY) * 3600000 + end.get(Calendar.MINUTE) * 60000 + end.get(Calendar.SECOND) * 1000 + end.get(Calendar.MILLISECOND));
		// A day with no instance gives an empty array.
		WebApps.call(home, "WebLinkHost", "getEventsOnCurrentDate", 2024, Calendar.MARCH, 7, "other");
		assertEquals(0, WebApps.awaitCallback(home, "other").getJSONArray(0).length());
	}

	/** A calendar the app may not read. */
	public static class CalendarWithoutPermission extends SqlProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			throw new SecurityException("no calendar permission");
		}
	}

	@Test(timeout = 60000)
	public void anEventWithoutCalendarPermissionTellsThePage() throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = CalendarContract.AUTHORITY;
		// Registering it under the calendar authority makes every calendar query from the plugin
		// fail.
		Robolectric.buildContentProvider(CalendarWithoutPermission.class).create(info);
		WLWebViewWrapper home = m_apps.webviews.getCurrentWebview();

		WebApps.call(home, "WebLinkHost", "getEvent", "event");
		// The failure reaches the page as a callback whose error is "permissionError".
		assertEquals("permissionError", WebApps.awaitCallback(home, "event").getJSONObject(0).getString("error"));
	}

	@Test(timeout = 60000)
	public void homeMessagesStillHaveAPresenterAfterAnAppCloses() throws Exception {
		m_apps.open(WebApps.WEATHER);
		// the user goes home, which releases the app's view
		m_apps.webviews.goHome();
		WebApps.idle();
		// The presenter field is read by reflection; it must still be set after the app's page has
		// been released.
		assertNotNull(ReflectionHelpers.getField(WLMessageManager.getInstance(), "m_popupPresenter"));
	}
}

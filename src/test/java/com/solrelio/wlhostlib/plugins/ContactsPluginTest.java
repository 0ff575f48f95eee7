/*
 * Registers a SqlProvider under the contacts authority with phone rows, a number lookup row and a
 * photo row, then opens the weather page with a ContactsPlugin. Queries go through the page
 * bridge, and each answer is read from the named callback the page receives. The photo URL the
 * plugin returns is then fetched over HTTP from the image server to prove its bytes are served,
 * while the same path without the run's key is refused.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.ContactsContract;

import com.solrelio.contactsplugin.ContactsPlugin;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsPluginTest {
	/**
	 * The photo body the image server must return byte for byte.
	 */
	private static final byte[] PHOTO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
	private WebApps m_apps;
	private WLWebViewWrapper m_page;

	@Before
	public void start() throws Exception {
		// Alice has two phone rows with the same contact_id, and Carol's photo_uri and photo row
		// back the image URL checked below.
		SqlProvider.register(ContactsContract.AUTHORITY)
				.table("data/phones", null, "contact_id", "display_name", "data1", "data2", "photo_uri")
				.table("phone_lookup/*", "number", "_id", "display_name", "number", "type", "photo_uri")
				.table("contacts/*/photo", "_id", "_id", "data15")
				.row("data/phones", "contact_id", 1, "display_name", "Alice", "data1", "555-0101", "data2", 2)
				.row("data/phones", "contact_id", 1, "display_name", "Alice", "data1", "555-0111", "data2", 1)
				.row("data/phones", "contact_id", 2, "display_name", "Bob", "data1", "555-0102", "data2", 2)
				.row("data/phones", "contact_id", 3, "display_name", "Carol", "data1", "555-0103", "data2", 3, "photo_uri", "content://photo/3")
				.row("phone_lookup/*", "_id", 2, "display_name", "Bob", "number", "555-0102", "type", 2)
				.row("contacts/*/photo", "_id", 3, "data15", PHOTO);
		m_apps = new WebApps(0, () -> new ContactsPlugin(RuntimeEnvironment.getApplication()));
		m_page = m_apps.open(WebApps.WEATHER);
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	/**
	 * The callback name joins offset and filter, such as "list1o" for contacts(1, 1, "o"), so each
	 * query waits for its own answer; the list is the callback's first argument.
	 */
	private JSONArray contacts(int offset, int limit, String filter) throws Exception {
		WebApps.call(m_page, "contactsPlugin", "getContacts", offset, limit, filter, "list" + offset + filter);
		return WebApps.awaitCallback(m_page, "list" + offset + filter).getJSONArray(0);
	}

	@Test(timeout = 60000)
	public void contactsAreFilteredPagedAndFoundByIdOrNumberWithTheirPhotoServed() throws Exception {
		// Four phone rows give three contacts, as Alice's two rows make one.
		assertEquals(3, contacts(0, 10, "").length());
		JSONArray withO = contacts(0, 10, "o");
		assertEquals("Bob", withO.getJSONObject(0).getString("name"));
		assertEquals("Carol", withO.getJSONObject(1).getString("name"));
		// With the same filter, offset 1 and limit 1 skip Bob and return only Carol.
		assertEquals("Carol", contacts(1, 1, "o").getJSONObject(0).getString("name"));

		WebApps.call(m_page, "contactsPlugin", "getContactById", "1", "alice");
		JSONObject alice = WebApps.awaitCallback(m_page, "alice").getJSONObject(0);
		assertEquals(2, alice.getJSONArray("phones").length());
		// The first phone has data2 of 2, the Android phone type for mobile.
		assertEquals("Mobile", alice.getJSONArray("phones").getJSONObject(0).getString("type"));

		WebApps.call(m_page, "contactsPlugin", "searchContactByPhoneNumber", "555-0102", "caller");
		assertEquals("Bob", WebApps.awaitCallback(m_page, "caller").getJSONObject(0).getString("name"));

		String photoUrl = withO.getJSONObject(1).getString("imageUrl");
		// The path is /catalogimages, then a 36-character key of hex digits and dashes, then the
		// contact id 3.
		assertTrue(photoUrl, photoUrl.matches("http://127\\.0\\.0\\.1:" + ImageServer.HttpPort + "/catalogimages[0-9a-f-]{36}/3"));
		HttpURLConnection connection = (HttpURLConnection) new URL(photoUrl).openConnection();
		// A read timeout makes a stalled server fail the test instead of hanging it.
		connection.setReadTimeout(5000);
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			for (int b; (b = in.read()) >= 0;) {
				body.write(b);
			}
		}
		assertArrayEquals(PHOTO, body.toByteArray());
		// without the run's key the photo is not served
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + ImageServer.HttpPort + "/catalogimages/3")
				.openConnection()).getResponseCode());
	}
}

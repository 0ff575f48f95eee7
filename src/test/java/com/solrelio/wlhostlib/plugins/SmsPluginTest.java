/*
 * Checks the SMS plugin against an SqlProvider registered for the sms authority with one table
 * plus inbox and sent views. It also checks broadcasts of received texts and the delivery intent
 * of a sent text. start() fills the provider before WebApps is built with the plugin, then opens
 * the weather page that every test calls the plugin from. Query results come back through named
 * page callbacks, while received and delivered texts arrive as scripts carrying the event names
 * the page set.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;

import com.solrelio.smsplugin.SmsPlugin;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsPluginTest {
	/** An SMS-DELIVER from 5551234 saying "Hi". */
	private static final byte[] PDU = { 0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x00,
			0x42, 0x30, 0x50, 0x01, 0x00, 0x00, 0x00, 0x02, (byte) 0xC8, 0x34 };
	/** The same from 5551234 saying " there". */
	private static final byte[] PDU_THERE = { 0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x00,
			0x42, 0x30, 0x50, 0x01, 0x00, 0x00, 0x00, 0x06, 0x20, 0x3A, (byte) 0xBA, 0x2C, 0x2F, 0x03 };
	private WebApps m_apps;
	private WLWebViewWrapper m_page;

	@Before
	public void start() throws Exception {
		// The "" path makes the table answer the bare authority under the name sms, which both
		// views select from; type 1 rows are received texts and type 2 sent ones. Thread 5 holds
		// two received texts and one sent text, and thread 8 holds one received text.
		SqlProvider.register("sms")
				.table("", null, "_id", "address", "body", "date", "thread_id", "type")
				.view("inbox", "SELECT * FROM sms WHERE type = 1")
				.view("sent", "SELECT * FROM sms WHERE type = 2")
				.row("", "_id", 1, "address", "5551234", "body", "Are you there?", "date", 1000, "thread_id", 5, "type", 1)
				.row("", "_id", 2, "address", "5551234", "body", "On my way", "date", 2000, "thread_id", 5, "type", 2)
				.row("", "_id", 3, "address", "5551234", "body", "Great", "date", 3000, "thread_id", 5, "type", 1)
				.row("", "_id", 4, "address", "5559876", "body", "Lunch?", "date", 1500, "thread_id", 8, "type", 1);
		m_apps = new WebApps(0, () -> new SmsPlugin(RuntimeEnvironment.getApplication()));
		m_page = m_apps.open(WebApps.WEATHER);
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void messagesAreReadSentAndReceived() throws Exception {
		// For "5" the two received rows of thread 5 come back in date order, ids 1 and 3; the sent
		// row 2 and thread 8's row are left out.
		WebApps.call(m_page, "smsPlugin", "getReceivedMessagesFrom", "5", 0, 10, "received");
		JSONArray received = WebApps.awaitCallback(m_page, "received").getJSONArray(0);
		assertEquals(2, received.length());
		assertEquals("Are you there?", received.getJSONObject(0).getString("message"));
		assertEquals("Great", received.getJSONObject(1).getString("message"));

		WebApps.call(m_page, "smsPlugin", "getLastConversations", 0, 10, "conversations");
		JSONArray conversations = WebApps.awaitCallback(m_page, "conversations").getJSONArray(0);
		assertEquals(2, conversations.length());
		// The test does not fix the order of conversations: it picks thread 5's entry at whichever
		// index it sits and expects that thread's latest date, 3000, from row 3.
		assertEquals("3000", conversations.getJSONObject(conversations.getJSONObject(0).getString("threadId").equals("5") ? 0 : 1).getString("date"));

		WebApps.call(m_page, "smsPlugin", "setReceivedSmsEventName", "smsreceived");
		WebApps.call(m_page, "smsPlugin", "setDeliveredSmsEventName", "smsdelivered");
		// Scripts are cleared so that the delivery script awaited below can only come from this
		// send.
		WebApps.scripts(m_page).clear();
		WebApps.call(m_page, "smsPlugin", "sendMessage", "5559876", "Yes!");
		WebApps.idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5559876", sms.getDestinationAddress());
		assertEquals("Yes!", sms.getText());
		// Sending the delivery intent with RESULT_OK acts as the delivery report, which reaches
		// the page under smsdelivered together with the number.
		sms.getDeliveryIntent().send(Activity.RESULT_OK);
		String delivered = WebApps.awaitScript(m_page, "'smsdelivered'");
		assertTrue(delivered, delivered.contains("\"5559876\""));

		// as the phone delivers a text message
		m_apps.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { PDU }),
				null, null, null, Activity.RESULT_OK, null, null);
		String event = WebApps.awaitScript(m_page, "'smsreceived'");
		assertTrue(event, event.contains("\"phoneNumber\":\"5551234\"") && event.contains("\"message\":\"Hi\""));
	}

	@Test(timeout = 60000)
	public void textInTwoPartsReachesThePageWhole() throws Exception {
		WebApps.call(m_page, "smsPlugin", "setReceivedSmsEventName", "smsreceived");
		WebApps.scripts(m_page).clear();
		// as the phone delivers a text message that came in two parts
		m_apps.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { PDU, PDU_THERE }),
				null, null, null, Activity.RESULT_OK, null, null);
		String event = WebApps.awaitScript(m_page, "'smsreceived'");
		assertTrue(event, event.contains("\"message\":\"Hi there\""));
	}

	@Test(timeout = 60000)
	public void queryOfAPageClosedBeforeItRunsIsDropped() throws Exception {
		// The query is made and goHome() runs before the main looper idles, so its result must be
		// dropped rather than scripted into the released page.
		WebApps.call(m_page, "smsPlugin", "getReceivedMessagesFrom", "5", 0, 10, "received");
		// the user goes home before the query runs: the app's view is released
		m_apps.webviews.goHome();
		WebApps.idle();
		assertTrue(WebApps.scripts(m_page).stream().noneMatch(script -> script.contains("callFunction('received'")));
	}
}

/*
 * Checks that the home screen's status text and icon follow a head unit on loopback as it connects
 * and disconnects. The bottom bar is hidden while the unit is connected. The analytics events
 * logged for the connection arrive in order.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HomeTest extends HostAppTestBase {
	private int icon() {
		// The icon is identified by the resource id Robolectric recorded when its drawable was
		// created.
		return shadowOf(((ImageView) view(R.id.connectionStatus)).getDrawable()).getCreatedFromResId();
	}

	private String analytics() {
		StringBuilder events = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			// Keeps only the first word of each log message under the analytics tag, the event
			// name, each followed by a space.
			events.append(item.msg.split(" ")[0]).append(' ');
		}
		return events.toString();
	}

	@Test
	public void homeShowsTheHeadUnitsConnectionAndAnalyticsHearOfIt() throws Exception {
		launch();
		acceptEula();
		assertEquals(m_activity.getString(R.string.disconnected), text(R.id.tvStatus));
		assertEquals(R.drawable.icon_disconnected, icon());

		connectHeadUnit("Stand-in");
		waitFor(() -> text(R.id.tvStatus).equals(m_activity.getString(R.string.connected)));
		assertEquals(R.drawable.icon_connected, icon());
		assertEquals(View.GONE, view(R.id.bottombar).getVisibility());

		disconnectHeadUnit();
		waitFor(() -> text(R.id.tvStatus).equals(m_activity.getString(R.string.disconnected)));
		assertEquals(View.VISIBLE, view(R.id.bottombar).getVisibility());
		// The events must begin with connection_established and client_identity_received and end
		// with connection_closed, with anything in between; if the match fails, the full list is
		// the message.
		assertTrue(analytics(), analytics().matches("connection_established client_identity_received .*connection_closed "));
	}
}

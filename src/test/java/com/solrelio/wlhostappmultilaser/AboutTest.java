/*
 * Walks the About screens of the host app through the settings tab. Connected, it shows the app
 * version and the head unit's identity. Unconnected, it says no head unit is known and opens the
 * notice and the licence.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class AboutTest extends HostAppTestBase {
	@Test
	public void aboutShowsTheVersionAndTheConnectedHeadUnit() throws Exception {
		launch();
		acceptEula();
		// The name passed here is what the client page shows as manufacturer; model and country
		// code come from the rest of the connection set up by connectHeadUnit.
		connectHeadUnit("Stand-in");
		// the bar is hidden while connected; its buttons still take the touch
		tapTab(R.id.btnSettings);
		click(R.id.btnAbout);
		assertEquals("1.0.10", text(R.id.tvVersion));

		click(R.id.btnWlClient);
		assertEquals("Stand-in", text(R.id.tvManufacturer));
		assertEquals("HeadUnit", text(R.id.tvModel));
		assertEquals("US", text(R.id.tvCountryCodes));
	}

	@Test
	public void noticeAndLicenceOpenAndNoHeadUnitIsSaid() throws Exception {
		launch();
		acceptEula();
		tapTab(R.id.btnSettings);
		click(R.id.btnAbout);
		click(R.id.btnWlClient);
		// Without a head unit the client page shows only this fallback text.
		assertEquals("WL Client Version <= 1.8 or not connected", text(R.id.tvContent));

		back();
		click(R.id.btnSourceSoftwareNotice);
		assertEquals(m_activity.getString(R.string.open_source_notice), text(R.id.tvTextContentTitle));
		assertTrue(text(R.id.tvContent).contains("Apache License"));

		back();
		click(R.id.btnUserLicenseAgreement);
		// The licence page is a WebView that loads the EULA address rather than showing text.
		WebView licence = view(R.id.tvContent);
		assertEquals(MainActivity.EULA_WEB_APP, shadowOf(licence).getLastLoadedUrl());
	}
}

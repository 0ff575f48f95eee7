/*
 * Checks the Apps tab against a local backend. Connecting a head unit named "ATC" provides the
 * access key with which the app list is loaded, and the unit is then disconnected. The tab lists
 * the apps in name order with their categories, and unticking an app's box is saved. An app that
 * is not installed offers its installation instead of a box, and the filters narrow the list by
 * category or search.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrelio.wlhostlib.ShortAppInfo;
import com.solrelio.wlhostlib.WLAppManager;
import com.solrelio.wlhostlib.WLHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppsTest extends HostAppTestBase {
	/**
	 * Builds a fresh view for the row from the adapter, so each call reflects the current data.
	 */
	private View row(int position) {
		ListView list = view(R.id.listView);
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> names() {
		ListAdapter adapter = ((ListView) view(R.id.listView)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((TextView) row(i).findViewById(R.id.app_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void appsTabListsTheBackendsAppsByCategoryAndSavesTheEnableBox() throws Exception {
		startBackend(SAMPLE_APPS, ATC_KEY);
		launch();
		acceptEula();
		// the head unit's identity gives the access key, with which the apps are loaded
		connectHeadUnit("ATC");
		// Waits until the app list has loaded before disconnecting.
		waitFor(() -> WLHost.getInstance().getAppManager().areAppsAvaialble());
		disconnectHeadUnit();

		tapTab(R.id.btnApps);
		assertEquals(Arrays.asList("Navigator", "Notes", "Weather"), names());
		View weather = row(2);
		assertEquals(m_activity.getString(R.string.information), ((TextView) weather.findViewById(R.id.app_category)).getText());
		CheckBox enabled = weather.findViewById(R.id.cbEnabled);
		assertTrue(enabled.isChecked());
		enabled.performClick();
		// A new WLAppManager reads the saved state again, so the loop checks what was stored:
		// every app enabled except Weather.
		WLAppManager saved = new WLAppManager();
		saved.init();
		for (ShortAppInfo app : saved.getAppInfos()) {
			assertEquals(app.getAppName(), !app.getAppName().equals("Weather"), app.getIsEnabled());
		}
		// a native app that is not installed offers its installation instead
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.tvInstall).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.cbEnabled).getVisibility());

		// The navigation filter keeps only Navigator and sets the title; after going back, the
		// search filter lists only Weather.
		click(R.id.tvFilter);
		click(R.id.btnNavigation);
		assertEquals(m_activity.getString(R.string.navigation), text(R.id.tvTitle));
		assertEquals(Arrays.asList("Navigator"), names());
		back();
		click(R.id.btnSearch);
		assertEquals(Arrays.asList("Weather"), names());
	}
}

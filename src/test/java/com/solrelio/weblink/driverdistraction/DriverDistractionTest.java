/*
 * These tests check two parts of driver distraction handling. The first binds the internal manager
 * as the distraction service and sets restriction levels on it. It then checks that the SDK
 * manager's listeners, its current level and the default widget restrictions follow each change.
 * The second checks how ApplicationRules picks the best-matching rule for a widget, and that an
 * app with no rules gives no match.
 */
package com.solrelio.weblink.driverdistraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;
import com.solrelio.wlhostlib.plugins.WebApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriverDistractionTest {

	@Test
	public void levelSetInTheServiceReachesTheSdkListeners() {
		// The internal manager is registered under the service name before the SDK manager's init
		// runs.
		WebApps.bindService("IWLDriverDistractionService", DriverDistractionManager_Private.getInstance());
		DriverDistractionManager manager = DriverDistractionManager.getInstance();
		manager.init();
		final List<EDriverRestrictionLevel> levels = new ArrayList<EDriverRestrictionLevel>();
		manager.registerNotification(levels::add);
		// Idling runs any posted work from init and registration. The size check of 1 below then
		// shows that these delivered no level of their own.
		ShadowLooper.idleMainLooper();

		// Level 2 arrives at the SDK side as DRL_MAJOR.
		DriverDistractionManager_Private.getInstance().setRestrictionLevel(2, false);
		ShadowLooper.idleMainLooper();

		assertEquals(1, levels.size());
		assertEquals(EDriverRestrictionLevel.DRL_MAJOR, levels.get(0));
		assertEquals(EDriverRestrictionLevel.DRL_MAJOR, manager.getCurrentRestrictionLevel());
		// the default rules: no text input and no video while driving
		assertTrue(manager.getWidgetRestrictions(EWidgetType.WT_EDIT, null).hasRestrictionFlags(0x100));
		// The video widget's flags must be exactly 3, not just include them.
		assertEquals(3, manager.getWidgetRestrictions(EWidgetType.WT_VIDEO, null).getRestrictionFlags());

		// the same level again is no change, and leaving the restriction lifts them
		DriverDistractionManager_Private.getInstance().setRestrictionLevel(2, false);
		DriverDistractionManager_Private.getInstance().setRestrictionLevel(0, false);
		ShadowLooper.idleMainLooper();
		// Only one more notification arrives: repeating level 2 adds nothing, and level 0 adds
		// DRL_NONE.
		assertEquals(2, levels.size());
		assertEquals(EDriverRestrictionLevel.DRL_NONE, levels.get(1));
		assertFalse(manager.getWidgetRestrictions(EWidgetType.WT_VIDEO, null).hasRestrictionFlags(3));
	}

	@Test
	public void theRuleNamingMostOfTheWidgetWins() {
		int edit = EWidgetType.WT_EDIT.ordinal();
		// With empty strings and type 0, this rule is the only one that matches the video widget
		// below.
		RestrictionRule any = new RestrictionRule("", "", 0, 0x1);
		RestrictionRule editType = new RestrictionRule("", "", edit, 0x2);
		RestrictionRule searchField = new RestrictionRule("", "search", edit, 0x4);
		RestrictionRule searchOnMap = new RestrictionRule("map", "search", edit, 0x8);
		ApplicationRules rules = new ApplicationRules();
		// The rules are added in an order unrelated to how specific they are, so the winner must
		// come from the match score, not from insertion order.
		rules.addRule(1, any);
		rules.addRule(1, searchOnMap);
		rules.addRule(1, searchField);
		rules.addRule(1, editType);

		assertSame(searchOnMap, rules.findBestRestrictionRuleMatch(1, "map", edit, "search").getMatchingRule());
		assertSame(searchField, rules.findBestRestrictionRuleMatch(1, "list", edit, "search").getMatchingRule());
		assertSame(editType, rules.findBestRestrictionRuleMatch(1, null, edit, "name").getMatchingRule());
		ApplicationRules.RestrictionRuleMatch video = rules.findBestRestrictionRuleMatch(1, null, EWidgetType.WT_VIDEO.ordinal(), null);
		assertSame(any, video.getMatchingRule());
		// The catch-all rule matching video scores lower than the edit-type rule matching an edit
		// widget.
		assertTrue(video.getMatchingScore() < rules.findBestRestrictionRuleMatch(1, null, edit, null).getMatchingScore());
		// App 2 has no rules at all, so the lookup returns null rather than an empty match.
		assertNull(rules.findBestRestrictionRuleMatch(2, null, edit, null));
	}
}

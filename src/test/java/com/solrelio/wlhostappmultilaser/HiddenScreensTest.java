/*
 * Opens screens that the app's settings keep out of its menus, each one directly through the
 * fragment manager or an activity controller. Each test checks what the screen stores or returns:
 * the advanced settings' checkbox and display mode, the audio screen that has no view, a debug app
 * that WLAppManager keeps, the speech simulator's active state, the SettingsActivity screen chosen
 * by intent data, and VRActivity's speech results. Every test starts with launch() from the base
 * class.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solrelio.srmanager.simulation.RecognizerManager_Simulator;
import com.solrelio.wlhostlib.DebugAppInfo;
import com.solrelio.wlhostlib.WLAppManager;
import com.solrelio.wlhostlib.WLHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The screens that the given settings keep hidden, each opened directly. */
public class HiddenScreensTest extends HostAppTestBase {
	/**
	 * Replaces whatever is in MainActivity's container. A fragment commit runs later on the main
	 * looper, so the looper is turned for 100 ms to attach the fragment and create its view.
	 */
	private void open(Fragment screen) throws Exception {
		m_activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, screen).commit();
		HostAppStart.run(100);
	}

	@Test
	public void advancedSettingsKeepTheirChoices() throws Exception {
		launch();
		open(new AdvancedSettingsFragment());
		assertTrue(((android.widget.CheckBox) view(R.id.cbLoadingAnimation)).isChecked());
		click(R.id.cbPMT);
		// Ticking the PMT box stores true under KEY_ENABLE_PMT and shows the toast that asks for a
		// reconnect.
		assertTrue(prefs().getBoolean(MainActivity.KEY_ENABLE_PMT, false));
		assertEquals(m_activity.getString(R.string.reconnect_for_change), ShadowToast.getTextOfLatestToast());

		assertEquals("Presentation", text(R.id.tvDisplayMode));
		click(R.id.btnDisplayMode);
		// Item 0 of the display-mode list stores an empty string, which the label shows as
		// Standard; before the click the label reads Presentation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("", prefs().getString(HostApp.KEY_DISPLAY_MODE, null));
		assertEquals("Standard", text(R.id.tvDisplayMode));
	}

	@Test
	public void audioSettingsShowNothing() throws Exception {
		launch();
		AudioSettingsFragment audio = new AudioSettingsFragment();
		open(audio);
		assertTrue(audio.isAdded());
		// The fragment is added but creates no view, so getView stays null.
		assertNull(audio.getView());
	}

	@Test
	public void debugAppsAddAnAppThatIsKept() throws Exception {
		launch();
		open(new DebugAppsFragment());
		ViewGroup screen = (ViewGroup) m_activity.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
		// The screen's first child opens the add dialog, whose layout holds the name field first
		// and then the URL field.
		screen.getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("Local page");
		((EditText) fields.getChildAt(1)).setText("http://127.0.0.1:8000/index.html");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HostAppStart.run(100);

		// A new WLAppManager finds the app after init, so the app outlives the manager that added
		// it; the host's own manager holds just that one app.
		WLAppManager saved = new WLAppManager();
		saved.init();
		DebugAppInfo app = saved.getLocalApplicationsList().get(0);
		assertEquals("Local page", app.m_name);
		assertTrue(app.m_isValid);
		assertEquals(1, WLHost.getInstance().getAppManager().getLocalApplicationsList().size());
	}

	@Test
	public void speechSimulatorListensWhileOpen() throws Exception {
		launch();
		ActivityController<SpeechRecognitionSimulatorActivity> simulator = Robolectric.buildActivity(SpeechRecognitionSimulatorActivity.class).setup();
		HostAppStart.run(100);
		// Setting up the simulator activity turns simulation on in the shared
		// RecognizerManager_Simulator, and destroying the activity turns it off again.
		assertTrue(RecognizerManager_Simulator.getInstance().isSimulationActive());
		assertNotNull(simulator.get().getListAdapter());
		simulator.destroy();
		assertFalse(RecognizerManager_Simulator.getInstance().isSimulationActive());
	}

	@Test
	public void settingsActivityShowsTheScreenItIsAskedFor() throws Exception {
		launch();
		// The intent's data names the preference screen: aoa_settings loads the screen with
		// aoa_model, whose text is weblinkClient.
		SettingsActivity aoa = Robolectric.buildActivity(SettingsActivity.class, new Intent().setData(Uri.parse("aoa_settings"))).setup().get();
		assertEquals("weblinkClient", ((EditTextPreference) aoa.findPreference("aoa_model")).getText());

		// The debug_settings screen has shown a toast by the time the activity is stopped.
		Robolectric.buildActivity(SettingsActivity.class, new Intent().setData(Uri.parse("debug_settings"))).setup().stop();
		assertNotNull(ShadowToast.getLatestToast());

		SettingsActivity basic = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Without data, the basic screen shows the app's version as the summary of its version
		// preference.
		assertEquals("1.0.10", basic.findPreference("version").getSummary());
	}

	@Test
	public void voiceRecognitionReturnsWhatWasSaid() throws Exception {
		launch();
		VRActivity voice = Robolectric.buildActivity(VRActivity.class).setup().get();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// VRActivity starts listening right after setup, with a standard recognize-speech intent.
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("navigate home")));
		// Results fed through the shadow recognizer make the activity finish and return the
		// recognized phrases under EXTRA_RESULTS.
		shadowOf(recognizer).triggerOnResults(heard);
		assertTrue(voice.isFinishing());
		assertEquals(Arrays.asList("navigate home"), shadowOf(voice).getResultIntent().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
	}
}

package com.solrelio.wlhostappmultilaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;

import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblinkmultilaser.service.WLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;

/**
 * Starts the program (README, "Run") with Robolectric as the Android host. Robolectric creates HostApp from the
 * manifest; HostApp starts WLService, which Android would create in its own process (":wlservice"), with that
 * process's own HostApp: this class does both and answers bindService with the service's binders, for each action of
 * its intent filter. MainActivity is launched and the main looper turns for -Drun.seconds (60), while the server
 * listens on tcpip_listen_port (12345). On a first start MainActivity shows the EULA page: -Deula=accept is the
 * user's tap on its Accept button (the page calls WebLinkHostEULA.onAccept()).
 * Its name is no test name, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppStart {

	/**
	 * Creates WLService, with the service process's HostApp first, and answers the binds of its actions with it. A
	 * port other than 0 is set as the server's tcpip_listen_port.
	 */
	static ServiceController<WLService> createService(int port) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's process has pid 0, which the service takes for no app
		ShadowProcess.setPid(1000);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName() + ":wlservice", Process.myPid(), null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		HostApp serviceProcessApp = new HostApp();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, serviceProcessApp, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		serviceProcessApp.onCreate();
		process.processName = app.getPackageName();

		ComponentName component = new ComponentName(app, WLService.class);
		ServiceController<WLService> controller = Robolectric.buildService(WLService.class, new Intent().setComponent(component)).create().startCommand(0, 1);
		WLService service = controller.get();
		bindActions(service);
		if (port != 0) {
			Intent bind = new Intent("com.solrelio.weblink.service.interfaces.IWLServicePrivate").setComponent(component);
			IWLServicePrivate.Stub.asInterface(service.onBind(bind)).setProperty("tcpip_listen_port", String.valueOf(port));
		}
		return controller;
	}

	/** Answers the bind of each action of the service's intent filters (manifest) with the binder its onBind gives. */
	public static void bindActions(WLService service) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, WLService.class);
		for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
			for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext();) {
				Intent bind = new Intent(actions.next()).setComponent(component);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
			}
		}
	}

	/** Lets the main looper run for the given time, in real time, so the server's threads can work beside it. */
	static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	@Test
	public void run() throws Exception {
		createService(0);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView eula = activity.findViewById(R.id.webViewEULA);
		if ("accept".equals(System.getProperty("eula")) && eula.getVisibility() == View.VISIBLE) {
			((JSBridgeEULA) shadowOf(eula).getJavascriptInterface("WebLinkHostEULA")).onAccept();
		}
		run(1000L * Long.getLong("run.seconds", 60));
	}
}

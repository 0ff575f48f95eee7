package com.solrelio.wlhostlib.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import com.solrelio.appbackend.AppBackend;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.service.interfaces.IWLApp;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.weblinkmultilaser.service.WLService;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlhostappmultilaser.analytics.AnalyticsManager;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLWebViewWrapper;
import com.solrelio.wlhostlib.WLWebviewManager;
import com.solrelio.wlmediamanager.WLAudioManager;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web-app host as HostApp starts it, with the app backend stand-in on loopback: the apps are loaded and the
 * host activity shows the home page. A test opens an app, calls its page's JS interfaces as the page would and reads
 * the scripts the host runs in the page (RecordingWebView, in the tests' robolectric.properties, keeps them).
 */
public final class WebApps {
	static final String WEATHER = "com.example.weather";

	final Application app = RuntimeEnvironment.getApplication();
	final AppBackend backend = new AppBackend(new File("stubs/com/solrelio/appbackend/sampleapps"), "key1");
	final WLHost host = WLHost.getInstance();
	final WLWebviewManager webviews;
	final Activity activity;

	/**
	 * weblinkFlags as WEBLINK.init takes them (WEBLINK.FLAG_PRESENTATION for ui mode 2); the plugins are made and
	 * registered as HostApp's, once the host is set up.
	 */
	@SafeVarargs
	WebApps(int weblinkFlags, Supplier<IPlugin>... plugins) throws Exception {
		String url = "http://127.0.0.1:" + backend.start(0) + "/";
		WEBLINK.getInstance().init(app, weblinkFlags);
		host.init(app, false);
		for (Supplier<IPlugin> plugin : plugins) {
			host.getPluginManager().registerPlugin(plugin.get());
		}
		webviews = host.getWebviewManager();
		host.getAppManager().setupBackend(url, "key1");
		host.getAppManager().updateAppInfo(app, false);
		pumpUntil("the apps", () -> host.getAppManager().areAppsAvaialble());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// as MainActivity starts
		AnalyticsManager.getInstance().init(activity);
		webviews.onHostActivityCreate(activity);
		idle();
	}

	/**
	 * The service as WEBLINK sees it once the app is registered: the names of the calls the app makes on it are kept,
	 * and the commands it sends to the head unit; isClientSideKeyboard answers clientKeyboard.
	 */
	public static List<Command> connectHeadUnit(boolean clientKeyboard, List<String> serviceCalls) {
		List<Command> sent = new CopyOnWriteArrayList<Command>();
		IWLApp service = (IWLApp) Proxy.newProxyInstance(IWLApp.class.getClassLoader(), new Class<?>[] { IWLApp.class },
				(proxy, method, args) -> {
					serviceCalls.add(method.getName());
					if (method.getName().equals("onCommandDataReceived")) {
						sent.add(new Command(new DataBuffer((byte[]) args[0], (Integer) args[1], (Integer) args[2])));
					}
					if (method.getName().equals("isClientSideKeyboard")) {
						return clientKeyboard;
					}
					return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
				});
		ReflectionHelpers.setField(WEBLINK.getInstance(), "m_app", service);
		return sent;
	}

	/**
	 * The service process's binders, by the interface name the SDK binds them with; the SDK's ServiceHandler binds them
	 * as it does when the service announces itself.
	 */
	public static void bindService(Object... namesAndBinders) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName service = new ComponentName(app.getPackageName(), "com.solrelio.weblinkmultilaser.service.WLService");
		for (int i = 0; i < namesAndBinders.length; i += 2) {
			Intent intent = new Intent("com.solrelio.weblink.service.interfaces." + namesAndBinders[i]).setComponent(service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service, (IBinder) namesAndBinders[i + 1]);
		}
		ServiceHandler.getInstance().init(app, new Intent()
				.putExtra("com.solrelio.weblinkconstant.EXTRA_PACKAGE_NAME", service.getPackageName())
				.putExtra("com.solrelio.weblinkconstant.EXTRA_CLASS_NAME", service.getClassName()), service.getPackageName());
		idle();
	}

	/**
	 * The service process as HostApp binds it for the host's audio: the app's audio manager reaches the service's
	 * (a media file then plays through the service's audio streams).
	 */
	ServiceController<WLService> bindAudioService() {
		WLAudioManager.getInstance().init(app);
		ServiceController<WLService> service = Robolectric.buildService(WLService.class).create();
		bindService("IWLAudioManager", service.get().onBind(new Intent("com.solrelio.weblink.service.interfaces.IWLAudioManager")));
		return service;
	}

	void stop() {
		// WEBLINK outlives the test: it forgets the service and the host's command handlers
		ReflectionHelpers.setField(WEBLINK.getInstance(), "m_app", null);
		ReflectionHelpers.<List<?>>getField(WEBLINK.getInstance(), "m_commandHandlers").clear();
		ReflectionHelpers.<java.util.Set<?>>getField(WEBLINK.getInstance(), "m_commands").clear();
		ReflectionHelpers.<List<?>>getField(WEBLINK.getInstance(), "m_connectionListeners").clear();
		ReflectionHelpers.setField(WEBLINK.getInstance(), "m_connected", false);
		ServiceManager.getInstance().terminate();
		backend.stop();
		host.terminate();
	}

	/** Opens the app as the head unit does and lets its page finish loading, so every plugin prepares it. */
	WLWebViewWrapper open(String appID) {
		webviews.switchToApp(appID, null);
		idle();
		WLWebViewWrapper webview = webviews.getCurrentWebview();
		loaded(webview);
		return webview;
	}

	/** The page of the view has finished loading. */
	static void loaded(WLWebViewWrapper webview) {
		WebView view = webview.getWebView();
		shadowOf(view).getWebViewClient().onPageFinished(view, webview.getUrl());
		idle();
	}

	/** A call from the page's script to the JS interface of that name. */
	static Object call(WLWebViewWrapper webview, String name, String method, Object... args) throws Exception {
		Object bridge = shadowOf(webview.getWebView()).getJavascriptInterface(name);
		for (Method candidate : bridge.getClass().getMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				candidate.setAccessible(true);
				return candidate.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name + "." + method);
	}

	/** The parameters (as a JSON array) the host passed to the page's callback of that id. */
	static JSONArray awaitCallback(WLWebViewWrapper webview, String callbackID) throws Exception {
		String script = awaitScript(webview, "callFunction('" + callbackID + "'");
		return new JSONArray(script.substring(script.indexOf(", [") + 2, script.lastIndexOf(");")));
	}

	/** Every URL the view was given, the scripts run in its page included, oldest first. */
	static List<String> scripts(WLWebViewWrapper webview) {
		return ((RecordingWebView) Shadow.extract(webview.getWebView())).loaded;
	}

	/** The first script run in the page since the test cleared scripts(webview) that contains the text. */
	static String awaitScript(WLWebViewWrapper webview, String text) throws InterruptedException {
		String[] found = new String[1];
		pumpUntil(text, () -> {
			for (String script : new ArrayList<String>(scripts(webview))) {
				if (script.contains(text)) {
					found[0] = script;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the main looper, as the app's main thread would, until the condition holds. */
	public static void pumpUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}
}

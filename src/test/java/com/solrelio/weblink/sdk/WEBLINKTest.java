/*
 * These tests drive the SDK facade from the service side. Robolectric's bind-service shadow hands
 * the SDK a fake service, and a broadcast then announces a head unit. The service keeps the
 * notification callback the app registers, so each test calls render begin, input, frame, render
 * end and disconnect on it. After each call the test idles the main looper and checks what the
 * app's views, handlers or connection listeners received. The fake app handle records registered
 * commands, activation requests and incoming command bytes. It reassembles commands sent in parts.
 */
package com.solrelio.weblink.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.BrowserCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.service.interfaces.IWLApp;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;
import com.solrelio.weblink.service.interfaces.IWLService;
import com.solrelio.weblink.service.interfaces.WLInputEventParcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WEBLINKTest {

	/** The app's handle in a service that records what the app asks of it. */
	private static class ServiceApp extends IWLApp.Stub {
		/**
		 * These are the command IDs the SDK registered, in order.
		 */
		final List<Integer> commands = new ArrayList<Integer>();
		/**
		 * One entry is added for each activation request, so the list size counts the requests.
		 */
		final List<Integer> activations = new ArrayList<Integer>();
		/**
		 * This holds the last command the app sent, whether it arrived in one call or was
		 * assembled from parts.
		 */
		DataBuffer partial;

		@Override public void registerForCommand(int id) { commands.add(id); }
		@Override public void requestActivation() { activations.add(1); }
		@Override public void requestActivationWithTime(long time) { }
		@Override public void requestDeactivation() { }
		@Override public boolean activateApplicationByAppID(String appID) { return false; }
		@Override public void setKeyboardMode(int type) { }
		@Override public void showKeyboard(IWLInputConnection connection, EditorInfo editorInfo) { }
		@Override public void hideKeyboard() { }
		@Override public boolean isClientSideKeyboard() { return true; }
		@Override public void setUpdatesEnabled(boolean value) { }
		@Override public void requestWaitIndicator(boolean show, long msDelay) { }
		@Override public void markVideoTimestamp(long presentationTimeUs) { }
		@Override public long getVideoPresentationTimeUs() { return -1; }
		@Override public void setEnablePersistentSurface(boolean enable) { }
		/**
		 * A command sent in one call is wrapped as it arrives.
		 */
		@Override public void onCommandDataReceived(byte[] data, int offset, int length) { partial = new DataBuffer(data, offset, length); }
		/**
		 * reset sizes the buffer for the whole command before any part arrives. The following part
		 * calls then append to it.
		 */
		@Override public void onPartialCommandDataStart(int fullSize) { partial = new DataBuffer(); partial.reset(fullSize); }
		@Override public void onPartialCommandDataReceived(byte[] data, int offset, int len) { partial.addBytes(data, offset, len); }
		@Override public int getInterfaceRevision() { return 4; }
	}

	private static class Service extends IWLService.Stub {
		final ServiceApp app = new ServiceApp();
		/**
		 * The callback the SDK registered is stored here, so the tests can play the service's
		 * side.
		 */
		IWLAppNotification notification;
		String appName;

		@Override
		public IWLApp registerApplication(IWLAppNotification notification, String packageName, int pid, String appName) {
			this.notification = notification;
			this.appName = appName;
			return app;
		}

		@Override
		public IWLApp registerWLApplication(IWLAppNotification n, String p, int pid, String a, String u, String b, String v) {
			// Both registration paths keep the notification and app name the same way.
			return registerApplication(n, p, pid, a);
		}

		@Override public void unregisterApplication(IWLAppNotification notification) { }
		@Override public int getClientFeatures() { return 0; }
		@Override public String getClientFeaturesString() { return ""; }
		@Override public int getRenderBackgroundColor() { return 0; }
		@Override public String getHomeAppID() { return "wlhome://"; }
		@Override public void showWaitIndicator(boolean show) { }
		@Override public int getInterfaceRevision() { return 1; }
	}

	/**
	 * This names the service the fake binding answers to. The head-unit broadcast carries its
	 * package and class.
	 */
	private static final ComponentName SERVICE = new ComponentName(
			RuntimeEnvironment.getApplication().getPackageName(), "com.solrelio.weblinkmultilaser.service.WLService");

	@Before
	public void useThePlatformsWindowManager() {
		// a test that ran before in this sandbox may have left its own window manager service
		ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", null);
	}

	/** Starts the SDK with flags, with service as what binding the service gives. */
	private static WEBLINK start(Service service, int flags) {
		Application application = RuntimeEnvironment.getApplication();
		// Any bind to an intent with this action and component receives the fake service.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.solrelio.weblink.service.interfaces.IWLService").setComponent(SERVICE), SERVICE, service);
		WEBLINK weblink = WEBLINK.getInstance();
		weblink.init(application, flags);
		// getInstance returns a shared instance, so a custom UI handler set by another test is
		// cleared before starting.
		weblink.setCustomUIModeHandler(null);
		weblink.start();
		return weblink;
	}

	/** The service announces a head unit. */
	private static void announceHeadUnit() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.solrelio.weblinkconstant.NAME_CONNECTED")
				.putExtra("com.solrelio.weblinkconstant.EXTRA_PACKAGE_NAME", SERVICE.getPackageName())
				.putExtra("com.solrelio.weblinkconstant.EXTRA_CLASS_NAME", SERVICE.getClassName()));
		// Idling lets the broadcast receiver run and the binding complete before the caller checks
		// the connection.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void appIsRegisteredExchangesCommandsAndTakesHeadUnitTouches() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		Service service = new Service();
		WEBLINK weblink = start(service, 0);
		final List<Command> received = new ArrayList<Command>();
		weblink.registerCommandHandler(received::add);
		// Command 18 is registered before any connection. The assertion below shows it is passed
		// to the service when the app registers.
		weblink.registerForCommand(18);
		final List<String> connection = new ArrayList<String>();
		weblink.registerConnectionListener(new WEBLINK.IConnectionListener() {
			@Override public void onClientConnected() { connection.add("connected"); }
			@Override public void onClientDisconnected() { connection.add("disconnected"); }
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<MotionEvent> touches = new ArrayList<MotionEvent>();
		View content = new View(activity) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// The event is copied, because the delivered MotionEvent may be recycled after
				// dispatch.
				touches.add(MotionEvent.obtain(event));
				return true;
			}
		};
		activity.setContentView(content);

		// the service announces a head unit: the app binds it, registers and, being in front, asks to be shown
		announceHeadUnit();
		assertTrue(weblink.isConnectedToClient());
		assertEquals(Arrays.asList("connected"), connection);
		assertNotNull(service.notification);
		assertEquals(application.getPackageName(), service.appName);
		assertEquals(Arrays.asList(18), service.app.commands);
		assertEquals(1, service.app.activations.size());

		// a command that comes in two parts reaches the handlers whole
		byte[] back = new BrowserCommand(0, "from the head unit").getRawCommandData().copy().getData();
		// The command is split after its first 10 bytes. It must reach the handler only once, and
		// whole.
		service.notification.onPartialCommandDataStart(back.length);
		service.notification.onPartialCommandDataReceived(back, 0, 10);
		service.notification.onPartialCommandDataReceived(back, 10, back.length - 10);
		ShadowLooper.idleMainLooper();
		assertEquals(1, received.size());
		assertEquals("from the head unit", new BrowserCommand(received.get(0).getRawCommandData()).getParams());

		// a command too large for one binder call goes to the service in parts
		char[] large = new char[100000];
		Arrays.fill(large, 'a');
		BrowserCommand sent = new BrowserCommand(5, new String(large));
		int size = sent.getRawCommandData().getSize();
		assertTrue(weblink.sendCommand(sent));
		// The part calls fill the buffer on the service side. A matching size and text show that
		// the pieces were put together in order.
		assertEquals(size, service.app.partial.getSize());
		assertEquals(new String(large), new BrowserCommand(service.app.partial).getParams());

		// shown on the head unit (ui mode 1), the window is fitted into 400x240 and a touch there
		// reaches the view at the phone's point
		Surface surface = new Surface(new SurfaceTexture(false));
		service.notification.onRenderBegin(surface, 1, 400, 240);
		ShadowLooper.idleMainLooper();
		assertTrue(weblink.isProjectionActive());
		assertEquals(1, weblink.getUiMode());
		View decor = activity.getWindow().getDecorView();
		// The window is scaled so that head-unit points map onto the phone's decor view. For
		// example, an 800x480 decor gives a scale of 2, so the touch at (100, 50) lands at (200,
		// 100) minus the view's screen position.
		float scale = Math.max(decor.getWidth() / 400f, decor.getHeight() / 240f);
		service.notification.onWLInputEvent(new WLInputEventParcelable(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0)));
		ShadowLooper.idleMainLooper();
		assertEquals(1, touches.size());
		int[] location = new int[2];
		content.getLocationOnScreen(location);
		// A tolerance of 0.5 allows for rounding in the scaled coordinates.
		assertArrayEquals(new float[]{100 * scale - location[0], 50 * scale - location[1]},
				new float[]{touches.get(0).getX(), touches.get(0).getY()}, 0.5f);

		// the head unit goes away
		service.notification.onDisconnectFromService();
		ShadowLooper.idleMainLooper();
		assertFalse(weblink.isProjectionActive());
		assertFalse(weblink.isConnectedToClient());
		assertEquals(Arrays.asList("connected", "disconnected"), connection);
		surface.release();
	}

	@Test
	public void presentationModeGivesTheHandlerTheHeadUnitsDisplay() throws Exception {
		Service service = new Service();
		WEBLINK weblink = start(service, WEBLINK.FLAG_PRESENTATION);
		final List<MotionEvent> touches = new ArrayList<MotionEvent>();
		final Presentation[] shown = new Presentation[1];
		weblink.setCustomUIModeHandler(new IWLCustomUIModeHandler() {
			@Override
			public void onProjectionStarted(int uiMode, Display display, int width, int height) {
				// The presentation uses the display the SDK passes in, which is checked below
				// against getPresentationDisplay.
				shown[0] = new Presentation(RuntimeEnvironment.getApplication(), display);
				// A private presentation window type is used for the display handed over by the
				// SDK.
				shown[0].getWindow().setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
				shown[0].setContentView(new View(shown[0].getContext()) {
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						touches.add(MotionEvent.obtain(event));
						return true;
					}
				});
				shown[0].show();
			}

			@Override public void onProjectionStopped() { shown[0].dismiss(); }
			@Override public boolean onDraw(Canvas canvas) { return false; }
			@Override public boolean onInputEvent(InputEvent event) { return false; }
			@Override public void onKeyboardStateChanged(boolean shown) { }
		});
		announceHeadUnit();

		Surface surface = new Surface(new SurfaceTexture(false));
		service.notification.onRenderBegin(surface, 2, 400, 240);
		ShadowLooper.idleMainLooper();
		assertEquals(2, weblink.getUiMode());
		Display display = weblink.getPresentationDisplay();
		assertEquals(display, shown[0].getDisplay());
		// The presentation's window is laid out at the head unit's 400 pixel width.
		assertEquals(400, shown[0].getWindow().getDecorView().getWidth());

		service.notification.onWLInputEvent(new WLInputEventParcelable(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 60, 0)));
		ShadowLooper.idleMainLooper();
		assertEquals(1, touches.size());
		// The raw x stays at 120, so in presentation mode the touch reaches the view without
		// scaling.
		assertEquals(120, touches.get(0).getRawX(), 0.5f);

		// Ending the render calls onProjectionStopped, which dismisses the presentation. The
		// display reads as null afterwards.
		service.notification.onRenderEnd(2);
		ShadowLooper.idleMainLooper();
		assertFalse(shown[0].isShowing());
		assertEquals(null, weblink.getPresentationDisplay());
		service.notification.onDisconnectFromService();
		ShadowLooper.idleMainLooper();
		surface.release();
	}

	@Test
	public void framesKeepBeingDrawnWhileThePhonesUiIsHidden() throws Exception {
		Service service = new Service();
		WEBLINK weblink = start(service, 0);
		final int[] draws = new int[1];
		weblink.setCustomUIModeHandler(new IWLCustomUIModeHandler() {
			@Override public void onProjectionStarted(int uiMode, Display display, int width, int height) { }
			@Override public void onProjectionStopped() { }
			@Override public boolean onDraw(Canvas canvas) { draws[0]++; return true; }
			@Override public boolean onInputEvent(InputEvent event) { return false; }
			@Override public void onKeyboardStateChanged(boolean shown) { }
		});
		announceHeadUnit();
		Surface surface = new Surface(new SurfaceTexture(false));
		service.notification.onRenderBegin(surface, 0, 400, 240);
		ShadowLooper.idleMainLooper();
		// Render begin in ui mode 0 draws exactly one frame through the handler.
		assertEquals(1, draws[0]);

		// the phone's UI is hidden (the app went to the background): the head unit still gets frames
		RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		service.notification.onRenderFrame();
		ShadowLooper.idleMainLooper();
		// The count is taken before cleanup, so draws caused by ending the render do not change
		// the result.
		int drawn = draws[0];

		// This clears the memory level recorded by onTrimMemory before the projection is ended.
		weblink.resetMemoryLevel();
		service.notification.onRenderEnd(0);
		service.notification.onDisconnectFromService();
		ShadowLooper.idleMainLooper();
		surface.release();
		// Two draws means one at render begin and one for the frame requested while the phone's UI
		// was hidden.
		assertEquals(2, drawn);
	}

	/** An activity drawn for the head unit while the phone shows the lock screen. */
	public static class OffscreenActivity extends Activity implements IWLOffscreenActivity {
		/** Projection recreates the activity: the touches of every instance. */
		static final List<MotionEvent> s_touches = new ArrayList<MotionEvent>();
		/**
		 * onCreate updates this field, so it always points at the most recent instance.
		 */
		static OffscreenActivity s_current;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			s_current = this;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			s_touches.add(MotionEvent.obtain(event));
			return true;
		}
	}

	@Test
	public void offscreenModeLocksThePhoneAndLaysTheActivityOutForTheHeadUnit() throws Exception {
		Service service = new Service();
		WEBLINK weblink = start(service, WEBLINK.FLAG_OFFSCREEN);
		// The activity exists before the head unit is announced, so offscreen mode has an activity
		// to recreate.
		Robolectric.buildActivity(OffscreenActivity.class).setup();
		announceHeadUnit();

		Surface surface = new Surface(new SurfaceTexture(false));
		service.notification.onRenderBegin(surface, 3, 400, 240);
		ShadowLooper.idleMainLooper();
		assertEquals(3, weblink.getUiMode());
		// The latest dialog shown is the lock screen, as its connection status view confirms.
		Dialog lockScreen = ShadowDialog.getLatestDialog();
		assertTrue(lockScreen.isShowing());
		assertNotNull(lockScreen.findViewById(R.id.tvConnectionStatus));
		// the recreated activity is laid out at the head unit's size
		assertEquals(400, OffscreenActivity.s_current.getWindow().getDecorView().getWidth());

		// a touch on the phone does not reach the activity, one from the head unit does
		OffscreenActivity.s_current.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 150, 0));
		service.notification.onWLInputEvent(new WLInputEventParcelable(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 210, 160, 0)));
		ShadowLooper.idleMainLooper();
		assertEquals(1, OffscreenActivity.s_touches.size());
		// The raw x of 210 arrives unscaled from the head unit.
		assertEquals(210, OffscreenActivity.s_touches.get(0).getRawX(), 0.5f);

		service.notification.onRenderEnd(3);
		ShadowLooper.idleMainLooper();
		// Ending offscreen rendering dismisses the lock screen dialog.
		assertFalse(lockScreen.isShowing());
		service.notification.onDisconnectFromService();
		ShadowLooper.idleMainLooper();
		surface.release();
	}
}

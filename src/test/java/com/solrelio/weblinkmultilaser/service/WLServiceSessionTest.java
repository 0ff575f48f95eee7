/*
 * Robolectric tests that drive the service through HeadUnitSession, which connects a simulated
 * head unit to it. Each test sends commands or text actions from the head unit side and checks
 * what the head unit receives in its received queue, or what the service's AIDL interfaces report.
 * Frames arrive as FillRectangleCommands that HeadUnit.decodeFrame turns into pixel arrays. Those
 * pixels come from the ShadowGpu shadows listed in @Config, so colours drawn by real views can be
 * checked. WebApps.pumpUntil repeats a condition under a description until it holds, and the
 * 30-second test timeouts bound that wait.
 */
package com.solrelio.weblinkmultilaser.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.IWindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.window.WindowContextInfo;

import com.solrelio.headunit.HeadUnit;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.core.audioconfig.WLAudioChannelMapping;
import com.solrelio.weblink.core.clientactions.EClientResponse;
import com.solrelio.weblink.core.commandhandling.AudioChannelConfigCommand;
import com.solrelio.weblink.core.commandhandling.AudioChannelDataCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.FillRectangleCommand;
import com.solrelio.weblink.core.commandhandling.PingCommand;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.core.commandhandling.StartAudioChannelCommand;
import com.solrelio.weblink.core.commandhandling.SyncSessionTimeCommand;
import com.solrelio.weblink.core.commandhandling.TouchCommand;
import com.solrelio.weblink.core.commandhandling.VideoConfigCommand;
import com.solrelio.weblink.core.commandhandling.VideoControlCommand;
import com.solrelio.weblink.core.commandhandling.VirtualConnectionDataCommand;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.service.interfaces.IClientActionRequestManager;
import com.solrelio.weblink.service.interfaces.IClientActionStatusNotification;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionHandler;
import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionNotification;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboardManager;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_GermanIME;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;
import com.solrelio.wlhostlib.plugins.WebApps;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Head-unit sessions with the service: each test is one job, from the stand-in's side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w400dp-h240dp-mdpi",
		shadows = {ShadowGpu.Texture.class, ShadowGpu.CanvasSurface.class, ShadowGpu.Gl.class})
public class WLServiceSessionTest {
	// The alpha byte is FF, so ShadowGpu's compositing copies the app's pixels into frames instead
	// of skipping them.
	private static final int APP_COLOR = 0xFF00C853;
	// This equals the request code the permission manager in grantPermissionsBut gives the overlay
	// action: its index 0 plus 1.
	private static final int OVERLAY_PERMISSION = 1;

	// One session per test, closed in tearDown. It is still null when a test fails before creating
	// it.
	private HeadUnitSession m_session;

	/** An app's activity: one view in the app's colour; it keeps the touches its window gets. */
	public static class AppActivity extends Activity {
		final List<MotionEvent> touches = new CopyOnWriteArrayList<MotionEvent>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate; with no title bar, the content view fills the window, so
			// frame pixels inside the app's area carry APP_COLOR.
			setTheme(android.R.style.Theme_NoTitleBar);
			super.onCreate(savedInstanceState);
			View content = new View(this);
			content.setBackgroundColor(APP_COLOR);
			setContentView(content);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// A copy is kept, since the framework may recycle the dispatched event after dispatch.
			touches.add(MotionEvent.obtain(event));
			return super.dispatchTouchEvent(event);
		}
	}

	@Before
	public void setUp() {
		// a test that ran before in this sandbox may have left its own window manager service
		ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", null);
		// Process.myPid() then returns 4242, which startApp compares with the service's active app
		// pid.
		ShadowProcess.setPid(4242);
	}

	@After
	public void tearDown() throws Exception {
		if (m_session != null) {
			m_session.close();
		}
	}

	/** Waits for a frame, as the stand-in decodes it, with the colour at x, y. */
	private void awaitFrameWith(int x, int y, int color) throws InterruptedException {
		// Each check drains the whole queue, so frames without the colour, and any commands that
		// are not frames, are dropped for good. Pixel (x, y) sits at index y * WIDTH + x; for
		// example, (100, 100) with a width of 800 is index 80100.
		WebApps.pumpUntil("a frame with " + Integer.toHexString(color), () -> {
			Command command;
			while ((command = m_session.received.poll()) != null) {
				if (command.getCommandID() == FillRectangleCommand.ID) {
					int[] pixels = HeadUnit.decodeFrame(new FillRectangleCommand(command.getRawCommandData()));
					if (pixels[y * HeadUnitSession.WIDTH + x] == color) {
						return true;
					}
				}
			}
			return false;
		});
	}

	@Test(timeout = 30000)
	public void theServerAnswersTheHeadUnitsIdentityAndVideoConfig() throws Exception {
		m_session = new HeadUnitSession();
		// connect returns the service's answer, which must parse as a video config carrying the
		// encoding value passed in.
		Command answer = m_session.connect(8);
		String identity = m_session.servicePrivate.getPeerDeviceIdentity();
		assertTrue(identity, identity.contains("\"head-unit-stand-in\""));
		assertEquals(8, new VideoConfigCommand(answer.getRawCommandData()).getFrameEncoding());
	}

	@Test(timeout = 30000)
	public void framesShowTheLockScreenDrawnFromItsLayoutWhileThePhoneIsLocked() throws Exception {
		// The keyguard then counts as locked, and the service is expected to draw the lock screen,
		// whose card colour fills the frame's centre pixel.
		shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
				.setinRestrictedInputMode(true);
		m_session = new HeadUnitSession();
		m_session.connect(8);
		awaitFrameWith(HeadUnitSession.WIDTH / 2, HeadUnitSession.HEIGHT / 2,
				RuntimeEnvironment.getApplication().getColor(R.color.service_card));
	}

	@Test(timeout = 30000)
	public void aNewVideoSizeRedrawsTheLockScreenAtThatSize() throws Exception {
		shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
				.setinRestrictedInputMode(true);
		m_session = new HeadUnitSession();
		m_session.connect(8);
		// only the width changes
		m_session.headUnit.send(new VideoConfigCommand(1024, HeadUnitSession.HEIGHT, 1024, HeadUnitSession.HEIGHT, 8, ""));
		final int card = RuntimeEnvironment.getApplication().getColor(R.color.service_card);
		WebApps.pumpUntil("a wide frame with the lock screen over its width", () -> {
			// Commands are taken one at a time. Frames of the old size fail the length check and
			// the wait continues.
			Command command = m_session.received.poll();
			if (command == null || command.getCommandID() != FillRectangleCommand.ID) {
				return false;
			}
			// a frame the old encoder finished after the change is labelled with the new size
			int[] pixels = HeadUnit.decodeFrame(new FillRectangleCommand(command.getRawCommandData()));
			// Pixel x = 900 of the middle row lies near the right end of a 1024-wide row, so the
			// card must reach across the new width.
			return pixels != null && pixels.length == 1024 * HeadUnitSession.HEIGHT
					&& pixels[HeadUnitSession.HEIGHT / 2 * 1024 + 900] == card;
		});
	}

	/**
	 * Connects the head unit and starts an app with the SDK, which is then shown on it: by its
	 * activity coming to the front, or without one (a window of its own would sit among the
	 * service's windows here, where both share the process) by asking for it.
	 */
	private AppActivity startApp(boolean withActivity) throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		// past the moment after an unlock in which the lock screen still shows
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

		WEBLINK weblink = WEBLINK.getInstance();
		// The SDK is initialised with the session's app context and then started. A null custom UI
		// mode handler is set before start.
		weblink.init(m_session.app, 0);
		weblink.setCustomUIModeHandler(null);
		weblink.start();
		AppActivity activity = null;
		if (withActivity) {
			// setup() takes the activity through create, start, resume and making it visible,
			// which brings it to the front.
			activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		} else {
			// Activation is requested only once the service lists at least one registered app.
			WebApps.pumpUntil("the app to register", () -> registeredApps() > 0);
			weblink.requestActivation();
		}
		// Both paths end when the service's active app pid equals this process's pid, 4242 from
		// setUp.
		WebApps.pumpUntil("the app to be active", () -> activePid() == Process.myPid());
		return activity;
	}

	@Test(timeout = 30000)
	public void anSdkAppIsShownTakesTouchesAndSendsCommands() throws Exception {
		AppActivity activity = startApp(true);
		WEBLINK weblink = WEBLINK.getInstance();
		awaitFrameWith(100, 100, APP_COLOR);

		// the window is fitted into the head unit's 800x480, so a touch there is scaled to the phone
		View decor = activity.getWindow().getDecorView();
		// For example, a 400x240 decor gives scale = max(0.5, 0.5) = 0.5, and the touch at 200,
		// 100 is expected at 100, 50 on the phone, within half a pixel.
		float scale = Math.max(decor.getWidth() / 800f, decor.getHeight() / 480f);
		m_session.headUnit.send(new TouchCommand(0, 0, 200, 100));
		WebApps.pumpUntil("the touch to reach the app", () -> !activity.touches.isEmpty());
		assertArrayEquals(new float[] {200 * scale, 100 * scale},
				new float[] {activity.touches.get(0).getX(), activity.touches.get(0).getY()}, 0.5f);

		// A command sent by the app through the SDK must arrive at the head unit unchanged.
		assertTrue(weblink.sendCommand(new SetCurrentAppCommand("app://from-the-app", "")));
		assertEquals("app://from-the-app",
				new SetCurrentAppCommand(m_session.await(SetCurrentAppCommand.ID).getRawCommandData()).getAppID());
	}

	@Test(timeout = 30000)
	public void theAppsTextFieldGetsTheHeadUnitKeyboardAndItsTaps() throws Exception {
		// This must run before the keyboard window is created; setUp clears the replaced window
		// manager service again for the next test.
		useADisplayAreaForInputWindows();
		startApp(false);
		EditText field = new EditText(m_session.app);
		// The colours of the first app frame serve as a baseline: a later frame with any colour
		// outside this set shows the keyboard.
		Set<Integer> appColors = colors(awaitFrame());
		// the host chooses the keyboard and may draw over other apps
		ShadowSettings.setCanDrawOverlays(true);
		IWLKeyboardManager keyboards = m_session.servicePrivate.getKeyboardManager();
		assertTrue(keyboards.setCurrentKeyboard("EnglishIME"));

		WEBLINK.getInstance().showKeyboard(field, false);
		// An empty queue gives an empty colour set, which the baseline always contains, so the
		// wait continues.
		WebApps.pumpUntil("a frame with the keyboard", () -> !appColors.containsAll(colors(m_session.received.poll())));

		// a tap on the head unit where the overlay shows the "h" key
		InputMethodService ime = WLKeyboardManager.getInstance().getInputMethodService();
		Keyboard.Key key = findKey(ime.getWindow().getWindow().getDecorView(), 'h');
		Object overlay = ReflectionHelpers.getField(WLServiceImpl.getInstance(), "m_keyboardOverlay");
		float scaleX = ReflectionHelpers.getField(overlay, "m_scaleX");
		float scaleY = ReflectionHelpers.getField(overlay, "m_scaleY");
		int offsetY = ReflectionHelpers.getField(overlay, "m_offsetY");
		// The head unit touch is the key's centre divided by the overlay's scale, with offsetY
		// added to y first. For example, a key at x 40, width 20, with scaleX 0.5 gives (40 + 10)
		// / 0.5 = 100. The overlay fields are read by name, so renaming them breaks this test.
		m_session.headUnit.perform("touch:" + Math.round((key.x + key.width / 2f) / scaleX) + ","
				+ Math.round((key.y + key.height / 2f + offsetY) / scaleY));
		WebApps.pumpUntil("the key's letter in the field", () -> field.getText().toString().equals("h"));

		assertTrue(keyboards.setCurrentKeyboard("GermanIME"));
		assertEquals("GermanIME", keyboards.getCurrentKeyboard());
		// Changing the current keyboard must also change the class of the running input method
		// service.
		assertTrue(WLKeyboardManager.getInstance().getInputMethodService() instanceof WLKeyboard_GermanIME);
	}

	@Test(timeout = 30000)
	public void pingAndSessionTimeAreAnswered() throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		m_session.headUnit.send(new PingCommand());
		PingCommand pong = new PingCommand(m_session.await(PingCommand.ID).getRawCommandData());
		// The answer to a ping is the ping itself, marked as a response.
		assertTrue(pong.isResponse());
		m_session.headUnit.send(new SyncSessionTimeCommand(123456789L, 0));
		SyncSessionTimeCommand time = new SyncSessionTimeCommand(m_session.await(SyncSessionTimeCommand.ID).getRawCommandData());
		assertEquals(123456789L, time.getCurrentClientTime());
		// The client time is echoed back, and the server time must be within 1000 ms of the uptime
		// clock.
		assertEquals(SystemClock.uptimeMillis(), time.getServerTime(), 1000);
	}

	@Test(timeout = 30000)
	public void videoControlPausesAndResumesTheFrames() throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		// the loading spinner turns, so frames keep coming
		m_session.servicePrivate.setShowLoadingScreen(true);
		m_session.servicePrivate.setDisplayLoadingScreen(true);
		awaitFrame();

		m_session.headUnit.send(videoControl(1));
		// commands are handled in order: once the ping is answered, the pause is done
		m_session.headUnit.send(new PingCommand());
		m_session.await(PingCommand.ID);
		// The first sleep lets frames already on their way arrive before the queue is cleared. No
		// frame may then arrive in the next 500 ms. The test depends on these timings.
		Thread.sleep(300);
		m_session.received.clear();
		Thread.sleep(500);
		for (Command command : m_session.received) {
			assertFalse(command.getCommandID() == FillRectangleCommand.ID);
		}

		m_session.headUnit.send(videoControl(0));
		awaitFrame();
	}

	private static Command videoControl(int action) {
		// A command with a 4-byte payload; the action int is written at byte 8 of the raw data,
		// where this test places that payload. videoControl(1) pauses frames and videoControl(0)
		// resumes them.
		Command command = new Command(VideoControlCommand.ID, 4);
		command.getRawCommandData().putInt(8, action);
		return command;
	}

	@Test(timeout = 30000)
	public void theHeadUnitsRestrictionLevelReachesTheApps() throws Exception {
		startApp(false);
		final List<EDriverRestrictionLevel> levels = new CopyOnWriteArrayList<EDriverRestrictionLevel>();
		// The list is a CopyOnWriteArrayList because notifications may be added while the pumping
		// condition reads it.
		DriverDistractionManager.getInstance().registerNotification(levels::add);
		m_session.headUnit.perform("browser:5:major");
		WebApps.pumpUntil("the new level", () -> levels.contains(EDriverRestrictionLevel.DRL_MAJOR));
		assertEquals(EDriverRestrictionLevel.DRL_MAJOR, DriverDistractionManager.getInstance().getCurrentRestrictionLevel());
	}

	@Test(timeout = 30000)
	public void virtualConnectionDataGoesBothWaysWhileAHeadUnitIsAttached() throws Exception {
		m_session = new HeadUnitSession();
		// The service hands out interfaces by name, and the binder is wrapped here as the virtual
		// connection handler.
		IWLVirtualConnectionHandler handler = IWLVirtualConnectionHandler.Stub.asInterface(m_session.bind("IWLVirtualConnectionHandler"));
		final List<String> toApp = new CopyOnWriteArrayList<String>();
		handler.registerNotification(new IWLVirtualConnectionNotification.Stub() {
			@Override public void onTransportAttached() { toApp.add("attached"); }
			@Override public void onTransportDetached() { toApp.add("detached"); }
			@Override public void onVirtualConnectionClosed(byte[] from, byte[] to) { }

			@Override
			public boolean onVirtualConnectionData(byte[] from, byte[] to, byte[] data) {
				toApp.add(new String(data));
				return true;
			}
		});
		// IPv4 addresses: family 2, four address bytes, the port
		byte[] app = {0, 2, 127, 0, 0, 1, 0x1F, (byte) 0x90};
		byte[] headUnit = {0, 2, 10, 0, 0, 7, 0x00, 0x50};
		// no head unit yet: nothing is attached and data cannot go
		assertFalse(handler.sendVirtualConnectionData(app, headUnit, "lost".getBytes()));

		m_session.connect(8);
		WebApps.pumpUntil("the transport", () -> toApp.contains("attached"));
		// Once the transport is attached, sending must succeed and reach the head unit with the
		// same addresses and data.
		assertTrue(handler.sendVirtualConnectionData(app, headUnit, "to the head unit".getBytes()));
		VirtualConnectionDataCommand sent = new VirtualConnectionDataCommand(
				m_session.await(VirtualConnectionDataCommand.ID).getRawCommandData());
		assertArrayEquals(app, sent.getFromAddress());
		assertArrayEquals(headUnit, sent.getToAddress());
		assertEquals("to the head unit", new String(sent.getData()));

		m_session.headUnit.send(new VirtualConnectionDataCommand(headUnit, app, "to the app".getBytes()));
		WebApps.pumpUntil("the data at the app", () -> toApp.contains("to the app"));
		// The exact list also shows that no detach was reported and that the data the app sent was
		// not echoed back to it.
		assertEquals(Arrays.asList("attached", "to the app"), toApp);
	}

	@Test(timeout = 30000)
	public void aClientActionReachesTheHeadUnitAndItsAnswerComesBack() throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		IClientActionRequestManager actions = m_session.servicePrivate.getClientActionRequestManager();
		final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
		int request = actions.canLaunchURI(m_session.app.getPackageName(), "wlapp://maps", new IClientActionStatusNotification.Stub() {
			@Override
			public void onClientActionStatus(int requestId, int code) {
				statuses.add(requestId);
				statuses.add(code);
			}
		});
		// A request id of zero or more means the request was accepted; the same id must come back
		// with the head unit's answer code.
		assertTrue(request >= 0);
		WebApps.pumpUntil("the head unit's answer", () -> !statuses.isEmpty());
		assertEquals(Arrays.asList(request, EClientResponse.CR_CAN_LAUNCH.getCode()), statuses);
	}

	@Test(timeout = 30000)
	public void anAudioStreamReachesTheHeadUnit() throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		// the head unit plays music from channel 1, which it opens
		WLAudioFormat format = new WLAudioFormat(EAudioCodec.AC_PCM, 2, 16, 44100);
		// Channel 1 is mapped to the music stream with output type AOT_WLClient, using the same
		// format the app's stream uses below.
		m_session.headUnit.send(new AudioChannelConfigCommand(Arrays.asList(new WLAudioChannelMapping(
				1, format, EAudioOutputType.AOT_WLClient, Arrays.asList(AudioManager.STREAM_MUSIC)))));
		m_session.headUnit.send(new StartAudioChannelCommand(1));
		// Commands are handled in order, so the answered ping shows that the channel config and
		// start were handled before the stream is opened.
		m_session.headUnit.send(new PingCommand());
		m_session.await(PingCommand.ID);
		IWLAudioManager audio = IWLAudioManager.Stub.asInterface(m_session.bind("IWLAudioManager"));
		IWLAudioStream stream = audio.startAudioStream(m_session.app.getPackageName(), AudioManager.STREAM_MUSIC,
				format, EAudioFocusState.AF_Gain_Exclusive,
				new IWLAudioStreamNotificationService.Stub() {
					@Override public void onAudioFocusChanged(IWLAudioStream source, EAudioFocusState newFocus) { }
					@Override public void onAudioStreamStarted(int channelID, WLAudioFormat format, IWLAudioStream stream) { }
					@Override public void onAudioStreamClosed(int channelID, IWLAudioStream stream, int reason) { }
				});
		assertEquals(EAudioFocusState.AF_Gain_Exclusive, audio.requestAudioFocus(m_session.app.getPackageName(), stream));
		byte[] pcm = new byte[4096];
		stream.writeData(pcm, 0, pcm.length);
		// Writing data is what produces the channel start and then the audio data the head unit
		// awaits, both for channel 1.
		assertEquals(1, new StartAudioChannelCommand(m_session.await(StartAudioChannelCommand.ID).getRawCommandData()).getChannelID());
		AudioChannelDataCommand data = new AudioChannelDataCommand(m_session.await(AudioChannelDataCommand.ID).getRawCommandData());
		assertEquals(1, data.getChannelID());
	}

	@Test(timeout = 30000)
	public void closingTheHeadUnitsSocketIsReportedToTheHost() throws Exception {
		m_session = new HeadUnitSession();
		final List<String> events = new CopyOnWriteArrayList<String>();
		m_session.servicePrivate.setListener(new IWLServicePrivateNotification.Stub() {
			@Override public boolean onActivationRequested(int pid) { return true; }
			@Override public void onApplicationRegistered(int pid) { }
			@Override public void onApplicationUnregistered(int pid) { }
			@Override public void onApplicationActivated(int pid) { }
			@Override public void onApplicationDeactivated(int pid) { }
			@Override public void onApplicationDied(int pid) { }
			// Only the connection events are recorded; activation requests are always allowed.
			@Override public void onConnectionEstablished() { events.add("established"); }
			@Override public void onConnectionClosed() { events.add("closed"); }
			@Override public void onAppStartRequested(String appID) { }
		});
		m_session.connect(8);
		m_session.closeSocket();
		WebApps.pumpUntil("the close", () -> events.contains("closed"));
		// The exact order is checked, and the service must no longer report a connected client.
		assertEquals(Arrays.asList("established", "closed"), events);
		assertFalse(m_session.servicePrivate.isWLClientConnected());
	}

	@Test(timeout = 30000)
	public void mirroringAsksTheHostForAMissingPermissionWithAPopupOnTheHeadUnit() throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		// Only the overlay permission is denied. Mirroring must fail, request exactly that code,
		// and a later frame must show the popup colour.
		List<Integer> requested = grantPermissionsBut(OVERLAY_PERMISSION);
		assertFalse(m_session.servicePrivate.startAppMirroring(new Intent()));
		assertEquals(Arrays.asList(OVERLAY_PERMISSION), requested);
		WebApps.pumpUntil("the permission popup", () -> colors(m_session.received.poll()).contains(popupColor()));
	}

	/**
	 * With the permissions granted, mirroring goes on to the screen capture, which needs a phone
	 * screen and the user's consent: here there is none, so the head unit shows the failure popup.
	 */
	@Test(timeout = 30000)
	public void mirroringWithoutAScreenCaptureShowsTheFailureOnTheHeadUnit() throws Exception {
		m_session = new HeadUnitSession();
		m_session.connect(8);
		// -1 matches none of the request codes 1 to 3, so every permission counts as granted and
		// no request may be made.
		List<Integer> requested = grantPermissionsBut(-1);
		assertFalse(m_session.servicePrivate.startAppMirroring(new Intent().putExtra("mirroring_launch_app_id", "app")));
		assertEquals(Arrays.asList(), requested);
		assertFalse(m_session.servicePrivate.isAppMirroringStarted());
		WebApps.pumpUntil("the failure popup", () -> colors(m_session.received.poll()).contains(popupColor()));
	}

	private static int popupColor() {
		return RuntimeEnvironment.getApplication().getColor(R.color.service_popup);
	}

	/**
	 * The host's permission manager: each optional permission has a request code, all but the
	 * denied one are granted, and the requests the service makes are kept.
	 */
	private List<Integer> grantPermissionsBut(final int denied) throws Exception {
		final List<Integer> requested = new CopyOnWriteArrayList<Integer>();
		final List<String> permissions = Arrays.asList(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Settings.ACTION_ACCESSIBILITY_SETTINGS, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		m_session.servicePrivate.setPermissionManager((IPermissionManager) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {IPermissionManager.class}, (proxy, method, args) -> {
					// The proxy answers by method name. Request codes are index + 1, so the three
					// actions get 1, 2 and 3, and an unlisted action gets 0. A permission is
					// granted unless its code equals the denied one. Requests are recorded, and
					// other methods return null.
					switch (method.getName()) {
						case "getOptionalPermissionRequestCode":
							return permissions.indexOf(args[0]) + 1;
						case "checkOptionalPermission":
							return !args[0].equals(denied);
						case "requestOptionalPermission":
							requested.add((Integer) args[0]);
							return null;
						default:
							return null;
					}
				}));
		return requested;
	}

	/** The next frame the stand-in receives. */
	private Command awaitFrame() throws InterruptedException {
		return m_session.await(FillRectangleCommand.ID);
	}

	/** The colours in a frame, none for a command that is no frame. */
	private static Set<Integer> colors(Command command) {
		Set<Integer> colors = new HashSet<Integer>();
		// A null command, or one that is not a frame, gives an empty set, which the wait loops
		// above rely on.
		if (command != null && command.getCommandID() == FillRectangleCommand.ID) {
			for (int pixel : HeadUnit.decodeFrame(new FillRectangleCommand(command.getRawCommandData()))) {
				colors.add(pixel);
			}
		}
		return colors;
	}

	// A depth-first search of the view tree. In a KeyboardView, the first key whose primary code
	// equals the given character is returned; if no key matches anywhere, the result is null.
	private static Keyboard.Key findKey(View view, int code) {
		if (view instanceof KeyboardView) {
			for (Keyboard.Key key : ((KeyboardView) view).getKeyboard().getKeys()) {
				if (key.codes[0] == code) {
					return key;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Keyboard.Key key = findKey(((ViewGroup) view).getChildAt(i), code);
			if (key != null) {
				return key;
			}
		}
		return null;
	}

	/** The window manager gives input windows a display area, as a phone's does. */
	public static void useADisplayAreaForInputWindows() {
		// The current service is captured first, so the proxy can forward every other call to it.
		// attachWindowContextToDisplayArea instead answers with the app's configuration.
		final IWindowManager windowManager = WindowManagerGlobal.getWindowManagerService();
		final WindowContextInfo displayArea = new WindowContextInfo(
				RuntimeEnvironment.getApplication().getResources().getConfiguration(), 0);
		ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", Proxy.newProxyInstance(
				WLServiceSessionTest.class.getClassLoader(), new Class<?>[] {IWindowManager.class},
				(proxy, method, args) -> method.getName().equals("attachWindowContextToDisplayArea")
						? displayArea : method.invoke(windowManager, args)));
	}

	// A failing remote call is rethrown as an AssertionError, which fails the test at once.
	private int registeredApps() {
		try {
			return m_session.servicePrivate.getRegisteredApps().length;
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	// Same as registeredApps: a failing remote call becomes an AssertionError.
	private int activePid() {
		try {
			return m_session.servicePrivate.getActiveApp();
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}
}

/*
 * Robolectric tests of the private audio manager against a head unit reached over loopback TCP.
 * setUp creates the WLService and initialises the manager with 44.1 kHz stereo PCM and the default
 * channel config. connect wires a ConnectionManager server to the manager and opens a plain socket
 * as the head unit. A reader thread parses every command that socket receives into a queue, and
 * next waits on that queue for a given ID, so the assertions check what goes over the wire. The
 * tests open head-unit channel 3, play streams through the binder interfaces or the Android-style
 * track and focus wrappers, and check focus changes, the ducked mix and the start, data and stop
 * commands. Each connected test runs disconnect in a finally block.
 */
package com.solrelio.weblinkmultilaser.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.connectionmethods.ServerSocketConnectionMethod;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.WLConnectionManager;
import com.solrelio.weblink.core.WLScenarioConnection;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.core.audioconfig.WLAudioChannelMapping;
import com.solrelio.weblink.core.commandhandling.AudioChannelConfigCommand;
import com.solrelio.weblink.core.commandhandling.AudioChannelDataCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.StartAudioChannelCommand;
import com.solrelio.weblink.core.commandhandling.StopAudioChannelCommand;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblinkmultilaser.audio.output.EChannelStatus;
import com.solrelio.weblinkmultilaser.service.WLService;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlhostlib.plugins.WebApps;
import com.solrelio.wlmediamanager.wrapper.WLAndroidAudioManager;
import com.solrelio.wlmediamanager.wrapper.WLAudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WLAudioManagerPrivateTest {

	/**
	 * 16-bit stereo PCM at 44100 Hz: one frame is 4 bytes, so 32000 bytes are 8000 frames, about
	 * 181 ms.
	 */
	private static final WLAudioFormat PCM = new WLAudioFormat(EAudioCodec.AC_PCM, 2, 16, 44100);

	/** Focus states each stream was told, in order. */
	private final Map<IWLAudioStream, List<EAudioFocusState>> m_focus = new ConcurrentHashMap<IWLAudioStream, List<EAudioFocusState>>();
	/**
	 * Only focus changes are recorded. The map is concurrent and each list synchronized so that a
	 * callback can record from a thread other than the test's.
	 */
	private final IWLAudioStreamNotificationService m_listener = new IWLAudioStreamNotificationService.Stub() {
		@Override
		public void onAudioFocusChanged(IWLAudioStream source, EAudioFocusState newFocus) {
			focusOf(source).add(newFocus);
		}

		@Override
		public void onAudioStreamStarted(int channelID, WLAudioFormat format, IWLAudioStream stream) {
		}

		@Override
		public void onAudioStreamClosed(int channelID, IWLAudioStream stream, int reason) {
		}
	};

	private List<EAudioFocusState> focusOf(IWLAudioStream stream) {
		// putIfAbsent followed by get keeps exactly one list per stream even if two threads ask at
		// once.
		m_focus.putIfAbsent(stream, Collections.synchronizedList(new ArrayList<EAudioFocusState>()));
		return m_focus.get(stream);
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the OS choose an unused port; the socket closes on return so the
		// server can bind that port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Builds frames of 16-bit little-endian samples that all hold one value. Each 4-byte frame
	 * holds it twice, so both stereo channels carry it, or two mono frames do; pcm(1000, 8000) is
	 * 32000 bytes.
	 */
	private static byte[] pcm(int sample, int frames) {
		byte[] data = new byte[frames * 4];
		for (int i = 0; i < data.length; i += 2) {
			data[i] = (byte) sample;
			data[i + 1] = (byte) (sample >> 8);
		}
		return data;
	}

	/** The head unit's end: every command the phone sends, read off the socket. */
	private static Thread reader(final Socket socket, final BlockingQueue<Command> received) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						// Each command starts with an 8-byte header whose int at offset 4 is the
						// payload length. The whole command, header plus that many bytes, is read
						// before it is parsed and queued.
						byte[] header = new byte[8];
						in.readFully(header);
						byte[] command = new byte[8 + new DataBuffer(header, 0, 8).getInt(4)];
						System.arraycopy(header, 0, command, 0, 8);
						in.readFully(command, 8, command.length - 8);
						received.add(new Command(new DataBuffer(command, 0, command.length)));
					}
				} catch (Exception ex) {
					// socket closed
				}
			}
		});
		// As a daemon, the thread cannot keep the JVM alive if its socket is never closed.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static Command next(BlockingQueue<Command> received, short id) throws InterruptedException {
		// Commands with other IDs are taken off the queue and lost. Each poll waits up to 5 s, so
		// a command that never comes fails after 5 s of silence.
		for (Command command = received.poll(5, TimeUnit.SECONDS); command != null; command = received.poll(5, TimeUnit.SECONDS)) {
			if (command.getCommandID() == id) {
				return command;
			}
		}
		throw new AssertionError("no command " + id);
	}

	private static void send(Socket socket, Command command) throws Exception {
		DataBuffer data = command.getRawCommandData();
		OutputStream out = socket.getOutputStream();
		// Writes data.getSize() bytes of the command's buffer, starting at its current position.
		out.write(data.getData(), data.getPos(), data.getSize());
		out.flush();
	}

	/**
	 * Set by connect and terminated by disconnect.
	 */
	private ConnectionManager m_connectionManager;

	/** The service is up and the host has initialised its audio manager with the default channel, as HostApp does. */
	@Before
	public void setUp() throws Exception {
		Robolectric.buildService(WLService.class).create();
		// Initialisation goes through the private binder interface, the same way a bound client
		// would call it.
		IWLAudioManager_Private.Stub.asInterface(WLAudioManager_Private.getInstance().getPrivateStub())
				.init(PCM, WLAudioChannelConfig.getDefaultConfig());
	}

	/** The phone's server on loopback, as WLServiceImpl wires the audio manager to it, and the head unit's socket. */
	private Socket connect() throws Exception {
		// The server listens on this port; a second free port is also taken below for the
		// connection method.
		int port = freePort();
		m_connectionManager = new ConnectionManager();
		WLConnectionManager connection = new WLConnectionManager(m_connectionManager, 64);
		final ConnectionManager manager = m_connectionManager;
		// The scanning listener connects each device it is told about straight away and returns
		// connectDevice's result.
		m_connectionManager.registerScanningNotification(new IDeviceScanningNotification() {
			@Override
			public boolean onDeviceScanningBegin(String connMethodID) {
				return true;
			}

			@Override
			public boolean onDeviceFound(PeerDevice device) {
				return manager.connectDevice(device);
			}

			@Override
			public void onDeviceLost(PeerDevice device) {
			}

			@Override
			public void onDeviceScanningEnd(String connMethodID) {
			}
		});
		ServerSocketConnectionMethod method = new ServerSocketConnectionMethod(port, "WLServer Test", null, freePort(), false);
		m_connectionManager.registerConnectionMethod(method);
		ConnectionScenario scenario = new ConnectionScenario(1, ServerSocketConnectionMethod.ID, m_connectionManager);
		scenario.addNextStepConnectionMethod(ServerSocketConnectionMethod.ID);
		m_connectionManager.addScenario(scenario);
		connection.addScenarioConnection(new WLScenarioConnection(scenario, ServerSocketConnectionMethod.ID, ServerSocketConnectionMethod.ID));
		// The audio manager gets the connection before the ConnectionManager is initialised and
		// scanning starts, so it is already wired up when the head unit connects.
		WLAudioManager_Private.getInstance().onConnectionInitialized(connection);
		// A failed init stops the test here instead of leaving it in the connect loop below.
		assertTrue(m_connectionManager.init());
		m_connectionManager.scanDevices(ServerSocketConnectionMethod.ID, false);

		Socket headUnit = null;
		// The listener may not be accepting yet when scanning returns, so refused connects are
		// retried every 100 ms; the 52nd failure is rethrown, after about 5 s.
		for (int attempt = 0; headUnit == null; attempt++) {
			try {
				headUnit = new Socket("127.0.0.1", port);
			} catch (ConnectException ex) {
				if (attempt > 50) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
		// The manager is told the connection is established only once the head unit's socket is
		// connected.
		WLAudioManager_Private.getInstance().onConnectionEstablished();
		return headUnit;
	}

	/** The head unit asks for one channel of its own (3) in the stream format and opens it. */
	private static void configureHeadUnitChannel(Socket headUnit) throws Exception {
		List<WLAudioChannelMapping> mappings = new ArrayList<WLAudioChannelMapping>();
		// Channel 3 in the same PCM format, routed to the WebLink client output type, with null as
		// the last argument.
		mappings.add(new WLAudioChannelMapping(3, PCM, EAudioOutputType.AOT_WLClient, null));
		send(headUnit, new AudioChannelConfigCommand(mappings));
		// a channel kept from an earlier connection is reopened on connect; once the config
		// command is handled the channel exists and is configured, not opened
		awaitChannel3(false);
		send(headUnit, new StartAudioChannelCommand(3));
		// the channel is opened once the start command is handled
		awaitChannel3(true);
	}

	/** Waits up to five seconds until channel 3 exists and is opened, or exists and is not. */
	private static void awaitChannel3(boolean opened) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(3);
			// After 50 tries of 100 ms the method returns without failing even if the state was
			// never reached; a later wait or assertion then fails instead.
			if (channel != null && (channel.getChannelStatus() == EChannelStatus.CS_Opened) == opened) {
				return;
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Teardown order: the manager learns that the connection closed and terminates, then the
	 * ConnectionManager stops, and the head unit's socket closes last, which makes readFully throw
	 * and ends the reader thread.
	 */
	private void disconnect(Socket headUnit) throws Exception {
		WLAudioManager_Private.getInstance().onConnectionClosed();
		WLAudioManager_Private.getInstance().terminate();
		m_connectionManager.terminate();
		headUnit.close();
	}

	@Test(timeout = 30000)
	public void streamsOnTheHeadUnitChannelAreMixedAndSentAsAudioCommands() throws Exception {
		IWLAudioManager_Private audioPrivate = IWLAudioManager_Private.Stub.asInterface(WLAudioManager_Private.getInstance().getPrivateStub());
		IWLAudioManager audio = IWLAudioManager.Stub.asInterface(WLAudioManager_Private.getInstance().getPublicStub());
		// Preroll and mux offset are set through the private interface and read back through the
		// public one; the preroll also reaches the shared service settings.
		audioPrivate.setPreroll(120);
		audioPrivate.setMuxOffset(30);
		assertEquals(120, audio.getPreroll());
		assertEquals(120, WLServiceSettings.instance.getPreroll());
		assertEquals(30, audio.getMuxOffset());

		Socket headUnit = connect();
		BlockingQueue<Command> received = new LinkedBlockingQueue<Command>();
		reader(headUnit, received);
		try {
			configureHeadUnitChannel(headUnit);

			// Music asks for focus that may duck and gets exactly that back; it then writes 8000
			// frames, all holding sample 1000.
			IWLAudioStream music = audio.startAudioStream("music", 1, PCM, EAudioFocusState.AF_Gain_MayDuck, m_listener);
			assertEquals(EAudioFocusState.AF_Gain_MayDuck, audio.requestAudioFocus("music", music));
			music.writeData(pcm(1000, 8000), 0, 32000);

			// The head unit is expected to get a start for channel 3 and then a data command on
			// it, whose payload is whole 4-byte frames.
			assertEquals(3, new StartAudioChannelCommand(next(received, StartAudioChannelCommand.ID).getRawCommandData()).getChannelID());
			AudioChannelDataCommand first = new AudioChannelDataCommand(next(received, AudioChannelDataCommand.ID).getRawCommandData());
			assertEquals(3, first.getChannelID());
			byte[] firstData = first.getData();
			assertTrue(firstData.length > 0);
			assertEquals(0, firstData.length % 4);
			for (int i = 0; i < firstData.length; i += 2) {
				// Decodes little-endian: the low byte is masked to unsigned, the high byte is
				// sign-extended by the shift, and the result is cast to short; with only music
				// playing every sample is still 1000.
				assertEquals(1000, (short) ((firstData[i] & 0xff) | firstData[i + 1] << 8));
			}

			// A transient navigation stream that lets others duck takes focus, and the last change
			// reported to music becomes a transient loss with ducking.
			IWLAudioStream navigation = audio.startAudioStream("navigation", 1, PCM, EAudioFocusState.AF_Gain_TransientMay_Duck, m_listener);
			assertEquals(EAudioFocusState.AF_Gain_TransientMay_Duck, audio.requestAudioFocus("navigation", navigation));
			assertEquals(EAudioFocusState.AF_Loss_TransientCanDuck, focusOf(music).get(focusOf(music).size() - 1));
			navigation.writeData(pcm(2000, 8000), 0, 32000);
			music.writeData(pcm(1000, 8000), 0, 32000);

			boolean mixed = false;
			// Data queued before navigation joined still starts with 1000, so commands are read
			// until the first sample is 2000 + 1000 / 2 = 2500; next's 5 s wait or the 30 s test
			// timeout ends the loop otherwise.
			while (!mixed) {
				byte[] data = new AudioChannelDataCommand(next(received, AudioChannelDataCommand.ID).getRawCommandData()).getData();
				// the navigation prompt at full level, the ducked music at half
				mixed = (short) ((data[0] & 0xff) | data[1] << 8) == 2500;
			}

			// Abandoning navigation gives music back its may-duck gain. Abandoning music, the last
			// stream holding focus, is expected to send a stop for channel 3.
			audio.abandonAudioFocus("navigation", navigation);
			assertEquals(EAudioFocusState.AF_Gain_MayDuck, focusOf(music).get(focusOf(music).size() - 1));
			audio.abandonAudioFocus("music", music);
			assertEquals(3, new StopAudioChannelCommand(next(received, StopAudioChannelCommand.ID).getRawCommandData()).getChannelID());
			// Streams are closed only after focus is abandoned and the stop command has been seen.
			navigation.closeStream();
			music.closeStream();
		} finally {
			disconnect(headUnit);
		}
	}

	@Test(timeout = 30000)
	public void aDuckedMonoStreamIsMixedIntoAHighRateStereoChannel() throws Exception {
		IWLAudioManager audio = IWLAudioManager.Stub.asInterface(WLAudioManager_Private.getInstance().getPublicStub());
		Socket headUnit = connect();
		BlockingQueue<Command> received = new LinkedBlockingQueue<Command>();
		reader(headUnit, received);
		try {
			// a head unit channel at 192 kHz stereo: one 40 ms pass is 30720 bytes
			send(headUnit, new AudioChannelConfigCommand(Arrays.asList(new WLAudioChannelMapping(3,
					new WLAudioFormat(EAudioCodec.AC_PCM, 2, 16, 192000), EAudioOutputType.AOT_WLClient, null))));
			awaitChannel3(false);
			send(headUnit, new StartAudioChannelCommand(3));
			awaitChannel3(true);

			// mono music at 48 kHz ducked under a stereo prompt, both written in chunks the decoder takes
			IWLAudioStream music = audio.startAudioStream("music", 1, new WLAudioFormat(EAudioCodec.AC_PCM, 1, 16, 48000), EAudioFocusState.AF_Gain_MayDuck, m_listener);
			audio.requestAudioFocus("music", music);
			IWLAudioStream navigation = audio.startAudioStream("navigation", 1, new WLAudioFormat(EAudioCodec.AC_PCM, 2, 16, 48000), EAudioFocusState.AF_Gain_TransientMay_Duck, m_listener);
			audio.requestAudioFocus("navigation", navigation);
			// Each of the twenty rounds writes 128 stereo frames of 2000 (512 bytes) for
			// navigation and 64 mono frames of 1000 (256 bytes) for music.
			for (int i = 0; i < 20; i++) {
				navigation.writeData(pcm(2000, 128), 0, 512);
				music.writeData(pcm(1000, 64), 0, 256);
			}

			// the prompt at full level and the music at half, also past the first 16 KB of a pass
			boolean mixed = false;
			while (!mixed) {
				byte[] data = new AudioChannelDataCommand(next(received, AudioChannelDataCommand.ID).getRawCommandData()).getData();
				// Byte 16384 begins frame 4096 (16384 / 4) of the stereo output, so the mix is
				// checked past the first 16 KB of a pass; shorter payloads are skipped rather than
				// indexed out of range.
				mixed = data.length > 16384 && (short) ((data[16384] & 0xff) | data[16385] << 8) == 2500;
			}
			navigation.closeStream();
			music.closeStream();
		} finally {
			disconnect(headUnit);
		}
	}

	@Test(timeout = 30000)
	public void anAppsAudioTrackPlaysUnderAndroidStyleFocus() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The public audio binder is registered under its interface name and the app-side manager
		// initialised; the main looper is idled so its connection completes before
		// isAudioConnected is checked.
		WebApps.bindService("IWLAudioManager", WLAudioManager_Private.getInstance().getPublicStub());
		WLAudioManager.getInstance().init(app);
		ShadowLooper.idleMainLooper();
		assertTrue(WLAudioManager.getInstance().isAudioConnected());

		Socket headUnit = connect();
		BlockingQueue<Command> received = new LinkedBlockingQueue<Command>();
		reader(headUnit, received);
		final List<Integer> musicFocus = Collections.synchronizedList(new ArrayList<Integer>());
		final List<Integer> navigationFocus = Collections.synchronizedList(new ArrayList<Integer>());
		final List<Integer> callFocus = Collections.synchronizedList(new ArrayList<Integer>());
		// Each listener appends every focus change code to its own synchronized list, in order.
		AudioManager.OnAudioFocusChangeListener music = musicFocus::add;
		AudioManager.OnAudioFocusChangeListener navigation = navigationFocus::add;
		AudioManager.OnAudioFocusChangeListener call = callFocus::add;
		WLAndroidAudioManager focus = WLAndroidAudioManager.getInstance();
		try {
			configureHeadUnitChannel(headUnit);

			// Focus is granted at once, and the listener is also told GAIN.
			assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, focus.requestAudioFocus(music, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
			assertEquals(Arrays.asList(AudioManager.AUDIOFOCUS_GAIN), musicFocus);
			// A 44.1 kHz stereo 16-bit track matches PCM, so the first sample reaches channel 3
			// unchanged as 1234, and write reports all 32000 bytes accepted.
			WLAudioTrack track = new WLAudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
			track.play();
			assertEquals(32000, track.write(pcm(1234, 8000), 0, 32000));
			AudioChannelDataCommand data = new AudioChannelDataCommand(next(received, AudioChannelDataCommand.ID).getRawCommandData());
			assertEquals(3, data.getChannelID());
			assertEquals(1234, (short) ((data.getData()[0] & 0xff) | data.getData()[1] << 8));

			// a prompt that lets others duck, then a call that pauses them
			focus.requestAudioFocus(navigation, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			assertEquals(Arrays.asList(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK), navigationFocus);
			assertEquals(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, (int) musicFocus.get(musicFocus.size() - 1));
			focus.abandonAudioFocus(navigation);
			assertEquals(AudioManager.AUDIOFOCUS_GAIN, (int) musicFocus.get(musicFocus.size() - 1));
			// A transient gain for a call gives music a plain transient loss, not the can-duck
			// one; abandoning the call gives music GAIN again.
			focus.requestAudioFocus(call, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			assertEquals(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, (int) musicFocus.get(musicFocus.size() - 1));
			focus.abandonAudioFocus(call);
			assertEquals(AudioManager.AUDIOFOCUS_GAIN, (int) musicFocus.get(musicFocus.size() - 1));

			// The track is released before its focus is abandoned; disconnect then runs in the
			// finally block.
			track.release();
			focus.abandonAudioFocus(music);
		} finally {
			disconnect(headUnit);
		}
	}

	@Test
	public void anAacStreamsAdditionalInfoIsItsDecodersCodecData() {
		WLAudioFormat aac = new WLAudioFormat(EAudioCodec.AC_AAC, 2, 16, 44100);
		aac.setAdditionalInfo("EhA=");
		ByteBuffer codecData = aac.convertToMediaFormat().getByteBuffer("csd-0");
		assertEquals(2, codecData.remaining());
		assertEquals(0x12, codecData.get(0));
		assertEquals(0x10, codecData.get(1));
	}
}

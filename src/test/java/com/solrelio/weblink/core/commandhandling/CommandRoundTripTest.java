/*
 * Each command is written with its field constructor and passed through wire. It is then parsed
 * with its buffer constructor, and the test checks that every field reads back as written. Further
 * tests parse a command that sits three bytes into a larger array. They check that a zero audio
 * type does not swallow the next channel mapping. They also rewrite lengths in the header or
 * payload to see that parsing refuses the command or reads the part as absent. The tests share no
 * state: each one builds its own commands and buffers.
 */
package com.solrelio.weblink.core.commandhandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.AppInfo;
import com.solrelio.weblink.core.AppProperty;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.core.audioconfig.WLAudioChannelMapping;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.clientactions.EClientResponse;
import com.solrelio.weblink.core.clientactions.ERequestAction;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestCommand;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CommandRoundTripTest {

	/** The bytes one side writes, as the other side receives them: a buffer of their own. */
	private static DataBuffer wire(Command command) {
		// This fails at once if a writer produces bytes its own validity check rejects, so a later
		// failure points at the reading side.
		assertTrue(command.isValid());
		// The reader gets a copy, not the writer's own buffer, so anything it reads comes only
		// from the bytes.
		return command.getRawCommandData().copy();
	}

	@Test
	public void everyCommandReadsBackWhatItsWriterWrote() {
		// The eight ints describe two points of four values each. The checks on index 1 show their
		// order: pointer ID, action, x, y. So the second point reads back as 1, 2, 30, 40.
		TouchCommand touch = new TouchCommand(wire(new TouchCommand(0, 0, 10, 20, 1, 2, 30, 40)));
		assertEquals(2, touch.getPointCount());
		assertEquals(1, touch.getPointerID(1));
		assertEquals(2, touch.getAction(1));
		assertEquals(30, touch.getX(1));
		assertEquals(40, touch.getY(1));

		// 179 is above the signed byte range, so reading it back unchanged shows the key survives
		// as a short.
		KeyboardCommand key = new KeyboardCommand(wire(new KeyboardCommand(2, (short) 179)));
		assertEquals(2, key.getActionType());
		assertEquals(179, key.getVirtualKey());

		BrowserCommand browser = new BrowserCommand(wire(new BrowserCommand(5, "full")));
		assertEquals(5, browser.getAction());
		assertEquals("full", browser.getParams());
		// A null parameter string reads back as the empty string, not as null.
		assertEquals("", new BrowserCommand(wire(new BrowserCommand(1, null))).getParams());

		assertEquals(0x1100, new ClientFeaturesCommand(wire(new ClientFeaturesCommand(0x1100))).getFeatures());

		VideoConfigCommand config = new VideoConfigCommand(wire(new VideoConfigCommand(1280, 720, 800, 480, 9, "1:a=1;8:b=2")));
		assertEquals(1280, config.getSourceWidth());
		assertEquals(720, config.getSourceHeight());
		assertEquals(800, config.getClientWidth());
		assertEquals(480, config.getClientHeight());
		assertEquals(9, config.getFrameEncoding());
		assertEquals("1:a=1;8:b=2", config.getEncoderParams());
		// VideoConfigCommand behaves unlike BrowserCommand here: null encoder params read back as
		// null.
		assertNull(new VideoConfigCommand(wire(new VideoConfigCommand(1, 1, 1, 1, 1, null))).getEncoderParams());

		// 1L << 40 does not fit in 32 bits, so the client time must travel as a full 64-bit value.
		SyncSessionTimeCommand time = new SyncSessionTimeCommand(wire(new SyncSessionTimeCommand(1L << 40, 7)));
		assertEquals(1L << 40, time.getCurrentClientTime());
		assertEquals(7, time.getServerTime());

		PingCommand ping = new PingCommand();
		ping.setIsResponse(true);
		ping.setIsSenderInactive(true);
		// Setting and then clearing the inactive flag must leave the response flag set, as the two
		// checks below show.
		ping.setIsSenderInactive(false);
		PingCommand pingRead = new PingCommand(wire(ping));
		assertTrue(pingRead.isResponse());
		assertFalse(pingRead.isSenderInactive());
		// A ping built with no setters reads back as a request, not a response.
		assertFalse(new PingCommand(wire(new PingCommand())).isResponse());

		ByteBuffer pixels = ByteBuffer.wrap(new byte[] {9, 1, 2, 3, 9});
		// Only the remaining bytes between position 1 and limit 4, {1, 2, 3}, are to be sent. The
		// 9s on either side must not appear in the frame data.
		pixels.position(1).limit(4);
		FillRectangleCommand frame = new FillRectangleCommand(wire(new FillRectangleCommand(3, 4, 5, 8, pixels)));
		assertEquals(3, frame.getAppID());
		assertEquals(4, frame.getWidth());
		assertEquals(5, frame.getHeight());
		assertEquals(8, frame.getEncoderType());
		assertArrayEquals(new byte[] {1, 2, 3}, frame.getFrameData());
		// Writing the frame leaves the caller's buffer position where it was, at 1.
		assertEquals(1, pixels.position());

		FrameDiagnosticCommand diagnostic = new FrameDiagnosticCommand(wire(new FrameDiagnosticCommand(1, 2, 3, 4)));
		assertEquals(1, diagnostic.getFrameIndex());
		assertEquals(2, diagnostic.getRenderTime());
		assertEquals(3, diagnostic.getEncodeTime());
		assertEquals(4, diagnostic.getTotalTime());

		assertTrue(new WaitIndicatorCommand(wire(new WaitIndicatorCommand(true))).getShowWaitIndicator());
		assertFalse(new WaitIndicatorCommand(wire(new WaitIndicatorCommand(false))).getShowWaitIndicator());
		assertEquals(3, new ShowKeyboardCommand(wire(new ShowKeyboardCommand((short) 3))).getKeyboardType());
		// HideKeyboardCommand is parsed here through plain Command, so only the ID in its header
		// is checked.
		assertEquals(HideKeyboardCommand.ID, new Command(wire(new HideKeyboardCommand())).getCommandID());

		assertEquals(4, new StartAudioChannelCommand(wire(new StartAudioChannelCommand(4))).getChannelID());
		StopAudioChannelCommand stop = new StopAudioChannelCommand(wire(new StopAudioChannelCommand(5)));
		assertEquals(StopAudioChannelCommand.ID, stop.getCommandID());
		assertEquals(5, stop.getChannelID());
		// The array {7, 8, 9} with offset 1 and length 2 sends only {8, 9}.
		AudioChannelDataCommand audio = new AudioChannelDataCommand(wire(new AudioChannelDataCommand(6, new byte[] {7, 8, 9}, 1, 2)));
		assertEquals(6, audio.getChannelID());
		assertArrayEquals(new byte[] {8, 9}, audio.getData());

		// Both 8-byte addresses are reused for the close command, whose read-back must match them
		// byte for byte.
		byte[] from = {0, 2, 127, 0, 0, 1, 0, 80};
		byte[] to = {0, 2, 10, 0, 0, 2, 1, 0};
		VirtualConnectionDataCommand data = new VirtualConnectionDataCommand(wire(new VirtualConnectionDataCommand(from, to, new byte[] {5})));
		assertArrayEquals(from, data.getFromAddress());
		assertArrayEquals(to, data.getToAddress());
		assertArrayEquals(new byte[] {5}, data.getData());
		CloseVirtualConnectionCommand close = new CloseVirtualConnectionCommand(wire(new CloseVirtualConnectionCommand(from, to)));
		assertArrayEquals(from, close.getFromAddress());
		assertArrayEquals(to, close.getToAddress());

		AppInfo app = new AppInfo();
		app.addProperty(new AppProperty(AppProperty.PropertyID.ApplicationID, "com.example.app"));
		app.addProperty(new AppProperty(AppProperty.PropertyID.AppStatus, (byte) 1));
		AppCatalog catalog = new AppCatalog();
		catalog.addApplication(app);
		catalog.setMsgID((short) 12);
		// The catalog holds one app with a string property and a byte property, plus message ID
		// 12. The read-back copy is compared as a whole with isEqual.
		assertTrue(catalog.isEqual(new AppCatalogCommand(wire(new AppCatalogCommand(catalog))).getAppCatalog()));

		HIDRequestProperties properties = new HIDRequestProperties();
		HIDRequestProperties.Rect target = new HIDRequestProperties.Rect(0, 0, 1080, 2340);
		target.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eLandscape);
		properties.setTargetAreaRect(target);
		properties.setPhoneScreenSize(1080, 2340);
		// The second screen size, 1080x2400, is the one that has to read back. The toString
		// comparison below covers the whole property set, and the count must stay at 7.
		properties.setPhoneScreenSize(1080, 2400);
		HIDRequestCommand hid = new HIDRequestCommand(wire(new HIDRequestCommand(HIDRequestCommand.ERequestAction.RA_START,
				HIDRequestCommand.EHIDType.HT_SINGLE_TOUCH, (short) 53, (short) 9, properties)));
		assertEquals(HIDRequestCommand.ERequestAction.RA_START, hid.getAction());
		assertEquals(7, hid.getProperties().getPropertyCount());
		assertEquals(properties.toString(), hid.getProperties().toString());
		// The device type, ID and request ID come from the parsed request. So the device ID 53
		// passes through two round trips before it is checked.
		HIDStatusCommand status = new HIDStatusCommand(wire(new HIDStatusCommand(HIDStatusCommand.EHIDStatus.HS_FAILED_TO_STOP_DEVICE,
				hid.getDeviceType(), hid.getDeviceId(), hid.getRequestId())));
		assertEquals(HIDStatusCommand.EHIDStatus.HS_FAILED_TO_STOP_DEVICE, status.getStatus());
		assertEquals(53, status.getDeviceId());

		// The SDK version is the last property, and with 2 bytes its record starts in the final 8.
		Map<Short, String> attributes = new HashMap<Short, String>();
		// Keys 5 and 13 read back through getModel and getWLSDKVersion respectively.
		attributes.put((short) 5, "HU");
		attributes.put((short) 13, "12");
		DeviceIdentity identity = new DeviceIdentityCommand(wire(new DeviceIdentityCommand(new DeviceIdentity(attributes))))
				.getDeviceIdentity();
		assertEquals("HU", identity.getModel());
		assertEquals("12", identity.getWLSDKVersion());

		// Lengths count bytes, so text that is not ASCII keeps the fields after it.
		ClientActionRequestCommand request = new ClientActionRequestCommand(wire(new ClientActionRequestCommand((short) 4,
				"com.müller", ERequestAction.RA_LaunchClientApp, "wlclient://straße")));
		assertEquals(4, request.getRequestID());
		assertEquals(ERequestAction.RA_LaunchClientApp.getAction(), request.getAction());
		assertEquals("com.müller", request.getCallerAppID());
		assertEquals("wlclient://straße", request.getActionURI());
		// The non-ASCII message is the response's last text field. It must still read back whole
		// after the byte-counted request fields.
		ClientActionResponseCommand response = new ClientActionResponseCommand(wire(new ClientActionResponseCommand((short) 4,
				EClientResponse.CR_CAN_LAUNCH, "déjà")));
		assertEquals(EClientResponse.CR_CAN_LAUNCH.getCode(), response.getResultCode());
		assertEquals("déjà", response.getMessage());
	}

	@Test
	public void textIsReadFromTheCommandsOwnPartOfALargerArray() {
		// The command is wrapped at offset 3, so a reader that indexes the backing array from zero
		// would pick up the three leading zero bytes.
		ClientActionRequestCommand request = new ClientActionRequestCommand(behindThreeBytes(wire(new ClientActionRequestCommand(
				(short) 4, "com.app", ERequestAction.RA_LaunchClientApp, "wlclient://x"))));
		assertEquals("com.app", request.getCallerAppID());
		assertEquals("wlclient://x", request.getActionURI());
		assertEquals("done", new ClientActionResponseCommand(behindThreeBytes(wire(new ClientActionResponseCommand((short) 4,
				EClientResponse.CR_CAN_LAUNCH, "done")))).getMessage());
	}

	private static DataBuffer behindThreeBytes(DataBuffer data) {
		// The new array is three bytes longer than the command, so the bytes copied in after index
		// 3 fill it exactly.
		byte[] bytes = new byte[3 + data.getSize()];
		data.peekBytes(0, 3, bytes, data.getSize());
		// The buffer starts at offset 3 and spans exactly the command's size, so the padding stays
		// outside it.
		return new DataBuffer(bytes, 3, data.getSize());
	}

	@Test
	public void aZeroAudioTypeKeepsTheNextChannelMapping() {
		// the first mapping's types end at a zero before their last entry; the second mapping follows it
		AudioFormat pcm = new AudioFormat(EAudioCodec.AC_PCM, 2, 16, 48000);
		// The second mapping differs from the first in channel, output type and types, so any
		// bytes misread from the first would show in the checks on index 1.
		List<WLAudioChannelMapping> mappings = Arrays.asList(
				new WLAudioChannelMapping(1, pcm, EAudioOutputType.AOT_WLClient, Arrays.asList(1, 0, 2)),
				new WLAudioChannelMapping(7, pcm, EAudioOutputType.AOT_Phone, Arrays.asList(3)));
		List<WLAudioChannelMapping> read = new AudioChannelConfigCommand(wire(new AudioChannelConfigCommand(mappings))).getChannelMappings();
		// Exactly two mappings must come back. The second must still carry channel 7, the phone
		// output, 48000 Hz and its single type 3.
		assertEquals(2, read.size());
		assertEquals(7, read.get(1).getChannelID());
		assertEquals(EAudioOutputType.AOT_Phone, read.get(1).getAudioOutputType());
		assertEquals(48000, read.get(1).getAudioFormat().getSampleRate());
		assertEquals(Arrays.asList(3), read.get(1).getAudioTypes());
	}

	@Test
	public void truncatedCommandsAreRefused() {
		DataBuffer full = wire(new VideoConfigCommand(1280, 720, 800, 480, 1, "1:a=1"));
		// A payload length that no longer matches the buffer.
		assertFalse(new Command(new DataBuffer(full.getData(), 0, full.getSize() - 1)).isValid());

		// A well-formed header over a payload too short for the fixed fields.
		DataBuffer cut = new DataBuffer(full.getData(), 0, 8 + 20).copy();
		// The payload length is written at offset 4 to match the 20 bytes after the 8-byte header.
		// The generic Command then accepts the cut buffer, while VideoConfigCommand finds 20 bytes
		// too few for its fixed fields.
		cut.putInt(4, 20);
		assertTrue(new Command(cut).isValid());
		assertFalse(new VideoConfigCommand(cut).isValid());

		// Variable parts whose stated length runs past the buffer read as absent.
		DataBuffer browser = wire(new BrowserCommand(5, "minor"));
		// Offset 12 holds the length of the parameter text here. A length of 100 runs far past the
		// five bytes of "minor", so the params read as empty.
		browser.putInt(12, 100);
		assertEquals("", new BrowserCommand(browser).getParams());
		DataBuffer touch = wire(new TouchCommand(0, 0, 1, 1));
		// The command was written with one point, but offset 8 now claims two, so the stated
		// points no longer fit the buffer.
		touch.putInt(8, 2);
		assertFalse(new TouchCommand(touch).isValid());
	}
}

/*
 * Stand-in for the car head unit (a device that can't be had here): a small client that connects
 * to the phone-side server over TCP and speaks the protocol with the project's own command
 * classes. It sends its identity, client features and video config, writes every frame it
 * receives (RGB or I420) to a PNG file, sends the touches, keys and browser commands it is given,
 * and answers identity requests, pings, client action requests and HID requests.
 *
 * Run: java -cp target/classes com.solrelio.headunit.HeadUnit [host] [port] [option|action...]
 *   options: --encoding=1|8 (I420 or RGB, default 8)  --size=WxH (default 800x480)
 *            --out=DIR (default target/frames)  --seconds=N (default 30)
 *            --manufacturer=NAME (default Stand-in; the host derives its access key from some makers, e.g. ATC)
 *   actions, sent in order once the video is set up: touch:X,Y  key:VK  browser:ACTION[:PARAMS]
 */
package com.solrelio.headunit;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.clientactions.EClientResponse;
import com.solrelio.weblink.core.clientactions.ERequestAction;
import com.solrelio.weblink.core.commandhandling.BrowserCommand;
import com.solrelio.weblink.core.commandhandling.ClientActionRequestCommand;
import com.solrelio.weblink.core.commandhandling.ClientActionResponseCommand;
import com.solrelio.weblink.core.commandhandling.ClientFeaturesCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.DeviceIdentityCommand;
import com.solrelio.weblink.core.commandhandling.FillRectangleCommand;
import com.solrelio.weblink.core.commandhandling.KeyboardCommand;
import com.solrelio.weblink.core.commandhandling.PingCommand;
import com.solrelio.weblink.core.commandhandling.TouchCommand;
import com.solrelio.weblink.core.commandhandling.VideoConfigCommand;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestCommand;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class HeadUnit {
	/** Client feature flags: single touch, keyboard and client actions. */
	private static final int FEATURES = (1 << 6) | (1 << 8) | (1 << 12);

	private static String s_manufacturer = "Stand-in";

	private final Socket m_socket;
	private final File m_outDir;
	private final CountDownLatch m_videoConfigured = new CountDownLatch(1);
	private int m_frameCount = 0;

	public HeadUnit(Socket socket, File outDir) {
		m_socket = socket;
		m_outDir = outDir;
	}

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 12345;
		int encoding = 8;
		int width = 800;
		int height = 480;
		String outDir = "target/frames";
		int seconds = 30;
		List<String> actions = new ArrayList<String>();
		int position = 0;
		for (String arg : args) {
			String value = arg.substring(arg.indexOf('=') + 1);
			if (arg.startsWith("--encoding=")) {
				encoding = Integer.parseInt(value);
			} else if (arg.startsWith("--size=")) {
				width = Integer.parseInt(value.split("x")[0]);
				height = Integer.parseInt(value.split("x")[1]);
			} else if (arg.startsWith("--out=")) {
				outDir = value;
			} else if (arg.startsWith("--manufacturer=")) {
				s_manufacturer = value;
			} else if (arg.startsWith("--seconds=")) {
				seconds = Integer.parseInt(value);
			} else if (arg.contains(":")) {
				actions.add(arg);
			} else if (position++ == 0) {
				host = arg;
			} else {
				port = Integer.parseInt(arg);
			}
		}

		new File(outDir).mkdirs();
		try (Socket socket = new Socket(host, port)) {
			HeadUnit headUnit = new HeadUnit(socket, new File(outDir));
			headUnit.start(encoding, width, height);
			if (headUnit.m_videoConfigured.await(seconds, TimeUnit.SECONDS)) {
				for (String action : actions) {
					headUnit.perform(action);
					Thread.sleep(500);
				}
			}
			Thread.sleep(seconds * 1000L);
		}
	}

	/** The maker named in the identity this head unit sends. */
	public static void setManufacturer(String manufacturer) {
		s_manufacturer = manufacturer;
	}

	/** Starts the reader thread and sends identity, client features and video config, in that order. */
	public void start(int encoding, int width, int height) throws IOException {
		Thread reader = new Thread(this::readCommands, "HeadUnitReader");
		reader.setDaemon(true);
		reader.start();

		send(new DeviceIdentityCommand(identity()));
		send(new ClientFeaturesCommand(FEATURES));
		send(new VideoConfigCommand(width, height, width, height, encoding, ""));
	}

	private static DeviceIdentity identity() {
		DeviceIdentity identity = new DeviceIdentity();
		identity.setSystemId("head-unit-stand-in");
		identity.setDisplayNameEn("Head unit stand-in");
		identity.setManufacturer(s_manufacturer);
		identity.setModel("HeadUnit");
		identity.setCountryCodes("US");
		identity.setOs("Java");
		return identity;
	}

	/** touch:X,Y taps, key:VK presses a key, browser:ACTION[:PARAMS] navigates. */
	public void perform(String action) throws IOException {
		String[] parts = action.split(":", 3);
		if (parts[0].equals("touch")) {
			int x = Integer.parseInt(parts[1].split(",")[0]);
			int y = Integer.parseInt(parts[1].split(",")[1]);
			send(new TouchCommand(0, 0, x, y));
			send(new TouchCommand(0, 1, x, y));
		} else if (parts[0].equals("key")) {
			short key = Short.parseShort(parts[1]);
			send(new KeyboardCommand(1, key));
			send(new KeyboardCommand(2, key));
		} else if (parts[0].equals("browser")) {
			send(new BrowserCommand(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : ""));
		} else {
			log("unknown action " + action);
		}
	}

	public void send(Command command) throws IOException {
		DataBuffer data = command.getRawCommandData();
		OutputStream out = m_socket.getOutputStream();
		synchronized (out) {
			out.write(data.getData(), data.getPos(), data.getSize());
			out.flush();
		}
	}

	private void readCommands() {
		try {
			DataInputStream in = new DataInputStream(m_socket.getInputStream());
			byte[] header = new byte[8];
			while (true) {
				in.readFully(header);
				DataBuffer headerBuffer = new DataBuffer(header, 0, 8);
				if (header[0] != 'W' || header[1] != 'L') {
					throw new IOException("not a command header");
				}
				byte[] command = new byte[8 + headerBuffer.getInt(4)];
				System.arraycopy(header, 0, command, 0, 8);
				in.readFully(command, 8, command.length - 8);
				handle(new Command(new DataBuffer(command, 0, command.length)));
			}
		} catch (IOException ex) {
			log("connection closed: " + ex.getMessage());
		}
	}

	private void handle(Command command) throws IOException {
		DataBuffer data = command.getRawCommandData();
		switch (command.getCommandID()) {
			case DeviceIdentityCommand.ID:
				// An empty identity is a request; a full one must not be answered, or both sides loop.
				if (data.getSize() == 8) {
					send(new DeviceIdentityCommand(identity()));
				} else {
					log("server identity: " + new DeviceIdentityCommand(data).getDeviceIdentity());
				}
				break;
			case VideoConfigCommand.ID:
				VideoConfigCommand config = new VideoConfigCommand(data);
				log("video: encoder " + config.getFrameEncoding() + ", " + config.getClientWidth() + "x"
						+ config.getClientHeight() + ", params " + config.getEncoderParams());
				m_videoConfigured.countDown();
				break;
			case FillRectangleCommand.ID:
				writeFrame(new FillRectangleCommand(data));
				break;
			case PingCommand.ID:
				PingCommand ping = new PingCommand(data);
				if (!ping.isResponse()) {
					PingCommand response = new PingCommand();
					response.setIsResponse(true);
					send(response);
				}
				break;
			case ClientActionRequestCommand.ID:
				ClientActionRequestCommand request = new ClientActionRequestCommand(data);
				log("client action " + request.getAction() + " " + request.getActionURI() + " from " + request.getCallerAppID());
				send(new ClientActionResponseCommand(request.getRequestID(), answer(request.getAction()), "stand-in"));
				break;
			case HIDRequestCommand.ID:
				HIDRequestCommand hidRequest = new HIDRequestCommand(data);
				log("HID " + hidRequest.getAction() + " device " + hidRequest.getDeviceId() + ": " + hidRequest.getProperties());
				HIDRequestCommand.ERequestAction hidAction = hidRequest.getAction();
				HIDStatusCommand.EHIDStatus status = hidAction == HIDRequestCommand.ERequestAction.RA_START
						? HIDStatusCommand.EHIDStatus.HS_STARTED
						: hidAction == HIDRequestCommand.ERequestAction.RA_STOP ? HIDStatusCommand.EHIDStatus.HS_STOPPED
								: HIDStatusCommand.EHIDStatus.HS_UNSUPPORTED_ACTION;
				send(new HIDStatusCommand(status, hidRequest.getDeviceType(), hidRequest.getDeviceId(), hidRequest.getRequestId()));
				break;
			default:
				log("command " + command.getCommandID() + ", " + (data.getSize() - 8) + " bytes");
				break;
		}
	}

	/** The "can" queries are answered yes, every other action as done. */
	private static EClientResponse answer(short action) {
		if (action == ERequestAction.RA_CanChangeWebLinkState.getAction()) {
			return EClientResponse.CR_CAN_CHANGE_STATE;
		}
		if (action == ERequestAction.RA_CanLaunchPhoneApp.getAction() || action == ERequestAction.RA_CanLaunchClientApp.getAction()) {
			return EClientResponse.CR_CAN_LAUNCH;
		}
		return EClientResponse.CR_SUCCESS;
	}

	private void writeFrame(FillRectangleCommand frame) throws IOException {
		int[] pixels = decodeFrame(frame);
		if (pixels == null) {
			log("frame of encoder type " + frame.getEncoderType() + " not decoded");
			return;
		}
		BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, frame.getWidth(), frame.getHeight(), pixels, 0, frame.getWidth());
		File file = new File(m_outDir, String.format("frame-%04d.png", ++m_frameCount));
		ImageIO.write(image, "png", file);
		log("frame " + frame.getWidth() + "x" + frame.getHeight() + " written to " + file);
	}

	/**
	 * Decodes an RGB (type 8, RGBA bytes) or I420 (type 1, BT.601 video range) frame into ARGB
	 * pixels, top row first.
	 *
	 * @return the pixels, or null for another type or a frame too short for its size
	 */
	public static int[] decodeFrame(FillRectangleCommand frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		byte[] data = frame.getFrameData();
		int[] pixels = new int[width * height];
		int chromaWidth = (width + 1) / 2;
		int chromaSize = chromaWidth * ((height + 1) / 2);
		if (data == null || (frame.getEncoderType() == 8 ? data.length < 4 * pixels.length
				: frame.getEncoderType() != 1 || data.length < pixels.length + 2 * chromaSize)) {
			return null;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				if (frame.getEncoderType() == 8) {
					pixels[i] = (data[4 * i + 3] & 0xFF) << 24 | (data[4 * i] & 0xFF) << 16 | (data[4 * i + 1] & 0xFF) << 8
							| (data[4 * i + 2] & 0xFF);
				} else {
					int chroma = (y / 2) * chromaWidth + x / 2;
					int c = 298 * ((data[i] & 0xFF) - 16);
					int d = (data[pixels.length + chroma] & 0xFF) - 128;
					int e = (data[pixels.length + chromaSize + chroma] & 0xFF) - 128;
					pixels[i] = 0xFF000000 | clamp((c + 409 * e + 128) >> 8) << 16 | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8
							| clamp((c + 516 * d + 128) >> 8);
				}
			}
		}
		return pixels;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	private static void log(String message) {
		System.out.println("[head unit] " + message);
	}
}

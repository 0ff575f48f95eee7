/*
 * Checks the three Android log sinks and the binary event logger against what they actually write.
 * The first test registers logcat, file and socket loggers together, logs through MCSLogger until
 * the socket sink receives a line, then inspects the ShadowLog capture and the first line of the
 * log file. The second test logs three events and decodes the file as fixed 16-byte little-endian
 * records. Loggers are unregistered and stopped in finally blocks because their registration is
 * static and would outlive the test.
 */
package com.solrelio.mcs.logger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.solrelio.mcs.logger.MCSLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggersTest {

	@Test(timeout = 20000)
	public void linesReachLogcatFileAndSocket() throws Exception {
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		ServerSocket sink = new ServerSocket(0);
		// A five-second accept timeout makes a socket logger that never connects fail the test
		// rather than hang it.
		sink.setSoTimeout(5000);
		LoggerAndroid logcat = new LoggerAndroid();
		LoggerFile file = new LoggerFile();
		file.start(filesDir, "mcs.log");
		LoggerSocket socket = new LoggerSocket("127.0.0.1", sink.getLocalPort());
		MCSLogger.registerLogger(logcat);
		MCSLogger.registerLogger(file);
		MCSLogger.registerLogger(socket);
		try {
			Socket connection = sink.accept();
			// The short read timeout lets the loop keep logging while the connection is being set
			// up; each timed-out read just repeats the round.
			connection.setSoTimeout(200);
			BufferedReader lines = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = null;
			// the socket logger drops lines until its connection is set up
			while (line == null) {
				// Logged again each round, so ShadowLog and the file may hold several identical
				// lines; only the first of each is checked below.
				MCSLogger.log(MCSLogger.eWarning, "Tag", "hello");
				try {
					line = lines.readLine();
				} catch (SocketTimeoutException e) {
					// not connected yet
				}
			}
			connection.close();
			// Socket lines separate and end fields with '|', finishing with type, tag and message.
			assertTrue(line, line.endsWith("|eWarning|Tag|hello|"));
		} finally {
			MCSLogger.unregisterLogger(logcat);
			MCSLogger.unregisterLogger(file);
			MCSLogger.unregisterLogger(socket);
			socket.terminate();
			file.stop();
			sink.close();
		}
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("Tag").get(0);
		assertEquals(Log.WARN, item.type);
		assertEquals("hello", item.msg);
		String written = new String(Files.readAllBytes(new File(filesDir, "mcs.log").toPath()), "UTF-8");
		// File lines end with tab-separated tag, type and message, an order unlike the socket
		// format.
		assertTrue(written, written.split("\n")[0].endsWith("\tTag\teWarning\thello"));
	}

	@Test(timeout = 20000)
	public void eventsAreWrittenAsSixteenByteRecords() throws Exception {
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		File events = new File(filesDir, "events.bin");
		// Microseconds since the epoch, the unit in which record timestamps are compared.
		long before = System.currentTimeMillis() * 1000;
		EventLogger.init(filesDir, events.getName());
		try {
			EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_SERVER_ACTIVE);
			EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_SERVER_ACTIVE);
			EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_ACCESSORY_ATTACHED);
			// The file may grow after the calls return, so the test waits for three full records,
			// 3 × 16 = 48 bytes.
			while (events.length() < 48) {
				Thread.sleep(10);
			}
		} finally {
			EventLogger.stop();
		}
		// Each record is an 8-byte microsecond timestamp, then the event code, then an int that is
		// 0, 1 and 2 for the start, end and tick calls in that order.
		ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(events.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(48, records.limit());
		int[][] expected = { { 0x04, 0 }, { 0x04, 1 }, { 0x3EC, 2 } };
		for (int[] record : expected) {
			long time = records.getLong();
			// The upper bound is taken at read time, after all three records were written.
			assertTrue(time >= before && time <= System.currentTimeMillis() * 1000);
			assertEquals(record[0], records.getInt());
			assertEquals(record[1], records.getInt());
		}
	}
}

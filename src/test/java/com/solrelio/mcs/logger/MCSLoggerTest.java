/*
 * Verifies that MCSLogger's level is a bit mask over log types: only messages whose type bit is
 * set reach registered handlers, a zero mask mutes everything, and an unregistered handler gets
 * nothing. tearDown restores the handler list and the all-types mask because both are static and
 * would otherwise carry over into other tests.
 */
package com.solrelio.mcs.logger;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MCSLoggerTest {
	private final List<String> m_lines = new ArrayList<String>();
	private final IMCSLogHandler m_handler = new IMCSLogHandler() {
		@Override
		public void log(MCSLogger.ELogType type, String message) {
			m_lines.add(type + ":" + message);
		}

		@Override
		public void log(MCSLogger.ELogType type, String tag, String message) {
			m_lines.add(type + ":" + tag + ":" + message);
		}

		@Override
		public void log(MCSLogger.ELogType type, String tag, String message, Throwable throwable) {
			m_lines.add(type + ":" + tag + ":" + message + ":" + throwable.getMessage());
		}
	};

	@After
	public void tearDown() {
		MCSLogger.unregisterLogger(m_handler);
		MCSLogger.setLogLevel(MCSLogger.eAll);
	}

	@Test
	public void levelMaskFiltersWhatReachesHandlers() {
		MCSLogger.registerLogger(m_handler);
		// The mask is the OR of the warning and error bits, so the debug-less two-argument call
		// and the info call are filtered out.
		MCSLogger.setLogLevel(MCSLogger.eWarning.getValue() | MCSLogger.eError.getValue());

		MCSLogger.log("T", "debug line");
		MCSLogger.log(MCSLogger.eInfo, "T", "info line");
		MCSLogger.log(MCSLogger.eWarning, "T", "warning line");
		// The exception overload reaches the handler as eError with the throwable's message
		// appended, as the expected "eError:T:failed:boom" shows.
		MCSLogger.log("T", "failed", new Exception("boom"));

		MCSLogger.setLogLevel(0);
		// With mask 0 even an error is dropped.
		MCSLogger.log(MCSLogger.eError, "T", "muted");
		MCSLogger.unregisterLogger(m_handler);
		MCSLogger.setLogLevel(MCSLogger.eAll);
		// The handler was removed, so this error is not recorded although the mask allows it
		// again.
		MCSLogger.log(MCSLogger.eError, "T", "after unregister");

		assertEquals(List.of("eWarning:T:warning line", "eError:T:failed:boom"), m_lines);
	}
}

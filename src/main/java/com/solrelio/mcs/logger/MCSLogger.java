/*
 * Static logging facade for the whole process. Handlers sit in a copy-on-write list, so logging
 * can iterate over them while other threads register or unregister. A volatile bit mask selects
 * the levels. Each typed log overload checks the mask and then passes the line to every handler.
 * Untyped overloads log as debug, except the one with a throwable, which logs as error.
 */
package com.solrelio.mcs.logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logging facade: a line is passed to every registered handler when its level is in the
 * mask set with setLogLevel (all levels by default).
 */
public final class MCSLogger {

	public enum ELogType {
		/**
		 * Each level has its own bit, so levels combine with OR into a mask; for example, eWarning
		 * | eError gives 12.
		 */
		eDebug(1), eInfo(2), eWarning(4), eError(8);

		private final int m_value;

		ELogType(int value) {
			m_value = value;
		}

		public int getValue() {
			return m_value;
		}
	}

	public static final ELogType eDebug = ELogType.eDebug;
	public static final ELogType eInfo = ELogType.eInfo;
	public static final ELogType eWarning = ELogType.eWarning;
	public static final ELogType eError = ELogType.eError;
	/**
	 * All four bits together, 1 | 2 | 4 | 8 = 15.
	 */
	public static final int eAll = eDebug.getValue() | eInfo.getValue() | eWarning.getValue() | eError.getValue();

	private static final CopyOnWriteArrayList<IMCSLogHandler> s_handlers = new CopyOnWriteArrayList<IMCSLogHandler>();
	/**
	 * Volatile, so a mask set on one thread is seen by the threads that log.
	 */
	private static volatile int s_logLevel = eAll;

	private MCSLogger() {
	}

	public static void setLogLevel(int mask) {
		s_logLevel = mask;
	}

	public static void registerLogger(IMCSLogHandler handler) {
		if (handler != null) {
			// A null handler is ignored, and addIfAbsent keeps a handler registered twice from
			// receiving each line twice.
			s_handlers.addIfAbsent(handler);
		}
	}

	public static void unregisterLogger(IMCSLogHandler handler) {
		s_handlers.remove(handler);
	}

	public static void log(String message) {
		log(eDebug, message);
	}

	public static void log(String tag, String message) {
		log(eDebug, tag, message);
	}

	public static void log(String tag, String message, Throwable throwable) {
		log(eError, tag, message, throwable);
	}

	public static void log(ELogType type, String message) {
		if (isEnabled(type)) {
			for (IMCSLogHandler handler : s_handlers) {
				handler.log(type, message);
			}
		}
	}

	public static void log(ELogType type, String tag, String message) {
		if (isEnabled(type)) {
			for (IMCSLogHandler handler : s_handlers) {
				handler.log(type, tag, message);
			}
		}
	}

	public static void log(ELogType type, String tag, String message, Throwable throwable) {
		// A null throwable falls back to the handlers' three-argument log, still under the given
		// type's mask.
		if (throwable == null) {
			log(type, tag, message);
		} else if (isEnabled(type)) {
			for (IMCSLogHandler handler : s_handlers) {
				handler.log(type, tag, message, throwable);
			}
		}
	}

	private static boolean isEnabled(ELogType type) {
		// A null type never logs, and a mask of 0 silences every level.
		return type != null && (s_logLevel & type.getValue()) != 0;
	}
}

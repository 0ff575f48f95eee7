package com.solrelio.mcs.logger;

/**
 * Receives the log lines that pass MCSLogger's level mask.
 */
public interface IMCSLogHandler {
	void log(MCSLogger.ELogType type, String message);

	void log(MCSLogger.ELogType type, String tag, String message);

	void log(MCSLogger.ELogType type, String tag, String message, Throwable throwable);
}

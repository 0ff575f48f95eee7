/*
 * Sends MCSLogger lines to android.util.Log. When no tag is given it uses the tag "MCS", and for a
 * throwable it appends the stack trace text after a newline.
 */
package com.solrelio.mcs.logger.android;

import android.util.Log;

import com.solrelio.mcs.logger.IMCSLogHandler;
import com.solrelio.mcs.logger.MCSLogger;

/**
 * Writes MCSLogger lines to android.util.Log at the matching priority.
 */
public class LoggerAndroid implements IMCSLogHandler {
	private static final String TAG = "MCS";

	@Override
	public void log(MCSLogger.ELogType type, String message) {
		log(type, TAG, message);
	}

	@Override
	public void log(MCSLogger.ELogType type, String tag, String message) {
		// A null message is printed as the text "null".
		Log.println(priority(type), tag != null ? tag : TAG, String.valueOf(message));
	}

	@Override
	public void log(MCSLogger.ELogType type, String tag, String message, Throwable throwable) {
		Log.println(priority(type), tag != null ? tag : TAG, message + "\n" + Log.getStackTraceString(throwable));
	}

	private static int priority(MCSLogger.ELogType type) {
		switch (type) {
		case eInfo:
			return Log.INFO;
		case eWarning:
			return Log.WARN;
		case eError:
			return Log.ERROR;
		default:
			// eDebug and any other unmatched type use Log.DEBUG.
			return Log.DEBUG;
		}
	}
}

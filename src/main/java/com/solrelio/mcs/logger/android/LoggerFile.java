/*
 * Writes each log message as one tab-separated text line to a file opened by start: date,
 * component, level name, message, and for the throwable form the exception's localized message.
 * While no stream is open, log calls do nothing.
 */
package com.solrelio.mcs.logger.android;

import com.solrelio.mcs.logger.IMCSLogHandler;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class LoggerFile implements IMCSLogHandler {
	private static final String TAG = "LoggerFile";
	FileOutputStream m_logStream;

	public LoggerFile() {
	}

	public void start(File filesDir, String fileName) {
		stop();
		try {

			File externalLogFile = new File(filesDir, fileName);
			// createNewFile returns false when the file already exists, so the stream is opened
			// only for a new file; otherwise the handler stays closed and drops messages.
			if (externalLogFile.createNewFile())
				m_logStream = new FileOutputStream(externalLogFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (m_logStream != null) {
				m_logStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			m_logStream = null;
		}
	}

	@Override
	public void log(MCSLogger.ELogType type, String message) {
		// Falls back to this class's TAG for the component column.
		log(type, TAG, message);
	}

	@Override
	public void log(MCSLogger.ELogType type, String component, String message) {
		if (m_logStream != null) {
			Date date = new Date();
			String loggerMessage = date.toString() + "\t" + component + "\t"
					+ type.name() + "\t" + message + "\n";

			// Encoded with the platform default charset.
			byte[] data = loggerMessage.getBytes();

			try {
				m_logStream.write(data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void log(MCSLogger.ELogType type, String component, String message,
			Throwable throwable) {

		if (m_logStream != null) {
			Date date = new Date();
			String loggerMessage = date.toString() + "\t" + component + "\t"
					+ type.name() + "\t" + message + "\t"
					+ throwable.getLocalizedMessage() + "\n";

			byte[] data = loggerMessage.getBytes();

			try {
				m_logStream.write(data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Wraps the two MemoryFileDescriptor lookups for an android.os.MemoryFile so that callers receive
 * null instead of an exception. The exception is logged at error level under this class's tag, and
 * callers must check for null.
 */
package com.solrelio.mcs.memoryfile.android;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import com.dratefen.androidext.MemoryFileDescriptor;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.FileDescriptor;

/**
 * MemoryFileDescriptor's getters with a failure logged and given as null.
 */
public final class MemoryFileUtil {
	private static final String TAG = "MemoryFileUtil";

	private MemoryFileUtil() {
	}

	public static FileDescriptor getFileDescriptor(MemoryFile file) {
		try {
			return MemoryFileDescriptor.getFileDescriptor(file);
		} catch (Exception e) {
			MCSLogger.log(TAG, "getFileDescriptor", e);
			return null;
		}
	}

	public static ParcelFileDescriptor getParcelFileDescriptor(MemoryFile file) {
		try {
			return MemoryFileDescriptor.getParcelFileDescriptor(file);
		} catch (Exception e) {
			MCSLogger.log(TAG, "getParcelFileDescriptor", e);
			return null;
		}
	}
}

package com.solrelio.mcs.common;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A pool of reusable buffers of one size, created on demand up to the count given to init. A
 * request larger than the buffer size, or beyond the count, fails.
 */
public final class MemoryPool {
	private static final String TAG = "MemoryPool";

	public static final int BufferSizeBig = 16 * 1024;
	public static final int BufferCount = 1024;

	private static int s_bufferSize;
	private static int s_bufferCount;
	private static int s_created;
	private static boolean s_initialized;
	private static boolean s_checkFreedMemory;
	private static boolean s_dumpMemoryInfo;
	private static final ArrayDeque<byte[]> s_free = new ArrayDeque<byte[]>();
	private static final Map<byte[], String> s_used = new IdentityHashMap<byte[], String>();

	private MemoryPool() {
	}

	public static synchronized void init(int bufferSize, int bufferCount) throws MCSException {
		if (bufferSize <= 0 || bufferCount <= 0) {
			throw new MCSException("Invalid memory pool size " + bufferSize + "x" + bufferCount);
		}
		s_bufferSize = bufferSize;
		s_bufferCount = bufferCount;
		s_created = 0;
		s_free.clear();
		s_used.clear();
		s_initialized = true;
	}

	public static synchronized boolean isInitialized() {
		return s_initialized;
	}

	public static synchronized byte[] getMem(int size, String tag) throws MCSException {
		if (!s_initialized) {
			throw new MCSException("Memory pool is not initialized");
		}
		if (size > s_bufferSize) {
			throw new MCSException("Requested " + size + " bytes, the pool holds buffers of " + s_bufferSize);
		}
		byte[] buffer = s_free.poll();
		if (buffer == null) {
			if (s_created >= s_bufferCount) {
				throw new MCSException("Memory pool exhausted (" + s_bufferCount + " buffers in use)");
			}
			buffer = new byte[s_bufferSize];
			s_created++;
		}
		s_used.put(buffer, tag);
		if (s_dumpMemoryInfo) {
			MCSLogger.log(TAG, "getMem " + tag + ": " + s_used.size() + " in use");
		}
		return buffer;
	}

	/**
	 * A buffer that is not in use (freed twice, or not from the pool) is ignored, or refused when
	 * setCheckFreedMemory is on.
	 */
	public static synchronized void freeMem(byte[] buffer) throws MCSException {
		if (!s_used.containsKey(buffer)) {
			if (s_checkFreedMemory) {
				throw new MCSException("Freed buffer is not in use");
			}
			return;
		}
		String tag = s_used.remove(buffer);
		s_free.push(buffer);
		if (s_dumpMemoryInfo) {
			MCSLogger.log(TAG, "freeMem " + tag + ": " + s_used.size() + " in use");
		}
	}

	public static synchronized void setCheckFreedMemory(boolean check) {
		s_checkFreedMemory = check;
	}

	public static synchronized void setDumpMemoryInfo(boolean dump) {
		s_dumpMemoryInfo = dump;
	}
}

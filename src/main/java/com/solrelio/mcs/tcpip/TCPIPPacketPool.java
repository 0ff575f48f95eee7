package com.solrelio.mcs.tcpip;

/**
 * Holds whether the packets carried for virtual TCP connections (MTPLayer) are logged.
 */
public final class TCPIPPacketPool {
	private static volatile boolean s_dumpInfo;

	private TCPIPPacketPool() {
	}

	public static void setDumpInfo(boolean dumpInfo) {
		s_dumpInfo = dumpInfo;
	}

	public static boolean isDumpInfo() {
		return s_dumpInfo;
	}
}

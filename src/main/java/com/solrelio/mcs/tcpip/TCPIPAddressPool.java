/*
 * A static factory in which each call builds a new TCPIPAddress through InetSocketAddress and,
 * while the dump flag is on, logs the result.
 */
package com.solrelio.mcs.tcpip;

import com.solrelio.mcs.logger.MCSLogger;

import java.net.InetSocketAddress;
import java.net.InetAddress;

/**
 * Makes TCPIPAddress objects; a null host gives the any-address.
 */
public final class TCPIPAddressPool {
	/**
	 * volatile, so a setDumpInfo call on one thread is seen by the others.
	 */
	private static volatile boolean s_dumpInfo;

	private TCPIPAddressPool() {
	}

	public static TCPIPAddress getAddress(InetAddress address, int port) {
		// InetSocketAddress rejects ports outside 0 to 65535 with IllegalArgumentException.
		TCPIPAddress result = new TCPIPAddress(new InetSocketAddress(address, port));
		if (s_dumpInfo) {
			MCSLogger.log("TCPIPAddressPool", "getAddress " + result);
		}
		return result;
	}

	public static TCPIPAddress copyAddress(TCPIPAddress address) {
		return getAddress(address.getAddress(), address.getPort());
	}

	public static void setDumpInfo(boolean dumpInfo) {
		s_dumpInfo = dumpInfo;
	}
}

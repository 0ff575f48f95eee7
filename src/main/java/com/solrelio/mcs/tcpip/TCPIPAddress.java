/*
 * A host-and-port connection address whose equals and hashCode combine both parts, so equal
 * instances act as one map key. isSameAs is plain equality, and isSubsetOf is a match where the
 * argument's parts may be wildcards.
 */
package com.solrelio.mcs.tcpip;

import com.solrelio.mcs.common.IMCSConnectionAddress;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 or IPv6 address with a port. The any-address (0.0.0.0) and port 0 stand for every host
 * and every port in isSubsetOf.
 */
public class TCPIPAddress implements IMCSConnectionAddress {
	private final InetAddress m_address;
	private final int m_port;

	public TCPIPAddress(int port) {
		this(new byte[4], port);
	}

	/**
	 * @param address 4 or 16 bytes in network order.
	 */
	public TCPIPAddress(byte[] address, int port) {
		try {
			m_address = InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			// getByAddress accepts only 4 or 16 bytes; any other length becomes an unchecked
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid address length " + address.length, e);
		}
		m_port = port;
	}

	public TCPIPAddress(InetSocketAddress address) {
		m_address = address.getAddress();
		m_port = address.getPort();
	}

	public InetAddress getAddress() {
		return m_address;
	}

	public int getPort() {
		return m_port;
	}

	@Override
	public boolean isSameAs(IMCSConnectionAddress address) {
		return equals(address);
	}

	@Override
	public boolean isSubsetOf(IMCSConnectionAddress address) {
		if (!(address instanceof TCPIPAddress)) {
			return false;
		}
		TCPIPAddress other = (TCPIPAddress) address;
		return (other.m_address.isAnyLocalAddress() || other.m_address.equals(m_address))
				&& (other.m_port == 0 || other.m_port == m_port);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TCPIPAddress && ((TCPIPAddress) o).m_address.equals(m_address)
				&& ((TCPIPAddress) o).m_port == m_port;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the same host and port always give the same hash.
		return m_address.hashCode() * 31 + m_port;
	}

	@Override
	public String toString() {
		return m_address.getHostAddress() + ":" + m_port;
	}
}

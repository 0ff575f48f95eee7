/*
 * Bytes from the transport collect in m_input; whole packets are cut off and dispatched. OPEN
 * packets are offered to the registered notifications, while DATA and CLOSE go to the Channel
 * found by number and opener. A Channel is an IMCSDataLayer: readData drains what its packets
 * delivered, and writes leave as DATA packets. Closing a Channel removes it from m_channels, sends
 * CLOSE to the peer when the close starts locally, and notifies both its own listeners and the
 * layer's. The layer's monitor guards m_channels, m_transport, m_offered and each channel's closed
 * flag; packet handling and callbacks run outside it. Nothing is sent until attachToLayer sets a
 * transport.
 */
package com.solrelio.mcs.mtp;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.IResolveAddressRequestedNotification;
import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.tcpip.TCPIPAddress;
import com.solrelio.mcs.tcpip.TCPIPPacketPool;
import com.solrelio.mcs.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multiplexes virtual TCP connections over one data layer. Each packet starts with an 8-byte
 * header: 'M', 'T', the type (open, data, close), flags (bit 0: the sender opened the channel),
 * then the channel number and the payload length as 16-bit big-endian words. An open carries the
 * opener's address and the address it connects to, each as its length (4 or 16), the address
 * bytes and the port. An open is offered to the notifications; one that accepts takes the channel
 * through createConnectionPoint, otherwise the channel is closed again.
 */
public class MTPLayer implements IMCSMultiPointLayer, IMCSDataLayerNotification {
	private static final String TAG = "MTPLayer";
	private static final int HEADER_SIZE = 8;
	/**
	 * The largest payload the 16-bit length word can hold; longer writes are split into several
	 * packets.
	 */
	private static final int MAX_PAYLOAD = 0xFFFF;
	private static final byte OPEN = 1;
	private static final byte DATA = 2;
	private static final byte CLOSE = 3;
	/**
	 * Bit 0 of header byte 3, the only flag isMTPPacket allows.
	 */
	private static final int OPENED_BY_SENDER = 1;

	private final CopyOnWriteArrayList<IMCSMultiPointLayerNotification> m_notifications = new CopyOnWriteArrayList<IMCSMultiPointLayerNotification>();
	/**
	 * Keyed by channel number shifted left once, plus a bit that is set when this side opened the
	 * channel. Each side can therefore reuse a number the other side already uses.
	 */
	private final Map<Integer, Channel> m_channels = new HashMap<Integer, Channel>();
	/**
	 * Keeps the tail of a packet that was split across reads until the rest arrives.
	 */
	private final ByteArrayOutputStream m_input = new ByteArrayOutputStream();
	private final byte[] m_readBuffer;
	private IMCSDataLayer m_transport;
	private IResolveAddressRequestedNotification m_resolver;
	/**
	 * Non-null only while offerChannel runs. createConnectionPoint takes it and clears it.
	 */
	private Channel m_offered;
	/**
	 * Number for the next locally opened channel. It wraps at 16 bits.
	 */
	private int m_nextChannel;

	public MTPLayer() throws MCSException {
		// The read buffer comes from MemoryPool, and an MCSException from getMem leaves the
		// constructor.
		m_readBuffer = MemoryPool.getMem(MemoryPool.BufferSizeBig, TAG);
	}

	public static boolean isMTPPacket(byte[] header, int length) {
		// Checks only the first four bytes: the "MT" magic, a type from 1 to 3, and no flag other
		// than bit 0. For example, a flags byte of 2 fails.
		return length >= 4 && header[0] == 'M' && header[1] == 'T' && header[2] >= OPEN && header[2] <= CLOSE
				&& (header[3] & ~OPENED_BY_SENDER) == 0;
	}

	public synchronized void attachToLayer(IMCSDataLayer layer) {
		m_transport = layer;
		// Clearing the buffer keeps leftover bytes from an earlier transport out of the new
		// stream.
		m_input.reset();
		layer.registerNotification(this);
	}

	public synchronized void detachFromLayer(IMCSDataLayer layer) {
		layer.unRegisterNotification(this);
		// m_transport is cleared only when the current transport detaches; detaching any other
		// layer just unregisters.
		if (m_transport == layer) {
			m_transport = null;
		}
	}

	/**
	 * Takes the layer that answers the peer's address lookups.
	 */
	public void RegisterNotification(IResolveAddressRequestedNotification resolver) {
		m_resolver = resolver;
	}

	/**
	 * Closes every virtual connection.
	 */
	public void closeConnections() {
		ArrayList<Channel> channels;
		synchronized (this) {
			// Works on a copy because closed() removes entries from m_channels during the loop.
			channels = new ArrayList<Channel>(m_channels.values());
		}
		for (Channel channel : channels) {
			channel.closeConnection();
		}
	}

	@Override
	public void registerNotification(IMCSMultiPointLayerNotification notification) {
		if (notification != null) {
			m_notifications.addIfAbsent(notification);
		}
	}

	@Override
	public void unregisterNotification(IMCSMultiPointLayerNotification notification) {
		m_notifications.remove(notification);
	}

	/**
	 * Takes the channel being offered from remoteAddress to localAddress, or opens a new one from
	 * localAddress to remoteAddress.
	 */
	@Override
	public synchronized IMCSDataLayer createConnectionPoint(IMCSConnectionAddress remoteAddress,
			IMCSConnectionAddress localAddress) throws MCSException {
		Channel offered = m_offered;
		// The channel is taken only when both addresses equal the pair offerChannel passed to
		// newConnectionRequested. Clearing m_offered is how offerChannel learns that the channel
		// was taken.
		if (offered != null && offered.m_remote.equals(remoteAddress) && offered.m_local.equals(localAddress)) {
			m_offered = null;
			m_channels.put(offered.m_key, offered);
			return offered;
		}
		if (m_transport == null) {
			throw new MCSException("MTP layer is not attached");
		}
		if (!(remoteAddress instanceof TCPIPAddress) || !(localAddress instanceof TCPIPAddress)) {
			throw new MCSException("MTP carries TCP/IP addresses only");
		}
		int number = m_nextChannel;
		// Wraps from 0xFFFF back to 0, so numbers are reused after 65536 opens.
		m_nextChannel = (m_nextChannel + 1) & 0xFFFF;
		Channel channel = new Channel(number, true, (TCPIPAddress) localAddress, (TCPIPAddress) remoteAddress);
		// The channel is registered before OPEN is sent, so a reply for it finds the channel.
		m_channels.put(channel.m_key, channel);
		ByteArrayOutputStream open = new ByteArrayOutputStream();
		writeAddress(open, channel.m_local);
		writeAddress(open, channel.m_remote);
		// The payload holds this side's address first and then the destination. With two IPv4
		// addresses that is 7 + 7 = 14 bytes, making a 22-byte packet.
		send(OPEN, channel, open.toByteArray(), 0, open.size());
		return channel;
	}

	@Override
	public void closeConnection(IMCSDataLayer connectionPoint) throws MCSException {
		synchronized (this) {
			// Membership is checked under the monitor. The close itself runs outside it, because
			// it sends a packet and calls listeners.
			if (!(connectionPoint instanceof Channel) || !m_channels.containsValue(connectionPoint)) {
				throw new MCSException("Not a connection of this MTP layer");
			}
		}
		connectionPoint.closeConnection();
	}

	@Override
	public void onDataReceived(IMCSDataLayer layer) {
		ArrayList<byte[]> packets = new ArrayList<byte[]>();
		synchronized (this) {
			int count;
			while ((count = layer.readData(m_readBuffer, m_readBuffer.length)) > 0) {
				m_input.write(m_readBuffer, 0, count);
			}
			byte[] input = m_input.toByteArray();
			int offset = 0;
			// At least 8 bytes must be buffered before the length word at bytes 6 and 7 can be
			// read.
			while (input.length - offset >= HEADER_SIZE) {
				byte[] header = new byte[] { input[offset], input[offset + 1], input[offset + 2], input[offset + 3] };
				if (!isMTPPacket(header, header.length)) {
					MCSLogger.log(MCSLogger.eError, TAG, "not an MTP packet, input dropped");
					// Everything buffered is discarded, including any later packets, not only this
					// header.
					offset = input.length;
					break;
				}
				// For example, a length word of 0x0010 gives a 24-byte packet; with fewer bytes
				// buffered, the loop waits for more.
				int size = HEADER_SIZE + ByteUtils.ReadWord(input, offset + 6);
				if (input.length - offset < size) {
					break;
				}
				byte[] packet = new byte[size];
				System.arraycopy(input, offset, packet, 0, size);
				packets.add(packet);
				offset += size;
			}
			m_input.reset();
			// Only the incomplete tail stays buffered.
			m_input.write(input, offset, input.length - offset);
		}
		for (byte[] packet : packets) {
			// Packets are handled after the monitor is released, so notifications and channel
			// listeners run without holding it.
			handlePacket(packet);
		}
	}

	private void handlePacket(byte[] packet) {
		int number = ByteUtils.ReadWord(packet, 4);
		boolean openedByPeer = (packet[3] & OPENED_BY_SENDER) != 0;
		// Example: the peer opens channel 5 and sets the flag, giving key 10, which is our
		// Channel(5, false). Our own channel 5 arrives without the flag, giving key 11, which is
		// Channel(5, true).m_key.
		int key = number << 1 | (openedByPeer ? 0 : 1);
		if (TCPIPPacketPool.isDumpInfo()) {
			MCSLogger.log(TAG, "packet type " + packet[2] + " channel " + number + " bytes " + (packet.length - HEADER_SIZE));
		}
		Channel channel;
		synchronized (this) {
			channel = m_channels.get(key);
		}
		if (packet[2] == OPEN) {
			int[] offset = { HEADER_SIZE };
			// An OPEN is offered whatever is already stored under its key. The two addresses are
			// read in payload order, opener first.
			offerChannel(new Channel(number, false, readAddress(packet, offset), readAddress(packet, offset)));
		} else if (channel == null) {
			MCSLogger.log(TAG, "packet for unknown channel " + number);
		} else if (packet[2] == DATA) {
			channel.received(packet, HEADER_SIZE, packet.length - HEADER_SIZE);
		} else {
			// A CLOSE from the peer uses closed(false), so no CLOSE is sent back.
			channel.closed(false);
		}
	}

	private void offerChannel(Channel channel) {
		// channel.m_local is where the peer connects to, channel.m_remote the peer's own address
		synchronized (this) {
			m_offered = channel;
		}
		boolean accepted = false;
		for (IMCSMultiPointLayerNotification notification : m_notifications) {
			if (notification.newConnectionRequested(this, channel.m_remote, channel.m_local, null)) {
				accepted = true;
				break;
			}
		}
		boolean taken;
		synchronized (this) {
			// A changed m_offered means createConnectionPoint took this channel.
			taken = m_offered != channel;
			m_offered = null;
		}
		if (!accepted || !taken) {
			MCSLogger.log(TAG, "connection to " + channel.m_local + " refused");
			// A refused or untaken channel was never put in m_channels; only a CLOSE goes out,
			// with the flag clear so the peer matches its own channel.
			send(CLOSE, channel, null, 0, 0);
		}
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer layer) {
		// Detaching clears m_transport, so the closed(false) calls below send nothing.
		detachFromLayer(layer);
		ArrayList<Channel> channels;
		synchronized (this) {
			channels = new ArrayList<Channel>(m_channels.values());
		}
		for (Channel channel : channels) {
			channel.closed(false);
		}
	}

	private void send(byte type, Channel channel, byte[] payload, int offset, int length) {
		IMCSDataLayer transport;
		synchronized (this) {
			transport = m_transport;
		}
		// With no transport attached, the packet is dropped without an error.
		if (transport == null) {
			return;
		}
		byte[] packet = new byte[HEADER_SIZE + length];
		packet[0] = 'M';
		packet[1] = 'T';
		packet[2] = type;
		// The flag tells the peer which side opened the channel, and the peer turns it into the
		// key bit.
		packet[3] = (byte) (channel.m_openedHere ? OPENED_BY_SENDER : 0);
		ByteUtils.WriteWord(packet, 4, channel.m_number);
		ByteUtils.WriteWord(packet, 6, length);
		if (length > 0) {
			System.arraycopy(payload, offset, packet, HEADER_SIZE, length);
		}
		// Locking the transport keeps each packet's write whole with respect to other send calls.
		synchronized (transport) {
			transport.writeData(packet, packet.length);
		}
	}

	private static void writeAddress(ByteArrayOutputStream out, TCPIPAddress address) {
		byte[] bytes = address.getAddress().getAddress();
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
		// The port goes out as two bytes, high byte first.
		out.write(address.getPort() >> 8);
		out.write(address.getPort());
	}

	private static TCPIPAddress readAddress(byte[] packet, int[] offset) {
		// The length byte is 4 or 16 per the packet format. The offset moves past the length byte,
		// the address and the 2 port bytes, so an IPv4 entry advances it by 7.
		int length = packet[offset[0]];
		byte[] bytes = new byte[length];
		System.arraycopy(packet, offset[0] + 1, bytes, 0, length);
		int port = ByteUtils.ReadWord(packet, offset[0] + 1 + length);
		offset[0] += length + 3;
		return new TCPIPAddress(bytes, port);
	}

	/**
	 * One virtual connection: received bytes wait here until read.
	 */
	private class Channel extends MCSDataLayerBase {
		final int m_number;
		final boolean m_openedHere;
		final int m_key;
		final TCPIPAddress m_local;
		final TCPIPAddress m_remote;
		private final ByteArrayOutputStream m_received = new ByteArrayOutputStream();
		private boolean m_closed;

		Channel(int number, boolean openedHere, TCPIPAddress from, TCPIPAddress to) {
			m_number = number;
			m_openedHere = openedHere;
			// The key bit is set when the channel was opened here, matching the key handlePacket
			// builds from the peer's flag.
			m_key = number << 1 | (openedHere ? 1 : 0);
			// For a channel opened here, "from" is this side's address. For an offered channel,
			// "from" is the peer's address, so the roles swap.
			m_local = openedHere ? from : to;
			m_remote = openedHere ? to : from;
		}

		void received(byte[] data, int offset, int length) {
			synchronized (m_received) {
				m_received.write(data, offset, length);
			}
			// Listeners are notified after the buffer lock is released.
			notifyForData();
		}

		@Override
		public int readData(byte[] buffer, int maxLength) {
			synchronized (m_received) {
				// Each read copies the whole buffer and keeps what did not fit. An empty buffer
				// returns 0, which ends reader loops such as pipe's.
				byte[] all = m_received.toByteArray();
				int count = Math.min(maxLength, all.length);
				System.arraycopy(all, 0, buffer, 0, count);
				m_received.reset();
				m_received.write(all, count, all.length - count);
				return count;
			}
		}

		@Override
		protected void writeDataInternal(byte[] data, int length) {
			// For example, 150000 bytes go out as 65535, 65535 and 18930. Sending stops early if
			// the channel closes or loses its transport.
			for (int offset = 0; isReady() && offset < length; offset += MAX_PAYLOAD) {
				send(DATA, this, data, offset, Math.min(MAX_PAYLOAD, length - offset));
			}
		}

		@Override
		public boolean isReady() {
			// Read under the layer's monitor, because closed() and detachFromLayer change these
			// fields under it.
			synchronized (MTPLayer.this) {
				return !m_closed && m_transport != null;
			}
		}

		@Override
		public void closeConnection() {
			closed(true);
		}

		/**
		 * Drops the channel once, telling the peer when the close is made here.
		 */
		void closed(boolean tellPeer) {
			synchronized (MTPLayer.this) {
				if (m_closed) {
					return;
				}
				m_closed = true;
				// The channel is removed before any callbacks, so a packet that arrives meanwhile
				// finds no channel.
				m_channels.remove(m_key);
			}
			if (tellPeer) {
				send(CLOSE, this, null, 0, 0);
			}
			notifyForConnectionClosed();
			// Every layer notification hears of the close, after the channel's own data-layer
			// listeners.
			for (IMCSMultiPointLayerNotification notification : m_notifications) {
				notification.onConnectionClosed(this, m_local, m_remote);
			}
		}
	}
}

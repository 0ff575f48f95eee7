/*
 * Extends the Android socket connection method with a UDP announcement. Once the listener starts
 * successfully, a background thread sends a datagram containing "serverName,listenPort" to a
 * broadcast address about once per second until stop interrupts it. Broadcasting happens only if
 * it is enabled, the server name is non-null and the broadcast port is positive. A socket error
 * shortens the retry delay, and any other error ends the thread.
 */
package com.solrelio.weblinkmultilaser.connections;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.socket.android.AndroidSocketConnectionMethod;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class WLAndroidSocketConnectionMethod extends AndroidSocketConnectionMethod {

    /**
     * Delay in milliseconds between announcements; after a SocketException it drops to a quarter,
     * 250 ms.
     */
    private final int DEFAULT_SLEEP_INTERVAL = 1000;
    private final String m_serverName;
    private final int m_broadcastPort;
    private final boolean m_isBroadcastingEnabled;
    /**
     * A null value falls back to the limited broadcast address 255.255.255.255.
     */
    private final InetAddress m_broadcastAddress;
    /**
     * Set by startNetworkBroadcasting and cleared by stopNetworkBroadcasting.
     */
    private Thread m_broadcastThread;

    public WLAndroidSocketConnectionMethod(int listenPort, String serverName, InetAddress broadcastAddress,
                                           int broadcastPort, boolean isBroadcastingEnabled) {
        super(listenPort);

        m_broadcastAddress = broadcastAddress;
        m_broadcastPort = broadcastPort;
        m_serverName = serverName;
        m_isBroadcastingEnabled = isBroadcastingEnabled;
    }

    @Override
    public boolean start() {
        // Broadcasting begins only after the listener has started, so the announced port is
        // already accepting connections.
        boolean isSuccess = super.start();
        if (isSuccess) {
            startNetworkBroadcasting();
        }
        return isSuccess;
    }

    @Override
    public void stop() {
        super.stop();
        stopNetworkBroadcasting();
    }

    @Override
    protected boolean addConnection(PeerDevice peerDevice, IMCSDataLayer dataLayer) {
        return super.addConnection(peerDevice, dataLayer);
    }


    /**
     * Builds the payload from the name and the listening port, with every ':' turned into ','. For
     * example, the name "car:1" with port 8776 gives "car,1,8776". The text is encoded with the
     * platform default charset.
     */
    private DatagramPacket createBroadcastPacket() throws Exception {
        int idx = 0;

        InetAddress address = m_broadcastAddress != null ? m_broadcastAddress : InetAddress.getByName("255.255.255.255");
        String broadcastText = m_serverName + "," + Integer.toString(m_listenPort);

        if (broadcastText == null)
            broadcastText = "";
        else
            broadcastText = broadcastText.replace(':', ',');

        byte[] name = broadcastText.getBytes();
        // The buffer has exactly the encoded length, so the datagram carries no padding.
        byte[] bytes = new byte[name.length];

        for (int i = 0; i < name.length; i++) {
            byte nextByte = name[i];
            if (nextByte < 0)
                nextByte &= 0xff;

            bytes[idx++] = nextByte;
        }

        return new DatagramPacket(bytes, bytes.length, address, m_broadcastPort);
    }

    /**
     * Each call that passes the checks creates and starts a new thread.
     */
    protected void startNetworkBroadcasting() {
        if (!m_isBroadcastingEnabled) {
            return;
        }
        if (m_serverName != null && m_broadcastPort > 0) {
            m_broadcastThread = new Thread() {

                // Set by the overridden interrupt so the loop stops even after the thread's
                // interrupt status has been cleared. It is volatile so the broadcasting thread
                // sees a write made from another thread.
                private volatile boolean m_isStopped = false;

                @Override
                public void interrupt() {
                    m_isStopped = true;
                    super.interrupt();
                }

                @Override
                public void run() {
                    DatagramSocket broadSocket = null;
                    DatagramPacket packet = null;
                    String lastServerName = null;
                    long sleepPeriod = DEFAULT_SLEEP_INTERVAL;
                    while (!isInterrupted() && !m_isStopped) {
                        try {
                            // re-create the socket each time
                            broadSocket = new DatagramSocket(m_broadcastPort);
                            broadSocket.setBroadcast(true);

                            // if the server name is different than the last broadcasted one
                            // recreate the broadcast packet
                            if (lastServerName != m_serverName) {
                                lastServerName = m_serverName;
                                packet = createBroadcastPacket();
                            }

                            broadSocket.send(packet);
                            if (broadSocket != null) {
                                broadSocket.close();
                                broadSocket = null;
                            }
                            // A successful send restores the normal one-second interval.
                            sleepPeriod = DEFAULT_SLEEP_INTERVAL;

                        } catch (SocketException e) {
                            // Socket errors such as a busy port are retried sooner, after 250 ms,
                            // with the socket closed first.
                            sleepPeriod = DEFAULT_SLEEP_INTERVAL / 4;
                            if (broadSocket != null) {
                                broadSocket.close();
                                broadSocket = null;
                            }
                            MCSLogger.log("ServerBroadcasting", e.toString());
                        } catch (Exception e) {
                            MCSLogger.log("ServerBroadcasting", e.toString());
                            break;
                        }
                        try {
                            // An interrupt during the sleep also ends the loop.
                            Thread.sleep(sleepPeriod);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    // Closes any socket left open when the loop exits.
                    if (broadSocket != null) {
                        broadSocket.close();
                        broadSocket = null;
                    }
                }
            };

            m_broadcastThread.start();
        }
    }

    protected void stopNetworkBroadcasting() {
        if (m_broadcastThread != null) {
            // Interrupting sets the stop flag and wakes the sleep; the call does not wait for the
            // thread to finish.
            m_broadcastThread.interrupt();
            m_broadcastThread = null;
        }
    }

}

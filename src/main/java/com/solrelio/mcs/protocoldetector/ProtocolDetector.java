package com.solrelio.mcs.protocoldetector;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSDataStats;
import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.mtp.MTPLayer;

/**
 * A class which inherit base MCSDataLayer and could be used to detect supported protocols from the
 * peer
 */
public class ProtocolDetector
        extends MCSDataLayerBase
        implements IMCSDataLayerNotification {

    private static final String TAG = "ProtocolDetector";

    private final byte[] m_headerBuffer = new byte[4];
    private IMCSDataLayer m_transportLayer = null;
    private boolean m_isHeaderProcessed = false;
    private IProtocolDetectedNotification m_notification;
    private EDetectedProtocolType m_protocol;
    private int m_bufferReadSize = 0;
    private final int m_maxHeaderBufferSize = 4;

    /**
     * Constructor
     * @param notification The notification could used when detection is done
     */
    public ProtocolDetector(IProtocolDetectedNotification notification) {
        m_protocol = EDetectedProtocolType.EDPT_Unknown;
        m_notification = notification;
    }

    /**
     * Attach to specific TransportLayer
     * @param layer The IMCSDataLayer that data should be detected from it
     */
    public void attach(IMCSDataLayer layer) {
        detach();

        if (layer != null) {
            layer.registerNotification(this);
            this.m_transportLayer = layer;
        }
    }

    /**
     * Detach from the TransportLayer layer.
     */
    public void detach() {
        IMCSDataLayer layer = this.m_transportLayer;
        if (layer != null) {
            layer.unRegisterNotification(this);
            this.m_transportLayer = null;
        }
        m_isHeaderProcessed = false;
        m_bufferReadSize = 0;
    }

    /**
     * The detection protocol method
     * @return The detected protocol enumeration
     */
    public EDetectedProtocolType getDetectedProtocol()
    {
        return m_protocol;
    }

    /**
     * The method set the notification interface to the {@link ProtocolDetector}
     * @param notification The notification interface
     */
    public void setNotification(IProtocolDetectedNotification notification) {
        m_notification = notification;

        if (m_notification != null && m_isHeaderProcessed) {
            m_notification.OnProtocolDetected(m_protocol);
        }
    }

    /**
     * Called when connection is closed
     * @param source The source connection.
     */
    @Override
    public void onConnectionClosed(IMCSDataLayer source) {
        notifyForConnectionClosed();
    }

    /**
     * Read data from the internal buffer
     * @param buffer The buffer to store data
     * @param maxSize The max data size to read
     * @return the real readed data size
     */
    @Override
    public synchronized int readData(byte[] buffer, int maxSize) {

        int size = 0;
        if (!m_isHeaderProcessed) {
            System.arraycopy(m_headerBuffer, 0, buffer, 0, m_bufferReadSize);
            size = m_bufferReadSize;
            m_isHeaderProcessed = true;
        } else {
            size = m_transportLayer.readData(buffer, maxSize);
        }

        return size;
    }

    @Override
    public void setWriteMode(IMCSDataLayer.EWriteMode writeMode, int desiredMaxWriteSize) {
        m_transportLayer.setWriteMode(writeMode, desiredMaxWriteSize);
    }

    @Override
    public IMCSDataLayer.EWriteMode getWriteMode() {
        return m_transportLayer.getWriteMode();
    }

    @Override
    public void closeConnection() {
        m_transportLayer.closeConnection();
    }

    @Override
    public void sendConnect() {
        m_transportLayer.sendConnect();
    }

    @Override
    public boolean isReady() {
        return m_transportLayer.isReady();
    }

    @Override
    public IMCSDataStats getDataStats() {
        return m_transportLayer.getDataStats();
    }

    /**
     * Triggers when data is received and start detection process
     * @param source The source connection.
     */
    @Override
    public synchronized void onDataReceived(IMCSDataLayer source) {
        if (source == m_transportLayer) {

            if (m_bufferReadSize < this.m_maxHeaderBufferSize) {
                byte[] readBuffer = new byte[this.m_maxHeaderBufferSize];
                int readBytesCount = 0;

                while ((readBytesCount = m_transportLayer.readData(readBuffer, this.m_maxHeaderBufferSize - this.m_bufferReadSize)) > 0) {
                    if (m_bufferReadSize < this.m_maxHeaderBufferSize) {

                        MCSLogger.log(TAG, "onDataReceived: header bytes " + readBytesCount);
                        System.arraycopy(readBuffer, 0, m_headerBuffer, m_bufferReadSize, readBytesCount);
                        m_bufferReadSize += readBytesCount;

                        if (m_bufferReadSize == this.m_maxHeaderBufferSize) {
                            if (MTPLayer.isMTPPacket(m_headerBuffer, m_bufferReadSize)) {
                                m_protocol = EDetectedProtocolType.EDPT_MTP;
                            } else {
                                m_protocol = EDetectedProtocolType.EDPT_Unknown;
                            }

                            if (m_notification != null) {
                                m_notification.OnProtocolDetected(m_protocol);
                            } else {
                                MCSLogger.log(TAG, "onDataReceived: no notification!");
                            }
                            return;
                        }
                    } else {
                        break;
                    }
                }
                if (m_bufferReadSize < this.m_maxHeaderBufferSize) {
                    return;
                }
            }
            notifyForData();
        }
    }

    @Override
    protected void writeDataInternal(byte[] data, int maxSize) {
        m_transportLayer.writeData(data, maxSize);
    }
}

package com.solrelio.weblinkmultilaser.service.hid;

public class HIDRemoteHandlerUtils {

    /**
     * Shared by every handler, so request IDs stay distinct across device types until the counter
     * wraps.
     */
    private static short m_currentRequestId = 0;

    /**
     * Provides the next available request ID.
     *
     * @return the next available request ID
     */
    public synchronized static short getNextRequestId() {
        // The first ID returned is 1. After 32767 the short cast wraps to -32768, and 0 comes back
        // after 65536 calls.
        m_currentRequestId = (short) ((m_currentRequestId + 1) & 0xFFFF);
        return m_currentRequestId;
    }
}

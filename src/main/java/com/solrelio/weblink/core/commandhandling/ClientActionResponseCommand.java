/*
 * Builds and reads the client action response command: the request ID at offset 8, a result code
 * at 10 that EClientResponse.valueOf can map back, the message byte length at 12 and the message
 * bytes from 14. Getters go through validate and return -1, 0 or an empty string when the buffer
 * is too short for the stored length.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.clientactions.EClientResponse;

public class ClientActionResponseCommand extends Command {
    public static final short ID = 193;
    private static final int CMD_FIXED_SIZE = 6;

    public ClientActionResponseCommand(DataBuffer data) {
        super(data);
    }

    public ClientActionResponseCommand(short requestID, EClientResponse result, String message) {
        // The payload is 6 fixed bytes plus the message's encoded byte count; "ok" gives 8.
        super(ID, (message != null ? message.getBytes().length : 0) + CMD_FIXED_SIZE);
        if (isValid()) {
            DataBuffer buf = getRawCommandData();
            buf.putShort(8, requestID);
            // The enum code is narrowed to a short; every code defined in EClientResponse fits.
            buf.putShort(10, (short) result.getCode());
            buf.putShort(12, (short) (message != null ? message.getBytes().length : 0));
            if ((message != null) && (message.length() > 0)) {
                byte[] bytesArr = message.getBytes();
                for (int a = 0; a < bytesArr.length; a++) {
                    buf.putByte(14 + a, bytesArr[a]);
                }
            }
        }
    }

    public short getRequestID() {
        if (validate()) {
            return getRawCommandData().getShort(8);
        }

        return -1;
    }

    public short getResultCode() {
        if (validate()) {
            return getRawCommandData().getShort(10);
        }

        return -1;
    }

    public String getMessage() {
        if (validate()) {
            DataBuffer buf = getRawCommandData();
            int messageLength = buf.getShort(12);
            if (messageLength > 0) {
                byte[] dataArr = new byte[messageLength];
                buf.peekBytes(14, 0, dataArr, messageLength);

                return new String(dataArr);
            }
        }

        return "";
    }

    public int getMessageLength() {
        if (validate()) {
            return getRawCommandData().getShort(12);
        }

        return 0;
    }

    /**
     * Requires the payload beyond the header to hold the 6 fixed bytes plus the declared message
     * length. With "ok", a payload under 8 bytes fails.
     */
    private boolean validate() {
        if (isValid()) {
            int payloadSize = m_binaryCommandContainer.getSize() - Command.HEADER_SIZE;
            if (payloadSize < CMD_FIXED_SIZE) {
                return false;
            }
            return payloadSize >= CMD_FIXED_SIZE + m_binaryCommandContainer.getShort(12);
        }
        return false;
    }
}

/*
 * Builds and reads the client action request command: request ID at offset 8, action at 10, the
 * byte lengths of caller app ID and action URI at 12 and 14, then the caller app ID bytes from 16
 * followed directly by the URI bytes. Getters first check the stored lengths against the buffer
 * size with validate. When that check fails they fall back to -1, 0 or an empty string.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.clientactions.ERequestAction;

public class ClientActionRequestCommand extends Command {
    public static final short ID = 192;
    private static final int CMD_FIXED_SIZE = 8;
    public static final String CLIENT_ACTION_SCHEME = "wlclient://";
    public static final String CLIENT_ACTION_EXIT_SCHEME = "wlexit://";

    public ClientActionRequestCommand(DataBuffer data) {super(data);}

    public ClientActionRequestCommand(short requestID, String callerAppID, ERequestAction action, String actionURI) {
        super(ID, (callerAppID != null ? callerAppID.getBytes().length : 0) + CMD_FIXED_SIZE + (actionURI != null ? actionURI.getBytes().length : 0));
        if (isValid()) {
            DataBuffer buf = getRawCommandData();
            buf.putShort(8, requestID);
            buf.putShort(10, (short) action.getAction());
            // Lengths are stored in bytes of the platform default encoding, not in characters, and
            // the readers use them to slice the buffer.
            buf.putShort(12, (short) (callerAppID != null ? callerAppID.getBytes().length : 0));
            buf.putShort(14, (short) (actionURI != null ? actionURI.getBytes().length : 0));

            int offset = 16;
            if ((callerAppID != null) && (callerAppID.length() > 0)) {
                byte[] bytesArr = callerAppID.getBytes();
                for (int a = 0; a < bytesArr.length; a++) {
                    buf.putByte(16 + a, bytesArr[a]);
                }

                offset += bytesArr.length;
            }

            // The URI starts right after the caller app ID, at offset 16 when the ID is absent or
            // empty.
            if (actionURI != null && actionURI.length() > 0) {
                byte[] bytesArr = actionURI.getBytes();
                for (int a = 0; a < bytesArr.length; a++) {
                    buf.putByte(offset + a, bytesArr[a]);
                }
                offset += bytesArr.length;
            }
        }
    }

    public short getRequestID() {
        if (validate()) {
            return getRawCommandData().getShort(8);
        }

        return -1;
    }

    public short getAction() {
        if (validate()) {
            return getRawCommandData().getShort(10);
        }

        return -1;
    }

    public int getCallerAppIDLength() {
        if (validate()) {
            return getRawCommandData().getShort(12);
        }

        return 0;
    }

    public String getCallerAppID() {
        if (validate()) {
            DataBuffer buf = getRawCommandData();
            int callerAppIDLength = buf.getShort(12);
            if (callerAppIDLength > 0) {
                byte[] dataArr = new byte[callerAppIDLength];
                buf.peekBytes(16, 0, dataArr, callerAppIDLength);

                return new String(dataArr);
            }
        }

        return "";
    }

    public int getActionURILength() {
        if (validate()) {
            return getRawCommandData().getShort(14);
        }

        return 0;
    }

    /**
     * The URI offset is 16 plus the caller app ID length, so in the example above the URI is read
     * from 19.
     */
    public String getActionURI() {
        if (validate()) {
            DataBuffer buf = getRawCommandData();
            int callerAppIDLength = getCallerAppIDLength();
            int actionURILength = getActionURILength();
            if (actionURILength > 0) {
                byte[] dataArr = new byte[actionURILength];
                buf.peekBytes(16 + callerAppIDLength, 0, dataArr, actionURILength);
                return new String(dataArr);
            }
        }

        return "";
    }

    /**
     * Confirms that the payload beyond the header holds the 8 fixed bytes and both declared string
     * lengths, keeping peekBytes within the buffer.
     */
    private boolean validate() {
        if (isValid()) {
            int payloadSize = m_binaryCommandContainer.getSize() - Command.HEADER_SIZE;
            if (payloadSize < CMD_FIXED_SIZE) {
                return false;
            }
            return payloadSize >= CMD_FIXED_SIZE + m_binaryCommandContainer.getShort(12) + m_binaryCommandContainer.getShort(14);
        }
        return false;
    }
}

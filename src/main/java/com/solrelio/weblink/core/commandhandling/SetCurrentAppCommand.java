package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Command carrying the ID and the parameters of an application, each stored
 * as a length-prefixed string.
 */
public class SetCurrentAppCommand extends Command {
	
	public final static short ID = 0x0042;
	

	/**
	 * Create the command from the dataBuffer. The function will also set the
	 * ownership of the buffer to the new command
	 * 
	 * @param dataBuffer
	 *            the data buffer containing the binary command
	 */
	public SetCurrentAppCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	/**
	 * Constructs a SetCurrentAppCommand with the given application ID and parameters.
	 * @param appID application ID
	 * @param appParams application parameters 
	 */
	public SetCurrentAppCommand(String appID, String appParams) {
		super(ID, (appID != null ? appID.getBytes().length : 0) + 4 + 4 + (appParams != null ? appParams.getBytes().length : 0));
		if (isValid()) {
            byte[] appIdBuffer = appID == null ? null : appID.getBytes();
            int len = (appIdBuffer == null) ? 0 : appIdBuffer.length;
            m_binaryCommandContainer.putInt(8, len);
            if (len > 0) {
                System.arraycopy(appIdBuffer, 0,
                        m_binaryCommandContainer.getData(),
                        8 + 4, len);
            }			
            
			byte[] appParamsBuffer = appParams == null ? null : appParams.getBytes();
            int paramsLen = (appParamsBuffer == null) ? 0 : appParamsBuffer.length;
            // the parameters follow right after the application ID
            m_binaryCommandContainer.putInt(8 + 4 + len, paramsLen);
            if (paramsLen > 0) {
                System.arraycopy(appParamsBuffer, 0,
                        m_binaryCommandContainer.getData(),
                        8 + 4 + len + 4, paramsLen);
            }
		 }

	}

	/**
	 * Return the application ID string with which this command was constructed.
	 *
	 * @return the application ID of the target app, can be null due to invalid incoming data.
	 */
	public String getAppID() {
        String result = null;
        int size = m_binaryCommandContainer.getSize();
        if (size < 8 + 4) {
            return null;
        }
        int len = m_binaryCommandContainer.getInt(8);
        if (len > 0 && len <= size - 8 - 4) {
            result = new String(m_binaryCommandContainer.getData(), m_binaryCommandContainer.getPos() + 8 + 4, len);
        }

        return result;
	}

    /**
     * Return the application parameters string with which this command was constructed.
     *
     * @return the application parameters of the target app, can be null due to invalid incoming data.
     */
    public String getAppParams() {
        String result = null;
        int size = m_binaryCommandContainer.getSize();
        if (size < 8 + 4) {
            return null;
        }
        int idLen = m_binaryCommandContainer.getInt(8);
        if (idLen < 0 || idLen > size - 8 - 4 - 4) {
            return null;
        }
        int posOfNumLen = 8 + 4 + idLen;
        int len = m_binaryCommandContainer.getInt(posOfNumLen);
        if (len > 0 && len <= size - posOfNumLen - 4) {
            result = new String(m_binaryCommandContainer.getData(), m_binaryCommandContainer.getPos() + 8 + 4 + 4
                    + idLen, len);
        }

        return result;
    }
}

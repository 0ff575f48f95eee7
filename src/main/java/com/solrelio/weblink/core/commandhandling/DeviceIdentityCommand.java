package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.authentication.EIdentityValueID;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class DeviceIdentityCommand extends Command {
	/** Identity command ID */
	public final static short ID = 0x0080;
	
	// properties start right after the 8 byte command header
	private int m_offset = 8;

	/**
	 * Create the command from the data buffer. The function will set the
	 * ownership of the buffer to the new command
	 * 
	 * @param dataBuffer
	 *            the data buffer containing the binary command
	 */
	public DeviceIdentityCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	/**
	 * Create the command with the specified device identity.
	 * 
	 * @param identity
	 *            the device identity
	 */
	public DeviceIdentityCommand(DeviceIdentity identity) {
		super(ID, calculatePayloadSize(identity));
		setDeviceIdentity(identity);
	}

	/**
	 * Sets the device identity properties.
	 * 
	 * @param identity
	 *            the device identity
	 */
	public void setDeviceIdentity(DeviceIdentity identity) {
		if (identity == null) {
			return;
		}

		m_offset = 8;
		
		addStringProperty((short) EIdentityValueID.IVID_System, identity.getSystemId());
		addStringProperty((short) EIdentityValueID.IVID_DisplayName, identity.getDisplayNameEn());
		addStringProperty((short) EIdentityValueID.IVID_DisplayNameMult, identity.getDisplayNameMultiLanguage());
		addStringProperty((short) EIdentityValueID.IVID_Manufacturer, identity.getManufacturer());
		addStringProperty((short) EIdentityValueID.IVID_Model, identity.getModel());
		addStringProperty((short) EIdentityValueID.IVID_CountryCodes, identity.getCountryCodes());
		addStringProperty((short) EIdentityValueID.IVID_Serial, identity.getSerialNumber());
		addStringProperty((short) EIdentityValueID.IVID_OS, identity.getOs());
		addStringProperty((short) EIdentityValueID.IVID_OSVersion, identity.getOsVerison());
		addStringProperty((short) EIdentityValueID.IVID_Application, identity.getApplication());
		addStringProperty((short) EIdentityValueID.IVID_ApplicationVendor, identity.getApplicationVendor());
		addStringProperty((short) EIdentityValueID.IVID_ApplicationVersion, identity.getAppVersion());
		addStringProperty((short) EIdentityValueID.IVID_WLSDKVersion, identity.getWLSDKVersion());
	}

	/**
	 * Adds a property to the identity command.
	 * 
	 * @param id
	 *            the property ID
	 * @param value
	 *            the String value for the property
	 */
	private void addStringProperty(short id, String value) {
		if (value == null || value.isEmpty()) {
			return;
		}

		byte[] buffer = null;
		try {
			buffer = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (buffer == null) {
			return;
		}

		m_binaryCommandContainer.putShort(m_offset, id);
		m_offset += 2;

		// add the property length
		m_binaryCommandContainer.putInt(m_offset, buffer.length);
		m_offset += 4;

		// add the property value
		for (byte data : buffer) {
			m_binaryCommandContainer.putByte(m_offset++, data);
		}
	}

	/**
	 * Gets the device identity from the command
	 * 
	 * @return the device identity
	 */
	public DeviceIdentity getDeviceIdentity() {
		if (getPayloadSize(m_binaryCommandContainer) == 0 || !isValid()) {
			return null;
		}

		byte[] valueBuffer = new byte[1024];
		byte[] data = m_binaryCommandContainer.getData();
		int pos = 8;

		Map<Short, String> properties = new HashMap<Short, String>();

		// run through the command data and collect the identity properties
		while (pos < m_binaryCommandContainer.getSize()) {
			// get the property id
			short id = m_binaryCommandContainer.getShort(pos);
			pos += 2;

			// get the property length
			int len = m_binaryCommandContainer.getInt(pos);
			pos += 4;

			if (len < 0 || valueBuffer.length < len || data.length < m_binaryCommandContainer.getPos() + pos + len) {
				return null;
			}

			// Get the property value
			System.arraycopy(data, m_binaryCommandContainer.getPos() + pos, valueBuffer, 0, len);
			pos += len;

			String value = getStringFromBuffer(valueBuffer, len);
			properties.put(id, value);
		}

		return new DeviceIdentity(properties);
	}

	/**
	 * Returns a String value dealing with '\0' characters.
	 * 
	 * @param bytes
	 *            the byte buffer
	 * @param len
	 *            the byte buffer length
	 * @return A string from buffer
	 */
	private static String getStringFromBuffer(byte[] bytes, int len) {
		byte[] reducedArray = new byte[bytes.length];
		int index = 0;
		for (int i = 0; i < len; i += 2) {
			reducedArray[index++] = bytes[i];
			if (!(bytes[i] >= 0 && bytes[i + 1] == 0) && i + 1 < len) {
				reducedArray[index++] = bytes[i + 1];
			}
		}

		return new String(reducedArray, 0, index, Charset.forName("UTF-8"));
	}

	/** Calculates the size of the command buffer needed to persist all string properies */
	private static int calculatePayloadSize(DeviceIdentity identity) {
		// no identity will result in empty payload
		if (identity == null) {
			return 0;
		}

		int payload = 0;

		// collect the actual value length for each property
		payload += getStringVariableLength(identity.getSystemId());
		payload += getStringVariableLength(identity.getDisplayNameEn());
		payload += getStringVariableLength(identity.getDisplayNameMultiLanguage());
		payload += getStringVariableLength(identity.getManufacturer());
		payload += getStringVariableLength(identity.getModel());
		payload += getStringVariableLength(identity.getCountryCodes());
		payload += getStringVariableLength(identity.getSerialNumber());
		payload += getStringVariableLength(identity.getOs());
		payload += getStringVariableLength(identity.getOsVerison());
		payload += getStringVariableLength(identity.getApplication());
		payload += getStringVariableLength(identity.getApplicationVendor());
		payload += getStringVariableLength(identity.getAppVersion());
		payload += getStringVariableLength(identity.getWLSDKVersion());

		return payload;
	}

	/** Returns the byte array length a string would take up when added to the payload buffer */
	private static int getStringVariableLength(String value) {
		if (value == null || value.isEmpty()) {
			return 0;
		}

		int len = 0;
		len += 2; // property ID size
		len += 4; // string length int value
		len += value.getBytes(Charset.forName("UTF-8")).length;
		return len;
	}
}

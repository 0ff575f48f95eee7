package com.solrelio.weblink.core;

import java.util.HashMap;

/**
 * Class which parses WebLink client features and report them as key-value pairs. 
 * The following features are supported: 
 * 	- DPI of the screen in both width and height: 
 * 		- key: "xdpi"
 * 		- key: "ydpi"
 * 		- value: int - DPI = Dots Per Inch
 * 
 * The feature flag masks are listed below. 
 *  
 */

public class WLClientFeatures {

	/**
	 * Enum for all possible values of keyboard devices that can be connected to the client.
	 */
	public enum WLRemoteKeyboardDeviceCapability {
		NO_REMOTE_POINTING_DEVICE(0x00),
		REMOTE_DEVICE_NOT_PAIRED(0x01),
		REMOTE_KEYBOARD_READY(0x02),
		REMOTE_CONSUMER_READY(0x03),
		REMOTE_KEYBOARD_AND_CONSUMER_READY(0x04);

		private int m_value;
		WLRemoteKeyboardDeviceCapability(int value) { m_value = value; }
		public int value() { return m_value; }		
		/**
		 * Linear scan over the constants. A value with no match, such as 5 or -1, yields
		 * defaultValue, which may be null.
		 */
		public static WLRemoteKeyboardDeviceCapability fromInt(
				int value, 
				WLRemoteKeyboardDeviceCapability defaultValue) {
			for (WLRemoteKeyboardDeviceCapability se : WLRemoteKeyboardDeviceCapability.values()) {
		    	if (se.value() == value) return se;
		    }
		    return defaultValue;
		};  
	};

	/**
	 * Enum for all possible values of pointing devices that can be connected to the client.
	 */
	public enum WLRemotePointingDeviceCapability {
		NO_REMOTE_POINTING_DEVICE(0x00),
		REMOTE_DEVICE_NOT_PAIRED(0x01),
		REMOTE_MOUSE_READY(0x02),
		REMOTE_SINGLE_TOUCH_READY(0x03),
		REMOTE_MULTI_TOUCH_READY(0x04);
		
		private int m_value;
		WLRemotePointingDeviceCapability(int value) { m_value = value; }
		public int value() { return m_value; }		
		public static WLRemotePointingDeviceCapability fromInt(
				int value, 
				WLRemotePointingDeviceCapability defaultValue) {
			for (WLRemotePointingDeviceCapability se : WLRemotePointingDeviceCapability.values()) {
		    	if (se.value() == value) return se;
		    }
		    return defaultValue;
		};  
	};
	
	/**
	 * Flags masks
	 */
	public static final int SERVER_KEYBOARD = 0;
	/**
	 * SERVER_KEYBOARD above is 0 and sets no bit, so masking flags with it never matches.
	 */
	public static final int HID_CONTROLLER_NOT_PAIRED = (1<<4);
	public static final int HID_CONTROLLER_MOUSE = (1<<5);
	public static final int HID_CONTROLLER_SINGLE_TOUCH = (1<<6);
	public static final int HID_CONTROLLER_MULTI_TOUCH = (1<<7);
	public static final int HID_CONTROLLER_KEYBOARD = (1<<8);
	public static final int HID_CONTROLLER_CONSUMER = (1<<9);
	public static final int HAS_KEYBOARD = (1<<0);
	public static final int SUPPORTS_CLIENT_ACTIONS = (1<<12);

	private int m_clientFeatureFlags = 0;

	private HashMap<String, String> m_featureDictionary = new HashMap<String, String>();
	
	// Default client DPI. 
	public static final int DEFAULT_CLIENT_DPI = 160;

	// Possible values for feature keys.
	public static final String CLIENT_FEATURE_XDPI = "xdpi";
	public static final String CLIENT_FEATURE_YDPI = "ydpi";

	/**
	 * Constructor
	 * 
	 * @param clientFeatures - String (in the format key=value|key=value) with all 
	 * 							feature flags except for those for keyboard and 
	 * 							pointing devices.
	 * @param clientFeatureFlags - Integer with the following meaning for the bits:
	 * 								- Bit 0 - Client has a keyboard.
	 * 								- Bit 4 - The device doesn't have a remote pointing 
	 * 										  device paired.
	 * 								- Bit 5 - Remote mouse type pointing device available. 
	 * 								- Bit 6 - Remote single-touch type pointing device available. 
	 * 								- Bit 7 - Remote multi-touch type pointing device available.
	 * 								- Bit 8 - The device has a connected remote keyboard. 
	 * 								- Bit 9 - The device has a connected remote consumer keyboard.
	 * 								- Bit 12 - The client supports client actions.
	 * 							 
	 */
	public WLClientFeatures(String clientFeatures, int clientFeatureFlags) {
		m_clientFeatureFlags = clientFeatureFlags;
		// Flags are stored first. A null feature string leaves the dictionary empty.
		addFeatures(clientFeatures);
	}
	
	public void reset() {
		m_clientFeatureFlags = 0;
		m_featureDictionary.clear();
	}
	
	/**
	 * Merges into the existing entries; call reset() first to start from nothing.
	 */
	public void addFeatures(String clientFeatures) {
		if (clientFeatures != null)
		{
			// Parse the list of features and place them in a hash table. 
			String[] keyAndValue = clientFeatures.split("\\|");
			for (String keyValue : keyAndValue) {
				String[] kv = keyValue.split("=");
				// Entries without exactly one '=' are skipped, e.g. "xdpi" or "a=b=c". "xdpi="
				// also yields one part, since split drops trailing empty strings. Keys are
				// lowercased so the lowercase constants match any input case. Values keep their
				// case, and a repeated key keeps its last value.
				if (kv.length == 2)
					m_featureDictionary.put(kv[0].toLowerCase(), kv[1]);
			}
		}
	}
	
	public int getClientFeatureFlags() {
		return m_clientFeatureFlags;
	}
	
	public int getXdpi(int defaultValue) {
		int xdpi = defaultValue;
		if (m_featureDictionary.containsKey(CLIENT_FEATURE_XDPI)) {
			try {
				// A non-numeric value such as "160dpi" falls back to defaultValue instead of
				// throwing.
				xdpi = Integer.parseInt(m_featureDictionary.get(CLIENT_FEATURE_XDPI));
			} catch (NumberFormatException e) {}
		}

		return xdpi;
	}
	
	public int getYdpi(int defaultValue) {
		int ydpi = defaultValue;
		if (m_featureDictionary.containsKey(CLIENT_FEATURE_YDPI)) {
			try {
				// Same fallback as getXdpi.
				ydpi = Integer.parseInt(m_featureDictionary.get(CLIENT_FEATURE_YDPI));
			} catch (NumberFormatException e) {}
		}

		return ydpi;
	}
	
	public WLRemotePointingDeviceCapability getRemotePointingDeviceCapability() {
		// Checked in priority order: the not-paired bit wins over any device bit, then
		// multi-touch, single-touch and mouse. With bits 5 and 7 both set (0xA0), the result is
		// multi-touch.
		if ((m_clientFeatureFlags & HID_CONTROLLER_NOT_PAIRED) != 0)
			return WLRemotePointingDeviceCapability.REMOTE_DEVICE_NOT_PAIRED;
		else if ((m_clientFeatureFlags & HID_CONTROLLER_MULTI_TOUCH) != 0)
			return WLRemotePointingDeviceCapability.REMOTE_MULTI_TOUCH_READY;
		else if ((m_clientFeatureFlags & HID_CONTROLLER_SINGLE_TOUCH) != 0)
			return WLRemotePointingDeviceCapability.REMOTE_SINGLE_TOUCH_READY;
		else if ((m_clientFeatureFlags & HID_CONTROLLER_MOUSE) != 0)
			return WLRemotePointingDeviceCapability.REMOTE_MOUSE_READY;
		else
			return WLRemotePointingDeviceCapability.NO_REMOTE_POINTING_DEVICE;
	}

	public WLRemoteKeyboardDeviceCapability getRemoteKeyboardDeviceCapability() {
		// The not-paired bit is shared with the pointing result. The combined value needs both
		// bits 8 and 9 (0x300); either bit alone gives its own value. The fallback is this enum's
		// NO_REMOTE_POINTING_DEVICE, value 0.
		if ((m_clientFeatureFlags & HID_CONTROLLER_NOT_PAIRED) != 0)
			return WLRemoteKeyboardDeviceCapability.REMOTE_DEVICE_NOT_PAIRED;
		else if ((m_clientFeatureFlags & HID_CONTROLLER_KEYBOARD) != 0
				&& (m_clientFeatureFlags & HID_CONTROLLER_CONSUMER) != 0)
			return WLRemoteKeyboardDeviceCapability.REMOTE_KEYBOARD_AND_CONSUMER_READY;
		else if ((m_clientFeatureFlags & HID_CONTROLLER_CONSUMER) != 0)
			return WLRemoteKeyboardDeviceCapability.REMOTE_CONSUMER_READY;
		else if ((m_clientFeatureFlags & HID_CONTROLLER_KEYBOARD) != 0)
			return WLRemoteKeyboardDeviceCapability.REMOTE_KEYBOARD_READY;
		else
			return WLRemoteKeyboardDeviceCapability.NO_REMOTE_POINTING_DEVICE;
	}
}

/*
 * Numeric IDs for device identity values, used as short keys in DeviceIdentity's attribute map;
 * IDs 1 to 13 each map to one DeviceIdentity field.
 */
package com.solrelio.weblink.core.authentication;

public class EIdentityValueID{
	public static final int IVID_Ignore = 0; // this value ID is ignored

	public static final int IVID_System = 1;
	public static final int IVID_DisplayName = 2; // English original
	public static final int IVID_DisplayNameMult = 3; // - multi-language
	public static final int IVID_Manufacturer = 4;
	public static final int IVID_Model = 5;
	public static final int IVID_CountryCodes = 6;
	public static final int IVID_Serial = 7;
	public static final int IVID_OS = 8;
	public static final int IVID_OSVersion = 9;
	public static final int IVID_Application = 10;
    public static final int IVID_ApplicationVendor = 11;
	public static final int IVID_ApplicationVersion = 12;
	public static final int IVID_WLSDKVersion = 13;

	public static final int IVID_LastReserved = 0x400;
	/**
	 * DeviceIdentity accepts custom values only at this ID or above, or at IVID_Ignore, so IDs 14
	 * to 63 have no field and are rejected as custom keys.
	 */
	public static final int IVID_CustomStart = 64;
}

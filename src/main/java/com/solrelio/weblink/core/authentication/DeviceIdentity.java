/*
 * Holds the identity strings a device presents, such as system ID, display names, manufacturer,
 * model, country codes, serial, OS, application details and SDK version, plus extra values under
 * custom numeric keys. It converts between these fields and a map keyed by the short IDs in
 * EIdentityValueID. The map constructor reads the known IDs into fields, and getDeviceIdentityMap
 * writes every field and then the custom values back out. Fields start as empty strings, except
 * country codes, which starts null, and the SDK version, which starts as WLVersionInfo.VERSION.
 * hasAllRequiredFields checks a required subset of these fields.
 */
package com.solrelio.weblink.core.authentication;

import com.solrelio.weblink.core.WLVersionInfo;

import java.util.HashMap;
import java.util.Map;

public class DeviceIdentity {

	private String m_systemId;
	private String m_displayNameEn;				// English
	private String m_displayNameMultiLanguage;	// multi-language
	private String m_manufacturer;
	private String m_model;
    private String m_countryCodes;

    private String m_serialNumber;
	private String m_os;
	private String m_osVersion;
    private String m_application;
    private String m_applicationVendor;
    private String m_appVersion;
	private String m_wlVersion;
    /**
     * Holds extra values under keys outside the reserved range. It is filled through
     * setCustomValue or through the live map from getCustomValuesMap, never by the map
     * constructor.
     */
    private Map<Short, String> m_customValues;



	public DeviceIdentity() {
		this.m_systemId = "";
		this.m_displayNameEn = "";
		this.m_displayNameMultiLanguage = "";
		this.m_manufacturer = "";
		this.m_model = "";
		// Left null, unlike the other fields. hasAllRequiredFields fails until this is set, though
		// an empty string passes.
		this.m_countryCodes = null;
		this.m_serialNumber = "";
		this.m_os = "";
		this.m_osVersion = "";
		this.m_application = "";
		this.m_applicationVendor = "";
		this.m_appVersion = "";
        this.m_customValues = new HashMap<Short, String>();
        // Defaults to this library's version; the map constructor overwrites it when the map
        // carries IVID_WLSDKVersion.
        this.m_wlVersion = WLVersionInfo.VERSION;
	}

    /**
     * Starts from the defaults, then overwrites one field for each recognised key. A null map
     * throws NullPointerException at keySet().
     */
    public DeviceIdentity(Map<Short, String> deviceAttributes) {
        this();

        // Unknown keys, including custom ones of 64 and above, fall to default and are dropped. A
        // key that is present with a null value stores null in its field.
        for (Short key : deviceAttributes.keySet()) {
            // Unboxing to short lets the int constants serve as case labels; get(k) boxes k back
            // to Short for the lookup.
            short k = key;

            switch (k) {
                case EIdentityValueID.IVID_System:
                    this.m_systemId = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_DisplayName:
                    this.m_displayNameEn = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_DisplayNameMult:
                    this.m_displayNameMultiLanguage = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_Manufacturer:
                    this.m_manufacturer = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_Model:
                    this.m_model = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_CountryCodes:
                    this.m_countryCodes = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_Serial:
                    this.m_serialNumber = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_OS:
                    this.m_os = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_OSVersion:
                    this.m_osVersion = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_Application:
                    this.m_application = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_ApplicationVendor:
                    this.m_applicationVendor = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_ApplicationVersion:
                    this.m_appVersion = deviceAttributes.get(k);
                    break;
                case EIdentityValueID.IVID_WLSDKVersion:
                    this.m_wlVersion = deviceAttributes.get(k);
                    break;

                default:
                    break;
            }
        }
    }



	public String getSystemId() {
		return m_systemId;
	}

	public void setSystemId(String systemId) {
		this.m_systemId = systemId;
	}

	public String getDisplayNameEn() {
		return m_displayNameEn;
	}

	public void setDisplayNameEn(String displayName) {
		this.m_displayNameEn = displayName;
	}

	public String getDisplayNameMultiLanguage() {
		return m_displayNameMultiLanguage;
	}

	public void setDisplayNameMultiLanguage(String displayNameMult) {
		this.m_displayNameMultiLanguage = displayNameMult;
	}

	public String getManufacturer() {
		return m_manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.m_manufacturer = manufacturer;
	}

	public String getModel() {
		return m_model;
	}

	public void setModel(String model) {
		this.m_model = model;
	}

    public String getCountryCodes() {
        return m_countryCodes;
    }

    public void setCountryCodes(String countryCodes) {
        this.m_countryCodes = countryCodes;
    }

	public String getSerialNumber() {
		return m_serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.m_serialNumber = serialNumber;
	}

	public String getOs() {
		return m_os;
	}

	public void setOs(String os) {
		this.m_os = os;
	}

	public String getOsVerison() {
		return m_osVersion;
	}

	public void setOsVerison(String osVerison) {
		this.m_osVersion = osVerison;
	}

    public String getApplication() {
        return m_application;
    }

    public void setApplication(String application) {
        this.m_application = application;
    }

    public String getApplicationVendor() {
        return m_applicationVendor;
    }

    public void setApplicationVendor(String applicationVendor) {
        this.m_applicationVendor = applicationVendor;
    }

    public String getAppVersion() {
		return m_appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.m_appVersion = appVersion;
	}

    /**
     * Requires a non-null, non-empty system ID, English display name, model and manufacturer, but
     * only a non-null country codes value. A freshly constructed identity fails, because those
     * four fields are empty and country codes is null.
     */
    public boolean hasAllRequiredFields(){
        return (m_systemId != null && !m_systemId.isEmpty() &&
                m_displayNameEn != null && !m_displayNameEn.isEmpty() &&
                m_model != null && !m_model.isEmpty() &&
                m_manufacturer != null && !m_manufacturer.isEmpty() &&
                m_countryCodes != null );
    }

    /**
     * Builds a new map on every call, so changing the map doesn't touch this object. All thirteen
     * standard IDs are always present, possibly with null or empty values.
     */
    public Map<Short, String> getDeviceIdentityMap() {
        Map<Short, String> identityValues = new HashMap<Short, String>();
        
        identityValues.put((short) EIdentityValueID.IVID_System, m_systemId);
        identityValues.put((short) EIdentityValueID.IVID_DisplayName, m_displayNameEn);
        identityValues.put((short) EIdentityValueID.IVID_DisplayNameMult, m_displayNameMultiLanguage);
        identityValues.put((short) EIdentityValueID.IVID_Manufacturer, m_manufacturer);
        identityValues.put((short) EIdentityValueID.IVID_Model, m_model);
        identityValues.put((short) EIdentityValueID.IVID_CountryCodes, m_countryCodes);
        identityValues.put((short) EIdentityValueID.IVID_Serial, m_serialNumber);
        identityValues.put((short) EIdentityValueID.IVID_OS, m_os);
        identityValues.put((short) EIdentityValueID.IVID_OSVersion, m_osVersion);
        identityValues.put((short) EIdentityValueID.IVID_Application, m_application);
        identityValues.put((short) EIdentityValueID.IVID_ApplicationVendor, m_applicationVendor);
        identityValues.put((short) EIdentityValueID.IVID_ApplicationVersion, m_appVersion);
        identityValues.put((short) EIdentityValueID.IVID_WLSDKVersion, m_wlVersion);
        // Custom values go in last, so a custom entry under a standard ID would replace that
        // field's value; only direct writes to getCustomValuesMap can create such an entry.
        identityValues.putAll(m_customValues);

        return identityValues;
    }

	/**
	 * Produces DeviceIdentity{m_systemId='…', …, m_wlVersion='…'} with each field in single
	 * quotes. Null fields print as null, and custom values are left out.
	 */
	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();

		result.append("DeviceIdentity");
		result.append('{');
		
		result.append("m_systemId='");
			result.append(m_systemId);
			result.append("'");
			
		result.append(", ");
		
		result.append("m_displayNameEn='");
			result.append(m_displayNameEn);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_displayNameMultiLanguage='");
			result.append(m_displayNameMultiLanguage);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_manufacturer='");
			result.append(m_manufacturer);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_model='");
			result.append(m_model);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_countryCodes='");
			result.append(m_countryCodes);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_serialNumber='");
			result.append(m_serialNumber);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_os='");
			result.append(m_os);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_osVerison='");
			result.append(m_osVersion);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_application='");
			result.append(m_application);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_applicationVendor='");
			result.append(m_applicationVendor);
			result.append("'");
		
		result.append(", ");
		
		result.append("m_appVersion='");
			result.append(m_appVersion);
			result.append("'");
        result.append(", ");

        result.append("m_wlVersion='");
        result.append(m_wlVersion);
        result.append("'");
		
		result.append('}');
		
		return result.toString();
	}

    public String getWLSDKVersion() {
        return m_wlVersion;
    }

    /**
     * Returns the live map, so entries put here skip the key check that setCustomValue applies.
     */
    public Map<Short, String> getCustomValuesMap() {
        return m_customValues;
    }

    /**
     * Keys below 64 other than 0 always yield defaultValue, e.g. key 5 returns the default even if
     * the map holds 5. A stored null is returned as null rather than replaced by defaultValue.
     */
    public String getCustomValue(short key, String defaultValue){
        // only custom IDs (and the ignored ID) are looked up
        if(key < EIdentityValueID.IVID_CustomStart && key != EIdentityValueID.IVID_Ignore) {
            return defaultValue;
        }

        if(m_customValues.containsKey(key)){
            return m_customValues.get(key);
        }
        return defaultValue;
    }

    /**
     * Keys below 64 other than 0 are ignored silently, e.g. setCustomValue((short) 5, "a") does
     * nothing, while key 64 is stored. A value under an existing key is overwritten.
     */
    public void setCustomValue(short key, String value){
        // reserved IDs cannot be stored as custom values
        if(key < EIdentityValueID.IVID_CustomStart && key != EIdentityValueID.IVID_Ignore) {
            return;
        }

        m_customValues.put(key, value);
    }

}

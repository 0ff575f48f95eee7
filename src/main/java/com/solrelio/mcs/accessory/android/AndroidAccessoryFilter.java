package com.solrelio.mcs.accessory.android;

/**
 * Holds the six Android Open Accessory identification strings (manufacturer, model, version,
 * description, URL, serial) used to select accessories.
 */
public class AndroidAccessoryFilter {

    private String m_aoaManufacturer;
    private String m_aoaModel;
    private String m_aoaVersion;
    private String m_aoaDescription;
    private String m_aoaURL;
    private String m_aoaSerial;


    /**
     * Every field starts as an empty string, never null.
     */
    public AndroidAccessoryFilter() {
        m_aoaManufacturer = "";
        m_aoaModel = "";
        m_aoaVersion = "";
        m_aoaDescription = "";
        m_aoaURL = "";
        m_aoaSerial = "";
    }

    /**
     * Constructor with filter
     * @param manu - Manufacturer filter
     * @param model - Model filter
     * @param ver - Version filter
     * @param desc - Description filter
     * @param url - URL filter
     * @param serial - Serial filter
     */
    public AndroidAccessoryFilter(String manu, String model, String ver, String desc, String url, String serial)
	{
    	// Values are stored as given, including null.
    	m_aoaManufacturer = manu;
    	m_aoaModel = model;
    	m_aoaVersion = ver;
    	m_aoaDescription = desc;
    	m_aoaURL = url;
    	m_aoaSerial = serial;
	}

    /**
     * Get the manufacturer of the filter
     * @return the manufacturer
     */
    public String getManufacturer() {
        return m_aoaManufacturer;
    }

    /**
     * Set the manufacturer of the filter
     * @param manufacturer the manufacturer
     */
    public void setManufacturer(String manufacturer) {
        // Setters store the value as given without checks.
        this.m_aoaManufacturer = manufacturer;
    }

    /**
     * Get the model of the filter
     * @return the model
     */
    public String getModel() {
        return m_aoaModel;
    }

    /**
     * Set the model of the filter
     * @param model the model
     */
    public void setModel(String model) {
        this.m_aoaModel = model;
    }

    /**
     * Get the version of the filter
     * @return the version
     */
    public String getVersion() {
        return m_aoaVersion;
    }

    /**
     * Set the version of the filter
     * @param version the version
     */
    public void setVersion(String version) {
        this.m_aoaVersion = version;
    }

    /**
     * Get the description of the filter
     * @return the description
     */
    public String getDescription() {
        return m_aoaDescription;
    }

    /**
     * Set the description of the filter
     * @param description the description
     */
    public void setDescription(String description) {
        this.m_aoaDescription = description;
    }

    /**
     * Get the URL of the filter
     * @return the URL
     */
    public String getURL() {
        return m_aoaURL;
    }

    /**
     * Set the URL of the filter
     * @param url the URL
     */
    public void setURL(String url) {
        this.m_aoaURL = url;
    }

    /**
     * Get the Serial of the filter
     * @return the Serial
     */
    public String getSerial() {
        return m_aoaSerial;
    }

    /**
     * Set the Serial of the filter
     * @param serial the Serial
     */
    public void setSerial(String serial) {
        this.m_aoaSerial = serial;
    }

    @Override
    public String toString()
    {
    	// Prints the fields in constructor order. new AndroidAccessoryFilter() prints "[, , , , ,
    	// ]", and a null field prints as "null".
    	return String.format("[%s, %s, %s, %s, %s, %s]", m_aoaManufacturer, m_aoaModel, m_aoaVersion, m_aoaDescription, m_aoaURL, m_aoaSerial);
    }
	
}

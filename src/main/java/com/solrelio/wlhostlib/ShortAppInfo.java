package com.solrelio.wlhostlib;

/**
 * The short interface to {@link AppInfo}
 * Only setting isEnabled property is allowed
 */
public class ShortAppInfo {
	/**
	 * Holds a reference, not a copy. Every getter reads the current state of the wrapped AppInfo,
	 * and a null info makes every call throw.
	 */
	private AppInfo m_info;
	
	ShortAppInfo(AppInfo info) {
		m_info = info;
	}
	
	/**
	 * Returns the application name
	 * @return The application name
	 */
	public String getAppName() {
		return m_info.getName();
	}
	
	/**
	 * Returns the application ID
	 * @return The application ID
	 */
	public String getAppID() {
		return m_info.getId();
	}
	
	/**
	 * Returns the application category or null in none set
	 * @return The application category or null in none set
	 */
	public String getAppCategory() {
		return m_info.getCategory();
	}
	
	/**
	 * Returns the icon URL of the application
	 * @return The icon URL of the application
	 */
	public String getAppIcon() {
		return m_info.getIcon();
	}
	
	/**
	 * Returns the local path for the application icon
	 * @return The local path for the application icon
	 */
	public String getAppIconLocal() {
		return m_info.getImageLocalFilePath();
	}
	
	/**
	 * Checks if the application is enabled
	 * @return true if enabled, false otherwise
	 */
	public boolean getIsEnabled() {
		return m_info.getIsEnabled();
	}
	
	/**
	 * Sets the enabled state fo the application
	 * @param isEnabled the desired enabled state
	 */
	public void setIsEnabled(boolean isEnabled) {
		// Writes straight through to the shared AppInfo, so anyone else holding it sees the
		// change.
		m_info.setIsEnabled(isEnabled);
	}
	
	/**
	 * Returns the application version
	 * @return The application version
	 */
	public String getVersion() {
		return m_info.getVersion();
	}
	
	/**
	 * Checks if the application is native.
	 * Note that not all native applications are supported.
	 * @return true if native, false - otherwise
	 */
	public boolean isNativeApp() {
		return m_info.isNativeApp();
	}
	
	/**
     * Checks if the application is mirrored app.
     * Note that not all native applications are supported.
     * @return true if mirrored, false - otherwise
     */
    public boolean isMirrorApp() {
        return m_info.isMirroredApp();
    }
    
    /**
     * Returns if the application can be always activated.
     * @return true if the application can be always activated, false - otherwise.
     */
    public boolean canActivate() {
        return m_info.getCanActivate();
    }
    
    /**
     * Returns the application installed location.
     * @return the application installed location.
     */
    public String getInstallLocation() {
        return m_info.getInstallLocation();
    }	
}

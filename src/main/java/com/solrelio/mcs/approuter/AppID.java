package com.solrelio.mcs.approuter;

/**
 * Names a registered app; two ids with the same name are the same app.
 */
public class AppID {
	public String m_appName;

	public AppID(String appName) {
		m_appName = appName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AppID && String.valueOf(m_appName).equals(((AppID) o).m_appName);
	}

	@Override
	public int hashCode() {
		return String.valueOf(m_appName).hashCode();
	}
}

// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): the map's controls.
// The stand-in map draws no compass, so the flag is only kept.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean m_compassEnabled = true;

	public void setCompassEnabled(boolean enabled) {
		m_compassEnabled = enabled;
	}
}

// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model): a line drawn
// on the map until removed.
package com.google.android.gms.maps.model;

public final class Polyline {
	public interface Owner {
		void remove(Polyline polyline);
	}

	private final Owner m_owner;
	private final PolylineOptions m_options;

	public Polyline(Owner owner, PolylineOptions options) {
		m_owner = owner;
		m_options = options;
	}

	public PolylineOptions getOptions() {
		return m_options;
	}

	public void remove() {
		m_owner.remove(this);
	}
}

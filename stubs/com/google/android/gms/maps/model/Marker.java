// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model): a marker the map
// shows as an image whose bottom centre stands on its position, turned by its rotation.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
	public interface Owner {
		void place(Marker marker);
		void remove(Marker marker);
	}

	private final Owner m_owner;
	private final View m_view;
	private LatLng m_position;

	public Marker(Owner owner, View view, LatLng position) {
		m_owner = owner;
		m_view = view;
		m_position = position;
	}

	public View getView() {
		return m_view;
	}

	public LatLng getPosition() {
		return m_position;
	}

	public void setPosition(LatLng position) {
		m_position = position;
		m_owner.place(this);
	}

	public void setRotation(float rotation) {
		m_view.setRotation(rotation);
	}

	public void remove() {
		m_owner.remove(this);
	}
}

// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model): a marker to add.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class MarkerOptions {
	private BitmapDescriptor m_icon;
	private LatLng m_position;

	public MarkerOptions icon(BitmapDescriptor icon) {
		m_icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		m_position = position;
		return this;
	}

	public LatLng getPosition() {
		return m_position;
	}

	/** The marker's image, or null for the default one. */
	public Bitmap getIconBitmap() {
		return m_icon != null ? m_icon.m_bitmap : null;
	}
}

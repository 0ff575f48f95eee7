// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): a change of the
// camera, applied to the camera the map has when it is moved.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	interface Change {
		CameraPosition apply(CameraPosition current);
	}

	final Change m_change;

	CameraUpdate(Change change) {
		m_change = change;
	}
}

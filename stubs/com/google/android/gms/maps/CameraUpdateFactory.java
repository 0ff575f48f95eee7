// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): the camera changes
// the project makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate(c -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(c -> position);
	}
}

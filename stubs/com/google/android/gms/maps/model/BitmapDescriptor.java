// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model): the image a
// marker shows.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap m_bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		m_bitmap = bitmap;
	}
}

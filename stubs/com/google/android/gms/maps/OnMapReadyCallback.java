// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}

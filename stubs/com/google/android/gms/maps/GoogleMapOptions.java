// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): options for a new
// MapView. The project sets none, so the defaults hold.
package com.google.android.gms.maps;

public class GoogleMapOptions {
}

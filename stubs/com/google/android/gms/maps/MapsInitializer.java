// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): the stand-in map
// needs no services loaded, so initializing always succeeds (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}

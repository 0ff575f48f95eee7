// Stand-in for the Google Direction Library (com.akexorcist.googledirection.util): turns a route's
// points into a line for the map, its width given in dp.
package com.akexorcist.googledirection.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class DirectionConverter {
	public static PolylineOptions createPolyline(Context context, ArrayList<LatLng> locationList, int width, int color) {
		float density = context.getResources().getDisplayMetrics().density;
		return new PolylineOptions().addAll(locationList).width(width * density).color(color);
	}
}

// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps.model): a line to add,
// its points, width in pixels and ARGB colour.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> m_points = new ArrayList<>();
	private float m_width = 10;
	private int m_color = Color.BLACK;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			m_points.add(point);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		m_width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		m_color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return m_points;
	}

	public float getWidth() {
		return m_width;
	}

	public int getColor() {
		return m_color;
	}
}

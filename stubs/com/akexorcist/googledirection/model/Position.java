// Stand-in for the Google Direction Library (com.akexorcist.googledirection.model): a point in
// degrees.
package com.akexorcist.googledirection.model;

public class Position {
	private final double m_latitude;
	private final double m_longitude;

	public Position(double latitude, double longitude) {
		m_latitude = latitude;
		m_longitude = longitude;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getLongitude() {
		return m_longitude;
	}
}

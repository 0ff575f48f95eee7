// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): Web Mercator
// projection between lat/lng and the map view's pixels for the camera at the time it was taken.
// The camera target is the view's centre; one 256 px tile spans the world at zoom 0. Bearing and
// tilt are not applied.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	static final int TILE_SIZE = 256;

	private final double m_worldSize;
	private final PointF m_center;
	private final int m_width;
	private final int m_height;

	Projection(CameraPosition camera, int width, int height) {
		m_worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
		m_center = toWorld(camera.target);
		m_width = width;
		m_height = height;
	}

	/** The pixel of the whole world map at this zoom that shows the point. */
	PointF toWorld(LatLng point) {
		double sinLat = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, point.latitude))));
		double x = (point.longitude + 180) / 360 * m_worldSize;
		double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * m_worldSize;
		return new PointF((float) x, (float) y);
	}

	/** The view's left and top edge in world pixels. */
	PointF origin() {
		return new PointF(m_center.x - m_width / 2f, m_center.y - m_height / 2f);
	}

	public Point toScreenLocation(LatLng location) {
		PointF world = toWorld(location);
		PointF origin = origin();
		return new Point(Math.round(world.x - origin.x), Math.round(world.y - origin.y));
	}

	public LatLng fromScreenLocation(Point point) {
		PointF origin = origin();
		double x = origin.x + point.x;
		double y = origin.y + point.y;
		double longitude = x / m_worldSize * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / m_worldSize))));
		return new LatLng(latitude, longitude);
	}
}

// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): the map shown by a
// MapView. It keeps the camera, markers and lines, places each marker's image on the view where
// the projection puts it, and redraws the view when any of them changes.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner, Polyline.Owner {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	private static final float MAX_ZOOM = 22;
	private static final int DEFAULT_MARKER_SIZE = 24;

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView m_view;
	private final UiSettings m_uiSettings = new UiSettings();
	private final List<Marker> m_markers = new ArrayList<>();
	private final List<Polyline> m_polylines = new ArrayList<>();
	private CameraPosition m_camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private float m_minZoom = 2;
	private int m_mapType = MAP_TYPE_NORMAL;
	OnMapLongClickListener m_longClickListener;
	OnMarkerClickListener m_markerClickListener;

	GoogleMap(MapView view) {
		m_view = view;
	}

	public void setMinZoomPreference(float zoom) {
		m_minZoom = zoom;
		moveCamera(CameraUpdateFactory.zoomTo(m_camera.zoom));
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		m_longClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		m_markerClickListener = listener;
	}

	public Projection getProjection() {
		return new Projection(m_camera, m_view.getWidth(), m_view.getHeight());
	}

	public UiSettings getUiSettings() {
		return m_uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return m_camera;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition camera = update.m_change.apply(m_camera);
		// This stub holds zoom between the minimum preference and a fixed 22. In the Maps SDK the
		// greatest zoom depends on the map type and the place shown.
		float zoom = Math.max(m_minZoom, Math.min(MAX_ZOOM, camera.zoom));
		m_camera = new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
		placeMarkers();
	}

	/** The stand-in does not animate: the camera is where the update puts it at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMapType(int type) {
		m_mapType = type;
		m_view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		ImageView image = new ImageView(m_view.getContext());
		if (options.getIconBitmap() != null) {
			image.setImageDrawable(new BitmapDrawable(m_view.getResources(), options.getIconBitmap()));
		} else {
			// With no icon, this stub draws a plain red dot 24 pixels across. The Maps SDK shows
			// its default red marker pin instead.
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(Color.RED);
			dot.setIntrinsicWidth(DEFAULT_MARKER_SIZE);
			dot.setIntrinsicHeight(DEFAULT_MARKER_SIZE);
			image.setImageDrawable(dot);
		}
		int width = image.getDrawable().getIntrinsicWidth();
		int height = image.getDrawable().getIntrinsicHeight();
		m_view.addView(image, new ViewGroup.LayoutParams(width, height));
		Marker marker = new Marker(this, image, options.getPosition());
		m_markers.add(marker);
		place(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		m_polylines.add(polyline);
		m_view.invalidate();
		return polyline;
	}

	@Override
	public void place(Marker marker) {
		Point point = getProjection().toScreenLocation(marker.getPosition());
		ViewGroup.LayoutParams size = marker.getView().getLayoutParams();
		marker.getView().setPivotX(size.width / 2f);
		marker.getView().setPivotY(size.height);
		marker.getView().setX(point.x - size.width / 2f);
		marker.getView().setY(point.y - size.height);
	}

	@Override
	public void remove(Marker marker) {
		m_markers.remove(marker);
		m_view.removeView(marker.getView());
	}

	@Override
	public void remove(Polyline polyline) {
		m_polylines.remove(polyline);
		m_view.invalidate();
	}

	void placeMarkers() {
		for (Marker marker : m_markers) {
			place(marker);
		}
		m_view.invalidate();
	}

	/** The marker whose image holds the view pixel, the one on top first, or null. */
	Marker markerAt(float x, float y) {
		for (int i = m_markers.size() - 1; i >= 0; i--) {
			android.view.View view = m_markers.get(i).getView();
			if (x >= view.getX() && x < view.getX() + view.getWidth() && y >= view.getY() && y < view.getY() + view.getHeight()) {
				return m_markers.get(i);
			}
		}
		return null;
	}

	/** Ground in the map type's colour, the tile grid of the camera's area, then the lines. */
	void draw(Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(m_mapType == MAP_TYPE_SATELLITE ? Color.rgb(46, 74, 46) : Color.rgb(236, 232, 220));
		canvas.drawRect(0, 0, m_view.getWidth(), m_view.getHeight(), paint);

		Projection projection = getProjection();
		PointF origin = projection.origin();
		paint.setColor(Color.rgb(190, 186, 176));
		paint.setStrokeWidth(1);
		int tile = Projection.TILE_SIZE;
		for (float x = -(((origin.x % tile) + tile) % tile); x < m_view.getWidth(); x += tile) {
			canvas.drawLine(x, 0, x, m_view.getHeight(), paint);
		}
		for (float y = -(((origin.y % tile) + tile) % tile); y < m_view.getHeight(); y += tile) {
			canvas.drawLine(0, y, m_view.getWidth(), y, paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		for (Polyline polyline : m_polylines) {
			Path path = new Path();
			for (LatLng point : polyline.getOptions().getPoints()) {
				Point screen = projection.toScreenLocation(point);
				if (path.isEmpty()) {
					path.moveTo(screen.x, screen.y);
				} else {
					path.lineTo(screen.x, screen.y);
				}
			}
			paint.setColor(polyline.getOptions().getColor());
			paint.setStrokeWidth(polyline.getOptions().getWidth());
			canvas.drawPath(path, paint);
		}
	}
}

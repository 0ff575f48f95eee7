// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps): a plain view that
// draws the camera's area of its map with the map's markers and lines, and a "Google" label tagged
// "GoogleWatermark". Dragging moves the camera, a long press reports the point pressed to the
// map's long-click listener and a tap on a marker to its marker-click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private final GoogleMap m_map;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector m_gestures;

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		setWillNotDraw(false);
		m_map = new GoogleMap(this);

		TextView watermark = new TextView(context);
		watermark.setText("Google");
		watermark.setTag("GoogleWatermark");
		addView(watermark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));

		m_gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
				Point center = new Point(Math.round(getWidth() / 2f + dx), Math.round(getHeight() / 2f + dy));
				m_map.moveCamera(CameraUpdateFactory.newLatLng(m_map.getProjection().fromScreenLocation(center)));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				if (m_map.m_longClickListener != null) {
					Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
					m_map.m_longClickListener.onMapLongClick(m_map.getProjection().fromScreenLocation(point));
				}
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				Marker marker = m_map.markerAt(event.getX(), event.getY());
				return marker != null && m_map.m_markerClickListener != null && m_map.m_markerClickListener.onMarkerClick(marker);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	/** The map is handed over on the main thread, after the caller's current message. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m_map));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_gestures.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The camera target stays in the centre of the new size.
		m_map.placeMarkers();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		m_map.draw(canvas, m_paint);
	}
}

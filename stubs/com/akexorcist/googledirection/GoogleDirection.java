// Stand-in for the Google Direction Library (com.akexorcist.googledirection), a client of a
// routing web service that can't be reached here. It works the route out itself, on a worker
// thread, and reports on the main thread: with no road map at hand, a car drives first along the
// origin's meridian to the destination's latitude, then along that parallel to the destination,
// at a town speed of 13.4 m/s (30 mph). Each straight stretch is one step; the second starts with
// a turn to the left or right.
package com.akexorcist.googledirection;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GoogleDirection {
	private static final double DRIVING_SPEED = 13.4;

	private LatLng m_origin;
	private LatLng m_destination;

	private GoogleDirection() {
	}

	/** The stand-in routes without a service, so the key is not needed. */
	public static GoogleDirection withServerKey(String key) {
		return new GoogleDirection();
	}

	public GoogleDirection from(LatLng origin) {
		m_origin = origin;
		return this;
	}

	public GoogleDirection to(LatLng destination) {
		m_destination = destination;
		return this;
	}

	/** Distances and durations are metres and seconds whatever the unit; there is no text form. */
	public GoogleDirection unit(String unit) {
		return this;
	}

	/** Every route is driven. */
	public GoogleDirection transitMode(String transitMode) {
		return this;
	}

	public void execute(final DirectionCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				final Direction direction = route(m_origin, m_destination);
				final String body = new Gson().toJson(direction);
				main.post(() -> callback.onDirectionSuccess(direction, body));
			} catch (final RuntimeException e) {
				main.post(() -> callback.onDirectionFailure(e));
			}
		}, "GoogleDirection").start();
	}

	private static Direction route(LatLng origin, LatLng destination) {
		if (origin == null || destination == null) {
			throw new IllegalArgumentException("A route needs an origin and a destination.");
		}
		LatLng corner = new LatLng(destination.latitude, origin.longitude);
		List<Step> steps = new ArrayList<>();
		ArrayList<LatLng> points = new ArrayList<>();
		points.add(origin);
		String north = destination.latitude >= origin.latitude ? "north" : "south";
		String east = destination.longitude >= origin.longitude ? "east" : "west";
		if (destination.latitude != origin.latitude) {
			steps.add(step(origin, corner, "Head <b>" + north + "</b>", null));
			points.add(corner);
		}
		if (destination.longitude != origin.longitude) {
			if (steps.isEmpty()) {
				steps.add(step(origin, destination, "Head <b>" + east + "</b>", null));
			} else {
				// Heading north, east is on the right; heading south, it is on the left.
				String side = north.equals("north") == east.equals("east") ? "right" : "left";
				steps.add(step(corner, destination, "Turn <b>" + side + "</b>", "turn-" + side));
			}
			points.add(destination);
		}
		if (steps.isEmpty()) {
			steps.add(step(origin, destination, "Arrive", null));
		}
		long distance = 0;
		long duration = 0;
		for (Step step : steps) {
			distance += Long.parseLong(step.getDistance().getValue());
			duration += Long.parseLong(step.getDuration().getValue());
		}
		String startAddress = String.format(Locale.US, "%.5f,%.5f", origin.latitude, origin.longitude);
		Leg leg = new Leg(points, distance, duration, steps, startAddress);
		return new Direction(Collections.singletonList(new Route(Collections.singletonList(leg))));
	}

	private static Step step(LatLng start, LatLng end, String instruction, String maneuver) {
		float[] metres = new float[1];
		Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, metres);
		long distance = Math.round(metres[0]);
		return new Step(instruction, maneuver, distance, Math.round(distance / DRIVING_SPEED), start);
	}
}

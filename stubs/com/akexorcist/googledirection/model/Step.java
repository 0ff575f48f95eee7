// Stand-in for the Google Direction Library (com.akexorcist.googledirection.model): one stretch of a
// leg, with its instruction as HTML, the maneuver that starts it (null for none), its length in
// metres, time in seconds and start.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

public class Step {
	private final String m_htmlInstruction;
	private final String m_maneuver;
	private final Measure m_distance;
	private final Measure m_duration;
	private final Position m_startLocation;

	public Step(String htmlInstruction, String maneuver, long distance, long duration, LatLng start) {
		m_htmlInstruction = htmlInstruction;
		m_maneuver = maneuver;
		m_distance = new Measure(distance);
		m_duration = new Measure(duration);
		m_startLocation = new Position(start.latitude, start.longitude);
	}

	public String getHtmlInstruction() {
		return m_htmlInstruction;
	}

	public String getManeuver() {
		return m_maneuver;
	}

	public Measure getDistance() {
		return m_distance;
	}

	public Measure getDuration() {
		return m_duration;
	}

	public Position getStartLocation() {
		return m_startLocation;
	}
}

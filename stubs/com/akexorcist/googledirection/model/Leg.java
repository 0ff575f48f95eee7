// Stand-in for the Google Direction Library (com.akexorcist.googledirection.model): the way from one
// stop to the next, its points, length in metres, time in seconds and steps.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Leg {
	private final ArrayList<LatLng> m_directionPoint;
	private final Measure m_distance;
	private final Measure m_duration;
	private final List<Step> m_stepList;
	private final String m_startAddress;

	public Leg(ArrayList<LatLng> directionPoint, long distance, long duration, List<Step> stepList, String startAddress) {
		m_directionPoint = directionPoint;
		m_distance = new Measure(distance);
		m_duration = new Measure(duration);
		m_stepList = stepList;
		m_startAddress = startAddress;
	}

	public ArrayList<LatLng> getDirectionPoint() {
		return m_directionPoint;
	}

	public Measure getDistance() {
		return m_distance;
	}

	public Measure getDuration() {
		return m_duration;
	}

	public List<Step> getStepList() {
		return m_stepList;
	}

	public String getStartAddress() {
		return m_startAddress;
	}
}

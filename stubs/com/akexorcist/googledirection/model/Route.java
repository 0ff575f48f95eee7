// Stand-in for the Google Direction Library (com.akexorcist.googledirection.model): one route, a leg
// per stop.
package com.akexorcist.googledirection.model;

import java.util.List;

public class Route {
	private final List<Leg> m_legList;

	public Route(List<Leg> legList) {
		m_legList = legList;
	}

	public List<Leg> getLegList() {
		return m_legList;
	}
}

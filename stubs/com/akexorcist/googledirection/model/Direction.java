// Stand-in for the Google Direction Library (com.akexorcist.googledirection.model): the routes
// found for one request.
package com.akexorcist.googledirection.model;

import java.util.List;

public class Direction {
	private final List<Route> m_routeList;

	public Direction(List<Route> routeList) {
		m_routeList = routeList;
	}

	public List<Route> getRouteList() {
		return m_routeList;
	}
}

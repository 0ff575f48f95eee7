// Stand-in for the Google Direction Library (com.akexorcist.googledirection): told on the main
// thread how a route request ended.
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

public interface DirectionCallback {
	void onDirectionSuccess(Direction direction, String rawBody);
	void onDirectionFailure(Throwable t);
}

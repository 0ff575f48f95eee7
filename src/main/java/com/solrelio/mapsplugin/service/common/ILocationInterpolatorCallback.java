/*
 * Receives each mock Location that an interpolator produces.
 */
package com.solrelio.mapsplugin.service.common;

import android.location.Location;

public interface ILocationInterpolatorCallback {
    void onNewMockPosition(Location location);
}

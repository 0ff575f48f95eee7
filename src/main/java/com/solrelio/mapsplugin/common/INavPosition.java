/*
 * A navigation point with a name, a heading and a geographic position.
 */
package com.solrelio.mapsplugin.common;

public interface INavPosition {
    double getHeading();
    String getName();
    GeoLocation getGeoPosition();
}

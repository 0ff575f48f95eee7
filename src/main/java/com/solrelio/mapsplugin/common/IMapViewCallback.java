/*
 * Told when a place pin is clicked, with the click position.
 */
package com.solrelio.mapsplugin.common;

public interface IMapViewCallback {
    void onPinClick(Place place, int posX, int posY);
}

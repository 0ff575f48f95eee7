/*
 * Registers and unregisters IOverlay instances with an overlay host.
 */
package com.solrelio.weblinkmultilaser.service;

public interface IOverlayManager {

    void addOverlay(IOverlay overlay);
    void removeOverlay(IOverlay overlay);

}

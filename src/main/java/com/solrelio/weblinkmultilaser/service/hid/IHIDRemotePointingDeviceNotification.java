package com.solrelio.weblinkmultilaser.service.hid;

/**
 * Handles state changes coming from the remote (the other end of the link)
 */
public interface IHIDRemotePointingDeviceNotification {

    /**
     * Invoked whenever the remote device handler has changed state
     *
     * @param sender    the handler whose status has changed
     * @param newStatus the new remote device status
     */
    void onDeviceStatusChanged(IHIDRemotePointingDeviceHandler sender,
                               IHIDRemotePointingDeviceHandler.ERemoteDeviceStatus newStatus);
}

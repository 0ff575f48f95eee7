package com.solrelio.weblinkmultilaser.service.hid;

import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;

/**
 * Gestures handler interface
 */
public interface IHIDRemotePointingDeviceHandler {

    /**
     * Represents the status how this remote handler instance currently stands
     */
    enum ERemoteDeviceStatus {
        /**
         * Set while a start request is outstanding, or when the remote reports HS_REQUESTED.
         */
        TRYING_TO_START,
        STARTED,
        /**
         * Initial state, also used when the remote reports the device unavailable or not started.
         */
        STOPPED,
        /**
         * The remote rejected the start: unsupported type or action, a missing property, or a
         * failed HID report.
         */
        START_FAILED,
        /**
         * The remote could not stop the device.
         */
        STOP_FAILED,
    }

    /**
     * Asks for a pointing device to be set up and for gesture information to be sent to the
     * server.
     *
     * @param sourceCaptureRect the source rect area from which gestures should be captured
     * @param screenRect        the screen position on which the remote gesture coordinates should be mapped in order to
     *                          position gesture events on screen
     * @param srcWidth          source buffer width
     * @param srcHeight         source buffer height
     * @param notification      notification to get notified about events
     */
    void requestHIDInput(HIDRequestProperties.Rect sourceCaptureRect, HIDRequestProperties.Rect screenRect,
                         int srcWidth, int srcHeight, IHIDRemotePointingDeviceNotification notification);

    /**
     * Retrieves the current status of the remote handling logic
     *
     * @return a status value
     */
    ERemoteDeviceStatus getRemoteDeviceStatus();

    /**
     * Informs the remote handler that a new command has been received
     *
     * @param theCommand the received command
     * @return true if handled, false otherwise
     */
    boolean onHIDStatusCommandReceived(HIDStatusCommand theCommand);

    /**
     * Stops currently running input
     */
    void stopHIDInput();
}

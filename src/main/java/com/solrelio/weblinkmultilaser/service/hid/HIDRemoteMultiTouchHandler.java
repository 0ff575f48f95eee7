/*
 * Drives a remote multi-touch pointing device over a WebLink connection and keeps a local copy of
 * its state. requestHIDInput packs the capture rectangle, the screen rectangle and the phone
 * screen size into a start command, and stopHIDInput sends a stop command. Status replies arrive
 * through onHIDStatusCommandReceived and update m_currentStatus. Each change of m_currentStatus is
 * reported to the notification given in the latest requestHIDInput call.
 */
package com.solrelio.weblinkmultilaser.service.hid;

import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestCommand;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;

public class HIDRemoteMultiTouchHandler implements IHIDRemotePointingDeviceHandler {
    private final IWebLinkConnection m_wlConnection;
    /**
     * Device id sent in every command from this handler; replies with any other id, such as the
     * single-touch id 53, are ignored here.
     */
    public final static short MULTI_TOUCH_HID_ID = 54;
    private IHIDRemotePointingDeviceNotification m_notification;
    private HIDRequestProperties.Rect m_sourceCaptureRect;
    private HIDRequestProperties.Rect m_screenRect;
    private ERemoteDeviceStatus m_currentStatus;

    /**
     * Creates an instance of this class with the passed connection.
     *
     * @param connection an existing {@link IWebLinkConnection}
     */
    public HIDRemoteMultiTouchHandler(IWebLinkConnection connection) {
        m_wlConnection = connection;
        m_currentStatus = ERemoteDeviceStatus.STOPPED;
    }

    @Override
    public void requestHIDInput(HIDRequestProperties.Rect sourceCaptureRect, HIDRequestProperties.Rect screenRect,
                                int srcPhoneScreenWidth, int srcPhoneScreenHeight, IHIDRemotePointingDeviceNotification notification) {
        // Stored before the first status change so that the move to TRYING_TO_START reaches this
        // caller's notification and not a previous one.
        m_notification = notification;
        setRemoteDeviceStatus(ERemoteDeviceStatus.TRYING_TO_START);

        m_sourceCaptureRect = sourceCaptureRect;
        m_screenRect = screenRect;

        HIDRequestProperties HIDProperties = new HIDRequestProperties();
        HIDProperties.setTargetAreaRect(m_screenRect);
        HIDProperties.setSrcActionRect(m_sourceCaptureRect);
        HIDProperties.setPhoneScreenSize(srcPhoneScreenWidth, srcPhoneScreenHeight);
        setRemoteDeviceStatus(ERemoteDeviceStatus.TRYING_TO_START);
        // The request id comes from a static counter shared with the other handlers. The status
        // stays TRYING_TO_START until the remote replies with HS_STARTED.
        m_wlConnection.sendCommand(new HIDRequestCommand(HIDRequestCommand.ERequestAction.RA_START, HIDRequestCommand.EHIDType.HT_MULTI_TOUCH, MULTI_TOUCH_HID_ID, HIDRemoteHandlerUtils.getNextRequestId(), HIDProperties));
    }

    @Override
    public ERemoteDeviceStatus getRemoteDeviceStatus() {
        return m_currentStatus;
    }

    /**
     * Notifies only on a real change, so the two TRYING_TO_START calls in requestHIDInput produce
     * at most one callback. With no notification registered, the status still updates.
     */
    private void setRemoteDeviceStatus(ERemoteDeviceStatus status) {
        if (m_currentStatus != status) {
            m_currentStatus = status;
            if (m_notification != null) {
                m_notification.onDeviceStatusChanged(this, m_currentStatus);
            }
        }
    }

    @Override
    public void stopHIDInput() {
        // Local status is not changed here; it becomes STOPPED only when a matching HS_STOPPED,
        // HS_UNAVAILABLE or HS_DEVICE_NOT_STARTED reply arrives.
        m_wlConnection.sendCommand(new HIDRequestCommand(HIDRequestCommand.ERequestAction.RA_STOP, HIDRequestCommand.EHIDType.HT_MULTI_TOUCH, MULTI_TOUCH_HID_ID, HIDRemoteHandlerUtils.getNextRequestId(), null));
    }

    @Override
    public boolean onHIDStatusCommandReceived(HIDStatusCommand theCommand) {
        boolean handled = false;
        // Any command with this id counts as handled, even one whose status is not listed below;
        // such a status leaves the current state as it is.
        if (theCommand.getDeviceId() == MULTI_TOUCH_HID_ID) {
            switch (theCommand.getStatus()) {
                case HS_REQUESTED:
                    setRemoteDeviceStatus(ERemoteDeviceStatus.TRYING_TO_START);
                    break;
                case HS_STARTED:
                    setRemoteDeviceStatus(ERemoteDeviceStatus.STARTED);
                    break;
                case HS_STOPPED:
                    setRemoteDeviceStatus(ERemoteDeviceStatus.STOPPED);
                    break;
                case HS_UNSUPPORTED_HID_TYPE:
                case HS_UNSUPPORTED_ACTION:
                case HS_MISSING_PROPERTY:
                case HS_FAILED_HID_REPORT:
                    // All four rejection replies map to START_FAILED; for example,
                    // HS_MISSING_PROPERTY after a start request ends in START_FAILED.
                    setRemoteDeviceStatus(ERemoteDeviceStatus.START_FAILED);
                    break;
                case HS_FAILED_TO_STOP_DEVICE:
                    setRemoteDeviceStatus(ERemoteDeviceStatus.STOP_FAILED);
                    break;
                case HS_UNAVAILABLE:
                case HS_DEVICE_NOT_STARTED:
                    setRemoteDeviceStatus(ERemoteDeviceStatus.STOPPED);
                    break;
            }
            handled = true;
        }
        return handled;
    }
}

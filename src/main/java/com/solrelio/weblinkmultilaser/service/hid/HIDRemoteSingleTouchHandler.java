/*
 * Controls a remote single-touch pointing device through a WebLink connection and tracks its
 * state. requestHIDInput sends a start command that carries the target screen rectangle, the
 * source action rectangle and the phone screen size. stopHIDInput sends the matching stop command.
 * Replies passed to onHIDStatusCommandReceived move m_currentStatus, and every real change is
 * forwarded to the notification registered by the most recent requestHIDInput.
 */
package com.solrelio.weblinkmultilaser.service.hid;

import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestCommand;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;

public class HIDRemoteSingleTouchHandler implements IHIDRemotePointingDeviceHandler {
    private final IWebLinkConnection m_wlConnection;
    /**
     * Routing key for this handler: only status commands whose device id equals 53 change its
     * state, so replies for the multi-touch id 54 pass through untouched.
     */
    public final static short SINGLE_TOUCH_HID_ID = 53;
    private IHIDRemotePointingDeviceNotification m_notification;
    private HIDRequestProperties.Rect m_sourceCaptureRect;
    private HIDRequestProperties.Rect m_screenRect;
    /**
     * Begins as STOPPED in the constructor and is only written by setRemoteDeviceStatus.
     */
    private ERemoteDeviceStatus m_currentStatus;

    /**
     * Creates an instance of this class with the passed connection.
     *
     * @param connection an existing {@link IWebLinkConnection}
     */
    public HIDRemoteSingleTouchHandler(IWebLinkConnection connection) {
        m_wlConnection = connection;
        m_currentStatus = ERemoteDeviceStatus.STOPPED;
    }

    @Override
    public void requestHIDInput(HIDRequestProperties.Rect sourceCaptureRect, HIDRequestProperties.Rect screenRect,
                                int srcPhoneScreenWidth, int srcPhoneScreenHeight, IHIDRemotePointingDeviceNotification notification) {
        // Saved first so that the TRYING_TO_START transition just below is delivered to the new
        // caller.
        m_notification = notification;
        setRemoteDeviceStatus(ERemoteDeviceStatus.TRYING_TO_START);

        m_sourceCaptureRect = sourceCaptureRect;
        m_screenRect = screenRect;

        HIDRequestProperties HIDProperties = new HIDRequestProperties();
        HIDProperties.setTargetAreaRect(m_screenRect);
        HIDProperties.setPhoneScreenSize(srcPhoneScreenWidth, srcPhoneScreenHeight);
        HIDProperties.setPhoneScreenSize(srcPhoneScreenWidth, srcPhoneScreenHeight);
        HIDProperties.setSrcActionRect(m_sourceCaptureRect);
        setRemoteDeviceStatus(ERemoteDeviceStatus.TRYING_TO_START);
        // If no connection was given, nothing is sent, but the status already reads
        // TRYING_TO_START and stays that way until a reply changes it.
        if (m_wlConnection != null) {
            m_wlConnection.sendCommand(new HIDRequestCommand(HIDRequestCommand.ERequestAction.RA_START, HIDRequestCommand.EHIDType.HT_SINGLE_TOUCH, SINGLE_TOUCH_HID_ID, HIDRemoteHandlerUtils.getNextRequestId(), HIDProperties));
        }
    }

    @Override
    public ERemoteDeviceStatus getRemoteDeviceStatus() {
        return m_currentStatus;
    }

    /**
     * Compares against the stored status and calls back only when it differs, so repeated reports
     * of the same remote state produce a single notification.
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
        // Sends the stop request with a fresh request id and no properties; the local status waits
        // for the remote's reply.
        m_wlConnection.sendCommand(new HIDRequestCommand(HIDRequestCommand.ERequestAction.RA_STOP, HIDRequestCommand.EHIDType.HT_SINGLE_TOUCH, SINGLE_TOUCH_HID_ID, HIDRemoteHandlerUtils.getNextRequestId(), null));
    }

    @Override
    public boolean onHIDStatusCommandReceived(HIDStatusCommand theCommand) {
        boolean handled = false;
        // A matching id returns true whatever the status value; an unlisted status keeps the
        // current state.
        if (theCommand.getDeviceId() == SINGLE_TOUCH_HID_ID) {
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
                    // Any of the four rejections, e.g. HS_UNSUPPORTED_ACTION, leaves the handler
                    // in START_FAILED.
                    setRemoteDeviceStatus(ERemoteDeviceStatus.START_FAILED);
                    break;
                case HS_FAILED_TO_STOP_DEVICE:
                    setRemoteDeviceStatus(ERemoteDeviceStatus.STOP_FAILED);
                    break;
                case HS_UNAVAILABLE:
                case HS_DEVICE_NOT_STARTED:
                    // Unavailable and not-started replies are both treated as a stopped device.
                    setRemoteDeviceStatus(ERemoteDeviceStatus.STOPPED);
                    break;
            }
            handled = true;
        }
        return handled;
    }
}

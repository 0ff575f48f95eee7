package com.solrelio.weblinkmultilaser.service;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.weblink.core.WLConnectionManager;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.authentication.EAuthenticationStatus;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.DeviceIdentityCommand;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblinkmultilaser.service.authentication.IServerAuthenticationNotification;

import java.util.Collection;
import java.util.HashSet;

/**
 * Handles WebLink commands related to device identity exchange. The class must be initialized with
 * this host's device identity, which it sends when it receives a device identity command from
 * the peer device. It saves the peer received identity and notifies the registered objects.
 */
public class WLServiceAuthenticationHandler implements ICommandHandler {
    private static final String TAG = "WLServiceAuthHandler";

    // reference to the current WebLink connection
    private WLConnectionManager m_WLConnectionManager;

    // this host's device identity
    private DeviceIdentity m_identity;

    // the last received device identity from the peer device
    private DeviceIdentity m_lastReceivedIdentity = null;

    // the last authentication status
    private EAuthenticationStatus m_lastAuthenticationStatus = EAuthenticationStatus.AS_NONE;

    // the registered notification objects
    private Collection<IServerAuthenticationNotification> m_notifications = new HashSet<IServerAuthenticationNotification>();

    public WLServiceAuthenticationHandler(DeviceIdentity identity)
    {
        m_identity = identity;
    }

    // Sends request to the peer device to send it's device identity
    public void requestPeerDeviceIdentity() {
        if(m_WLConnectionManager != null) {
            // A command with a null identity asks the peer for its identity. Without a connection
            // the request is dropped silently.
            DeviceIdentityCommand command = new DeviceIdentityCommand((DeviceIdentity) null);
            m_WLConnectionManager.sendCommand(command);
        }
    }

    // Registers a notification object, so it is notified when a new device identity
    // command is received from the peer device.
    public void registerNotification(IServerAuthenticationNotification notification) {
        // The set ignores duplicates, so an object registered twice is notified once and is
        // removed by a single unregister.
        m_notifications.add(notification);
    }

    // Unregisters a notification object.
    public void unregisterNotification(IServerAuthenticationNotification notification) {
        m_notifications.remove(notification);
    }

    // Assign a new identity.
    public void setIdentity(DeviceIdentity identity) {
        m_identity = identity;
    }

    // Returns the current identity used by this server client.
    public DeviceIdentity getIdentity() {
        return m_identity;
    }

    // Returns the last received peer device identity.
    public DeviceIdentity getPeerDeviceIdentity() {
        return m_lastReceivedIdentity;
    }

    // Returns the last authentication status.
    public EAuthenticationStatus getCurrentAuthenticationStatus() {
        return m_lastAuthenticationStatus;
    }

    // Injects a new WebLink connection and registers this handler for
    // device identity commands on it.
    public void setWLConnection(WLConnectionManager connectionManager) {
        m_WLConnectionManager = connectionManager;
        // Clear the peer identity so one received on the previous connection is not reported for
        // the new one.
        m_lastReceivedIdentity = null;
        if(m_WLConnectionManager != null) {
            m_WLConnectionManager.registerHandler(DeviceIdentityCommand.ID, this);
        }
    }

    // This method handles the case when we receive a device identity command
    // from the peer device. After receiving the identity, we update
    // the internal last received identity reference, notify the registered
    // notification objects and send this host's identity back.
    @Override
    public boolean handleCommand(Command command) {
        if(command != null) {
            // The parsed identity may be null, as in a bare request like the one
            // requestPeerDeviceIdentity sends.
            DeviceIdentity identity = new DeviceIdentityCommand(command.getRawCommandData()).getDeviceIdentity();

            MCSLogger.log(TAG, "Identity received: " + identity);

            EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_DEVICE_IDENTITY_RECEIVED);

            // A null identity keeps the previous peer identity and skips notifications, but the
            // reply below is still sent.
            if (identity != null) {
                m_lastReceivedIdentity = identity;

                for (IServerAuthenticationNotification notification : m_notifications) {
                    // Listeners always receive AS_NONE as the status.
                    notification.onClientIdentityReceived(identity, EAuthenticationStatus.AS_NONE);
                }
            }

            if(m_WLConnectionManager != null) {
                // Uses the identity current at reply time, so a setIdentity call takes effect from
                // the next received command.
                DeviceIdentityCommand sendIdentity = new DeviceIdentityCommand(m_identity);
                m_WLConnectionManager.sendCommand(sendIdentity);
            }

            // Any non-null command is reported as handled.
            return true;
        }
        return false;
    }
}

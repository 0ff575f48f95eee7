package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class implements the ConnectionScenario
 */

public class ConnectionScenario implements IConnectionMethodNotification {
    /**
     * A scenario is an ordered chain of up to MAX_CONNECTION_STEPS connection methods. Step i is
     * reached only when the method for step i reports a connection while step i-1 is the current
     * step.
     */
    private static final String sc_dummyConnectionMethodID = "DummyConnectionMethod";
    private static final String TAG = "ConnectionScenario";
    private static final int MAX_CONNECTION_STEPS = 16;
    private final ConnectionManager m_connectionManager;
    private final String m_scenarioID;
    private final int m_priority;
    /**
     * Always equal to the size of each of the four per-step lists, because every add appends to
     * all of them together.
     */
    private int m_connectionSteps;
    private List<String> m_connectionStepMethodIDs = new ArrayList<>();
    private List<PeerDevice> m_connectionStepDevices = new ArrayList<>();
    private List<IMCSDataLayer> m_connectionStepDataLayers = new ArrayList<>();
    private List<ConnectionMethod> m_connectionStepMethods = new ArrayList<>();
    private List<IConnectionScenarioNotification> m_notifications = new ArrayList<>();
    private boolean m_isConnected;
    /**
     * -1 means no step is connected. Otherwise it is the index of the highest connected step.
     */
    private int m_currentConnectionStep;

    public ConnectionScenario(int priority, String id, ConnectionManager connManager) {
        MCSLogger.log(TAG, "ConnectionScenario(): id=[" + id + "], priority=[" + priority + "]");

        m_priority = priority;
        m_scenarioID = id;
        m_connectionManager = connManager;
        m_currentConnectionStep = -1;
        m_isConnected = false;
    }

    public synchronized boolean addNextStepConnectionMethod(String connectionMethodID) {
        MCSLogger.log(TAG, "addNextStepConnectionMethod(): [" + connectionMethodID + "]");

        // check if we've reach the max no of steps per scenario
        if (m_connectionStepMethods.size() >= MAX_CONNECTION_STEPS)
            return false;

        // check if the step is not already added to the scenario
        if (m_connectionStepMethodIDs.contains(connectionMethodID))
            return false;

        // add the method to the list of method
        m_connectionStepMethodIDs.add(connectionMethodID);
        // The per-step slots start as null so that index i lines up with method ID i. They are
        // filled in by onDeviceConnected.
        m_connectionStepDevices.add(null);
        m_connectionStepDataLayers.add(null);
        m_connectionStepMethods.add(null);
        m_connectionSteps++;
        return true;
    }

    public synchronized int getCurrentConnectionStep() {
        return m_currentConnectionStep;
    }
    public synchronized String getStepConnectionMethodID(int step) {
        MCSLogger.log(TAG, "getStepConnectionMethodID(): [" + step + "]");

        // An out-of-range step returns the placeholder ID instead of throwing. The same applies to
        // a negative step.
        if (step >= m_connectionSteps || step < 0)
            return sc_dummyConnectionMethodID;
        return m_connectionStepMethodIDs.get(step);
    }
    public synchronized PeerDevice getStepPeerDevice(int step) {
        MCSLogger.log(TAG, "getStepPeerDevice(): [" + step + "]");

        if (step >= m_connectionSteps || step < 0)
            return null;
        return m_connectionStepDevices.get(step);
    }

    public synchronized ConnectionMethod getStepConnectionMethod(int step) {
        MCSLogger.log(TAG, "getStepConnectionMethod(): [" + step + "]");

        if (step >= m_connectionSteps || step < 0)
            return null;
        return m_connectionStepMethods.get(step);
    }

    public synchronized IMCSDataLayer getStepDataLayer(int step) {
        MCSLogger.log(TAG, "getStepDataLayer(): [" + step + "]");

        if (step >= m_connectionSteps || step < 0)
            return null;
        return m_connectionStepDataLayers.get(step);
    }

    public synchronized String getTopConnectionMethodID() {
        MCSLogger.log(TAG, "getTopConnectionMethodID(): ");

        // Before the first step connects there is no top method, so the placeholder ID is
        // returned.
        if (m_currentConnectionStep < 0)
            return sc_dummyConnectionMethodID;
        return m_connectionStepMethodIDs.get(m_currentConnectionStep);
    }
    public synchronized PeerDevice getTopPeerDevice() {
        MCSLogger.log(TAG, "getTopPeerDevice(): ");

        return m_currentConnectionStep >= 0 ?
                m_connectionStepDevices.get(m_currentConnectionStep) : null;
    }

    public synchronized ConnectionMethod getTopConnectionMethod() {
        MCSLogger.log(TAG, "getTopConnectionMethod(): ");

        return m_currentConnectionStep >= 0 ?
                m_connectionStepMethods.get(m_currentConnectionStep) : null;
    }

    public synchronized IMCSDataLayer getTopDataLayer() {
        MCSLogger.log(TAG, "getTopDataLayer(): ");

        return m_currentConnectionStep >= 0 ?
                m_connectionStepDataLayers.get(m_currentConnectionStep) : null;
    }

    public String getScenarioID() {
        return m_scenarioID;
    }

    public int getPriority() {
        return m_priority;
    }

    /**
     * The lookup uses PeerDevice.equals, which compares method ID and address. Dropped steps hold
     * an empty PeerDevice, never null.
     */
    public synchronized boolean isDeviceConnected(PeerDevice device) {
        boolean result = false;
        if (device != null) {
            result = m_connectionStepDevices.contains(device);
        }
        MCSLogger.log(TAG, "isDeviceConnected(): [" + (device != null ? device.getName() : null) + "]=" + result);
        return result;
    }

    @Override
    public synchronized boolean onDeviceConnected(ConnectionMethod connectionMethod, PeerDevice device, IMCSDataLayer layer) {
        boolean result = true;

        MCSLogger.log(TAG, "onDeviceConnected(): ");
        // if there is a next step to be reached
        if (m_currentConnectionStep < m_connectionSteps - 1) {
            // if the method IDs from the notification are matching
            boolean moveToNextStep =
                    connectionMethod.getConnectionMethodID().equals(
                            m_connectionStepMethodIDs.get(m_currentConnectionStep + 1));
            // Example with steps [A, B] and current -1: A connects and the current step becomes 0.
            // Then B connects, the current step becomes 1, and the completed notification fires.
            if (moveToNextStep) {
                // move to the next step
                m_currentConnectionStep++;
                // add the devices to the list
                m_connectionStepMethods.set(m_currentConnectionStep, connectionMethod);
                m_connectionStepDevices.set(m_currentConnectionStep, device);
                m_connectionStepDataLayers.set(m_currentConnectionStep, layer);

                // notify about the progress
                for (IConnectionScenarioNotification notification : m_notifications) {
                    // Listeners are called while this scenario's lock is held.
                    notification.onNewConnectionStepReached(this,
                            connectionMethod,
                            device,
                            layer,
                            m_currentConnectionStep);
                }
                // if the scenario completely parsed
                if (m_currentConnectionStep == m_connectionSteps - 1) {
                    m_isConnected = true;
                    // notify about reaching the last step of this scenario
                    for (IConnectionScenarioNotification notification : m_notifications) {
                        notification.onConnectionScenarioCompleted(this,
                                connectionMethod,
                                device,
                                layer);
                    }
                }
            }

        }
        return result;
    }

    @Override
    public void onDeviceConnectFailed(ConnectionMethod connectionMethod, PeerDevice device, EConnectionResult connectionResult) {
        MCSLogger.log(TAG, "onDeviceConnectFailed(): ");
        // nothing to do
    }

    /**
     * Finds the lowest step, at or below the current one, whose method ID and device match. That step and
     * every step above it are dropped, and the lower steps are kept. When no step matches,
     * searchIndex ends at current+1 and nothing is dropped.
     */
    @Override
    public synchronized void onDeviceDisconnected(ConnectionMethod connectionMethod, PeerDevice device) {
        MCSLogger.log(TAG, "onDeviceDisconnected(): ");
        int droppingSteps = 0;
        List<PeerDevice> oldDevices = new ArrayList<>();
        List<ConnectionMethod> oldMethods = new ArrayList<>();
        List<IMCSDataLayer> oldLayers = new ArrayList<>();
        // This stays 0 when nothing was connected. In that case droppingSteps is 0 and neither
        // notification loop runs.
        int oldCurrentConnectionStep = 0;
        // we are in a connected state?
        if (m_currentConnectionStep > -1) {
            // did we find the dropped connection in the scenario chain
            int searchIndex = 0;
            while (searchIndex <= m_currentConnectionStep) {
                if (connectionMethod.getConnectionMethodID().equals(
                        m_connectionStepMethodIDs.get(searchIndex))
                        && Objects.equals(m_connectionStepDevices.get(searchIndex), device)) {
                    m_isConnected = false;
                    break;
                }
                searchIndex++;
            }
            // now cleanup the stack (lower level can be kept so they can
            // be reused)

            // clean devices above so they can be deleted

            while (searchIndex <= m_currentConnectionStep) {
                oldDevices.add(m_connectionStepDevices.get(searchIndex));
                oldMethods.add(m_connectionStepMethods.get(searchIndex));
                oldLayers.add(m_connectionStepDataLayers.get(searchIndex));

                // A dropped slot is reset to an empty PeerDevice rather than null.
                m_connectionStepDevices.set(searchIndex, new PeerDevice());
                m_connectionStepDataLayers.set(searchIndex, null);
                m_connectionStepMethods.set(searchIndex, null);
                searchIndex++;
                droppingSteps++;
            }

            oldCurrentConnectionStep = m_currentConnectionStep;

            // Example: steps 0..3 are connected and step 1's method drops. Then droppingSteps is
            // 3, the current step becomes 0, and old lists index 0..2 hold former steps 1..3.
            m_currentConnectionStep = m_currentConnectionStep - (droppingSteps);
        }
        // drop the connections in the reverse order

        // notify the scenario is broken
        for (int step = droppingSteps - 1; step > 0; step--) {
            for (IConnectionScenarioNotification notification : m_notifications) {
                notification.onConnectionDropToStep(this,
                        oldMethods.get(step),
                        oldDevices.get(step),
                        oldLayers.get(step),
                        oldCurrentConnectionStep);
            }
            ConnectionMethod method = oldMethods.get(step);
            // disconnect the dropping method,if the device is not in use by other scenarios
            if (!m_connectionManager.isDeviceUsed(oldDevices.get(step))) {
                method.disconnectDevice(oldDevices.get(step));
            }

        }
        if (droppingSteps > 0) {
            // notify the last drop
            for (IConnectionScenarioNotification notification : m_notifications) {
                notification.onConnectionDropToStep(this,
                        oldMethods.get(0),
                        oldDevices.get(0),
                        oldLayers.get(0),
                        oldCurrentConnectionStep);
            }
        }
    }

    public synchronized void registerNotification(IConnectionScenarioNotification notification) {
        MCSLogger.log(TAG, "registerNotification(): ");
        // A null listener is ignored. Adding the same listener twice makes it get each
        // notification twice.
        if (null != notification)
            m_notifications.add(notification);
    }

    public synchronized void unregisterNotification(IConnectionScenarioNotification notification) {
        MCSLogger.log(TAG, "unregisterNotification(): ");
        m_notifications.remove(notification);
    }

    public synchronized int getConnectionSteps() {
        return m_connectionSteps;
    }

    /**
     * This method returns true if the all the steps of the scenario have been connected
     * @return Returns true if the all the steps of the scenario have been connected
     */
    public synchronized boolean isConnected() {
        return m_isConnected;
    }
}

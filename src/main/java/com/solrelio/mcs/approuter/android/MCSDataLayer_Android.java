/*
 * Exposes an IMCSDataLayer to other processes as a binder service. readData and writeData pass
 * through to the wrapped layer, and up to MAX_OBJECTS remote listeners are kept in a fixed array.
 * setDataLayer attaches a layer, registers the internal listener on it and tells the remote
 * listeners the connection is up. The internal listener passes data-received events on to them and
 * turns a close from the underlying layer into closeConnection. closeConnection tells the remote
 * listeners, detaches the internal listener, closes the layer and clears it, so reads return 0 and
 * writes do nothing until setDataLayer is called again.
 */
package com.solrelio.mcs.approuter.android;

import android.os.RemoteException;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;

public class MCSDataLayer_Android extends IMCSDataLayer_Android.Stub {
    private IMCSDataLayer m_dataLayer;
    /**
     * Slots for remote listeners, where null marks a free slot. The array is never reassigned, so
     * it also serves as the lock for every scan or update of its slots.
     */
    private IMCSDataLayerNotification_Android m_notifiables[] = new IMCSDataLayerNotification_Android[MAX_OBJECTS];
    
    private final IMCSDataLayerNotification m_notificationListener = new IMCSDataLayerNotification() {
        @Override
        public void onDataReceived(IMCSDataLayer connection) {
            synchronized (m_notifiables) {
                for (int i = 0; i < MAX_OBJECTS; ++i) {
                    if (m_notifiables[i] != null) {
                        // Each remote call is wrapped on its own, so a listener whose call throws
                        // does not stop the later slots from being told.
                        try {
                            m_notifiables[i].onDataReceived();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        };
        
        @Override
        public void onConnectionClosed(IMCSDataLayer connection) {
            // A close reported by the underlying layer runs the same teardown as a remote close
            // request, so remote listeners also receive onConnectionClosed.
            try {
                closeConnection();
            } catch (Exception e) {
            }
        };
    };

    /**
     * Size of m_notifiables; once all five slots are filled, a further distinct registration finds
     * no free slot and is ignored without error.
     */
    private static final int MAX_OBJECTS = 5;
    
    public MCSDataLayer_Android()
    {
    }

    @Override
    public int readData(byte[] data, int length) throws RemoteException {
        // The field is read once into a local, so a concurrent closeConnection that sets it to
        // null between the check and the call cannot cause a NullPointerException.
        IMCSDataLayer dataLayer = m_dataLayer;
        return dataLayer != null ? dataLayer.readData(data, length) : 0;
    }

    @Override
    public void writeData(byte[] data, int length) throws RemoteException {
        IMCSDataLayer dataLayer = m_dataLayer;
        if (dataLayer != null) {
            dataLayer.writeData(data, length);
        }
    }

    @Override
    public void registerNotification(IMCSDataLayerNotification_Android notifiable) throws RemoteException {
        if (notifiable != null) {
            synchronized(m_notifiables) {
                // MAX_OBJECTS means no free slot has been seen yet. Example: with slots [a, null,
                // b, null, null] and a new listener c, index 1 is remembered, no match is found,
                // and c goes into slot 1. Registering a again matches at index 0 and changes
                // nothing.
                int firstEmptyAt = MAX_OBJECTS;
                
                // search for the specific notifiable in the list and
                // remember an empty space if found
                boolean found = false;
                for (int i = 0; i < MAX_OBJECTS; ++i) {
                    if (m_notifiables[i] == notifiable) {
                        found = true;
                        break;
                    }
                    else if (m_notifiables[i] == null && firstEmptyAt > i) {
                        firstEmptyAt = i;
                    }
                }
                
                // if not found but an empty space was found, place it there
                if (!found && firstEmptyAt < MAX_OBJECTS) {
                    m_notifiables[firstEmptyAt] = notifiable;
                }
            }
        }
    }

    @Override
    public void unRegisterNotification(IMCSDataLayerNotification_Android notifiable) throws RemoteException {
        if (notifiable != null) {
            synchronized(m_notifiables) {
                // search for the specific notifiable in the list and 
                // remove it if found
                for (int i = 0; i < MAX_OBJECTS; ++i) {
                    // Matching is by reference, as in registerNotification, which never stores the
                    // same object twice, so clearing the first match removes the listener
                    // completely.
                    if (m_notifiables[i] == notifiable) {
                        m_notifiables[i] = null;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void closeConnection() throws RemoteException {
        
        if (m_dataLayer != null) {

            // Listeners are told before the layer is detached and closed, while m_dataLayer is
            // still set.
            synchronized (m_notifiables) {
                for (int i = 0; i < MAX_OBJECTS; ++i) {
                    if (m_notifiables[i] != null) {
                        try {
                            m_notifiables[i].onConnectionClosed();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            
            m_dataLayer.unRegisterNotification(m_notificationListener);
            m_dataLayer.closeConnection();
            // Clearing the field last makes isDataLayerSet report false only after the underlying
            // layer has been closed.
            m_dataLayer = null;
        }
    }

    public void setDataLayer(IMCSDataLayer dataLayer) {
        // A null layer is ignored and any layer already set is kept. Only listeners registered at
        // this moment receive onConnectionEstablished.
        if (dataLayer != null) {
            m_dataLayer = dataLayer;
            m_dataLayer.registerNotification(m_notificationListener);
            
            synchronized (m_notifiables) {
                for (int i = 0; i < MAX_OBJECTS; ++i) {
                    if (m_notifiables[i] != null) {
                        try {
                            m_notifiables[i].onConnectionEstablished();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * @return
     * true if the data layer is valid and the object is ready for data read/write
     */
    public boolean isDataLayerSet() {
        return m_dataLayer != null;
    }

}

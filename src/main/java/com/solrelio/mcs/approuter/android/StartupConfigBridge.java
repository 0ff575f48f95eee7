/*
 * Adapts a remote IStartupConfig_Android to the local IStartupConfig interface and forwards each
 * call over binder. A null remote or a RemoteException gives false from isAppStarted, no action
 * from startApp and null from toStorageString.
 */
package com.solrelio.mcs.approuter.android;

import android.os.RemoteException;

import com.solrelio.mcs.approuter.AppID;
import com.solrelio.mcs.approuter.IStartupConfig;

public class StartupConfigBridge implements IStartupConfig {

    private IStartupConfig_Android m_config;

    public StartupConfigBridge(IStartupConfig_Android config) {
        m_config = config;
    }
    
    @Override
    public boolean isAppStarted() {
        if (m_config != null) {
            try {
                return m_config.isAppStarted();
            }
            catch (RemoteException e) {
            }
        }
        return false;
    }

    @Override
    public void startApp(AppID id) {
        if (m_config != null) {
            try {
                // The AppID is wrapped in AppID_Android so it can be passed through the binder
                // interface.
                m_config.startApp(new AppID_Android(id));
            }
            catch (RemoteException e) {
            }
        }
    }

    @Override
    public String toStorageString() {
        if (m_config != null) {
            try {
                return m_config.toStorageString();
            }
            catch (RemoteException e) {
            }
        }
        return null;
    }
}

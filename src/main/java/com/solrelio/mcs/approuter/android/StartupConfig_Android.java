/*
 * Binder-side startup configuration holding an app class name and a startup receiver. It uses the
 * same storage string format as StartupConfigAndroid: the type character, the class name and the
 * receiver, joined by MemberSeparater. startApp hands the class name and receiver to the
 * AppRouter_HTTP_Android singleton. isAppStarted reports only whether a server object was supplied
 * at construction.
 */
package com.solrelio.mcs.approuter.android;

import android.os.RemoteException;

import com.solrelio.mcs.approuter.AppID;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.MCSLogger;

public class StartupConfig_Android extends IStartupConfig_Android.Stub {
    
    final String m_className;
    final String m_startupReceiver;
    char m_type;
    /**
     * This class assigns m_server only in its constructor, so the two-argument constructor, which
     * fromStorageString uses, leaves isAppStarted false.
     */
    IAppServer_Android m_server;
    private AppID m_appID;
    
    
    public StartupConfig_Android(String appClassName, String startupReceiver)
    {
        this(appClassName, startupReceiver, null);
    }
    
    public StartupConfig_Android(String appClassName, String startupReceiver, IAppServer_Android server)
    {
        m_className = appClassName;
        m_type = StartupConfig_Android.ConfigTypeByClassName;
        m_server = server;
        m_startupReceiver = startupReceiver;
    }
    
    @Override
    synchronized public boolean isAppStarted() {
        return m_server != null;
    }
    
    @Override
    synchronized public void startApp(AppID_Android appID) throws RemoteException{
        try {
            AppRouter_HTTP_Android.getInstance().startAppServer(m_className, m_startupReceiver);
        }
        catch (Exception e) {
            MCSLogger.log("StartupConfigAndroid", e.toString());
        }
    }

    public String toStorageString() {
        String result = "" + m_type;
        result += MemberSeparater;
        result += m_className;
        result += MemberSeparater;
        result += m_startupReceiver;
        return result;
    }
    
    static public StartupConfig_Android fromStorageString(String str) throws MCSException {
        if (str == null || str.length() < 5)
        {
            MCSLogger.log("StartupConfigAndroid", "Invalid storage string");
            return null;
        }
        
        // An empty receiver leaves a trailing empty item that split drops, giving two items and a
        // null result. A member containing the separator text produces extra items, and only the
        // first three are read.
        String[] items = str.split("_CONFIG_SEPARATOR_");
        if (items.length < 3)
        {
            MCSLogger.log("StartupConfigAndroid", "Invalid storage string");
            return null;
        }
        
        // Only the first character of items[0] is compared with ConfigTypeByClassName; any other
        // value raises MCSException.
        char type = items[0].charAt(0);
        String className = items[1];
        String startupReceiver = items[2];

        if (type == StartupConfig_Android.ConfigTypeByClassName) {
            return new StartupConfig_Android(className, startupReceiver);
        } else {
            throw new MCSException("Unsupported StartupConfig type: " + type);
        }
    }

    static final char ConfigTypeByClassName = 'A';
    static final String MemberSeparater = "_CONFIG_SEPARATOR_";

    public AppID getAppID() {
        return m_appID;
    }

    public void setAppID(AppID appID) {
        this.m_appID = appID;
    }

    public IAppServer_Android getServer() {
        return m_server;
    }

}

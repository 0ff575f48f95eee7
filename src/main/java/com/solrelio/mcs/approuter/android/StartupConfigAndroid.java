/*
 * Describes how to start an app server named by a class name and a startup receiver, and converts
 * that description to and from a storage string. startApp(AppID) creates the server by reflection
 * on first use and reuses it afterwards, and isAppStarted reports whether that has happened.
 * startApp(AppID_Android) instead asks the AppRouter_HTTP_Android singleton to start the server.
 * The storage form is the type character, the class name and the receiver, joined by
 * MemberSeparater.
 */
package com.solrelio.mcs.approuter.android;

import com.solrelio.mcs.approuter.AppID;
import com.solrelio.mcs.approuter.IAppServer;
import com.solrelio.mcs.approuter.IStartupConfig;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.MCSLogger;

public class StartupConfigAndroid implements IStartupConfig {
    
    final String m_className;
    final String m_startupReceiver;
    /**
     * Set to ConfigTypeByClassName by the constructor and written as the first character of the
     * storage string.
     */
    char m_type;
    IAppServer m_server;
    private AppID m_appID;
    
    
    public StartupConfigAndroid(String appClassName, String startupReceiver)
    {
        this(appClassName, startupReceiver, null);
    }
    
    public StartupConfigAndroid(String appClassName, String startupReceiver, IAppServer server)
    {
        m_className = appClassName;
        m_type = StartupConfigAndroid.ConfigTypeByClassName;
        m_server = server;
        m_startupReceiver = startupReceiver;
    }
    
    @Override
    synchronized public boolean isAppStarted() {
        return m_server != null;
    }
    
    /**
     * Does not set m_server, so this call leaves isAppStarted unchanged. Failures from the router
     * are logged, not thrown.
     */
    synchronized public void startApp(AppID_Android appID) {
        try {
            AppRouter_HTTP_Android.getInstance().startAppServer(m_className, m_startupReceiver);
        }
        catch (Exception e) {
            MCSLogger.log(StartupConfigAndroid.class.getSimpleName(), e.toString());
        }
    };
    
    public String toStorageString() {
        // Example: class "x.Srv" and receiver "x.Recv" give
        // "A_CONFIG_SEPARATOR_x.Srv_CONFIG_SEPARATOR_x.Recv". A null member is written as the text
        // "null".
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
            MCSLogger.log(StartupConfigAndroid.class.getSimpleName(), "Invalid storage string");
            return null;
        }
        
        // The separator contains only letters and underscores, so split's regular expression
        // matches it literally. Trailing empty items are dropped, so a string with an empty
        // receiver yields two items and is rejected below.
        String[] items = str.split("_CONFIG_SEPARATOR_");
        if (items.length < 3)
        {
            MCSLogger.log(StartupConfigAndroid.class.getSimpleName(), "Invalid storage string");
            return null;
        }
        
        char type = items[0].charAt(0);
        String className = items[1];
        String startupReceiver = items[2];

        // Builds a StartupConfig_Android, not an instance of this class. An unknown type character
        // raises MCSException rather than returning null.
        if (type == StartupConfigAndroid.ConfigTypeByClassName) {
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

    public IAppServer getServer() {
        return m_server;
    }

    @Override
    public void startApp(AppID appID) {
        if (m_server == null) {
            try {
                Class<?> serverClass = Class.forName(m_className);
                // newInstance needs an accessible no-argument constructor. m_server is assigned
                // before startApp runs, so if startApp throws, the server stays cached and
                // isAppStarted reports true.
                m_server = (IAppServer)serverClass.newInstance();
                m_server.startApp(appID);
            }
            catch (Exception e) {
                MCSLogger.log(StartupConfigAndroid.class.getSimpleName(), e.toString());
            }
        }
        else {
            m_server.startApp(appID);
        }
    }

}

package com.solrelio.wlappservices;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The service process's record of app services: the master dispatcher it started with and the
 * IDs of the apps the host lists. The services themselves live in the host process and meet in
 * its ServiceManager.
 */
public class SecureServiceManager
{
    private static SecureServiceManager ms_instance;

    private ServiceDispatcher m_masterDispatcher;
    private List<String> m_appInfosIds = new ArrayList<String>();

    public static synchronized SecureServiceManager getInstance()
    {
        if (ms_instance == null)
        {
            ms_instance = new SecureServiceManager();
        }
        return ms_instance;
    }

    public synchronized void initMasterServiceManager(ServiceDispatcher dispatcher, Context context)
    {
        m_masterDispatcher = dispatcher;
    }

    public synchronized void setAppInfosIds(List<String> ids)
    {
        m_appInfosIds = new ArrayList<String>(ids);
    }

    public synchronized void terminate()
    {
        m_masterDispatcher = null;
        m_appInfosIds = new ArrayList<String>();
    }
}

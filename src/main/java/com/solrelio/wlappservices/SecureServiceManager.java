package com.solrelio.wlappservices;

import android.content.Context;

import java.util.List;

/**
 * The service process's side of app services. It keeps nothing: the services themselves live in
 * the host process and meet in its ServiceManager.
 */
public class SecureServiceManager
{
    private static SecureServiceManager ms_instance;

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
    }

    public synchronized void setAppInfosIds(List<String> ids)
    {
    }

    public synchronized void terminate()
    {
    }
}

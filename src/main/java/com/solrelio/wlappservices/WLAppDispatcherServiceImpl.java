package com.solrelio.wlappservices;

import android.os.Binder;

/**
 * What WLService binds for "com.solrelio.weblink.service.interfaces.IWLAppDispatcherService", one
 * per process. Like WLAppsServiceManagerImpl it carries no interface: no call crosses over it.
 */
public class WLAppDispatcherServiceImpl extends Binder
{
    private static WLAppDispatcherServiceImpl ms_instance;

    public static synchronized WLAppDispatcherServiceImpl instance()
    {
        if (ms_instance == null)
        {
            ms_instance = new WLAppDispatcherServiceImpl();
        }
        return ms_instance;
    }
}

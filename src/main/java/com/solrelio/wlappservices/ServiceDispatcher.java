package com.solrelio.wlappservices;

import android.content.Context;

/**
 * Dispatches app services for one side of the service link; the service process owns the master.
 */
public class ServiceDispatcher
{
    public enum ServiceDispatcherType
    {
        /** The dispatcher of the service process, which the apps' dispatchers link to. */
        WLMaster
    }

    public ServiceDispatcher(ServiceDispatcherType type, Context context)
    {
    }
}

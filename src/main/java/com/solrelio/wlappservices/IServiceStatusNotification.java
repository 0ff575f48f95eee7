package com.solrelio.wlappservices;

import java.util.List;

/**
 * Hears services come and go. A listener first hears every service already registered.
 */
public interface IServiceStatusNotification
{
    void onServiceRegistered(String serviceName, List<String> protocols);

    void onServiceUnregistered(String serviceName);
}

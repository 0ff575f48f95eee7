package com.solrelio.wlappservices;

/**
 * Receives the notifications a service sends under a name.
 */
public interface IServiceNotificationHandler
{
    void onNotification(String notificationName, byte[] data);
}

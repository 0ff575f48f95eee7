package com.solrelio.wlappservices;

/**
 * A service registered with the ServiceManager.
 */
public interface IServiceHandler
{
    /**
     * Serves a request, now or later, through the given notification. Returns the service's own
     * ID for the request, which onCancelRequest receives.
     */
    int onProcessRequest(String path, ServiceRequest request, IServiceResponseNotification notification);

    boolean onCancelRequest(int requestID);

    void registerForNotification(String notificationName, IServiceNotificationHandler handler);

    void unregisterFromNotification(String notificationName, IServiceNotificationHandler handler);

    void removeAllNotifications();
}

package com.solrelio.wlappservices;

/**
 * A client's handle on a service found through the ServiceManager. It names the service, so it
 * reaches whichever handler is registered under that name when it is used.
 */
public class ServiceProxy
{
    private final String m_serviceName;

    ServiceProxy(String serviceName)
    {
        m_serviceName = serviceName;
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    /**
     * Sends a request to the service and returns the ID that the request carries from now on,
     * also in the callbacks. The service gets it after this returns; the outcome comes back
     * through notification.
     */
    public int sendRequest(String path, ServiceRequest request, IServiceResponseNotification notification)
    {
        return ServiceManager.getInstance().sendRequest(m_serviceName, path, request, notification);
    }

    public void registerForNotification(String notificationName, IServiceNotificationHandler handler)
    {
        IServiceHandler service = ServiceManager.getInstance().getHandler(m_serviceName);
        if (service != null)
        {
            service.registerForNotification(notificationName, handler);
        }
    }

    public void unregisterFromNotification(String notificationName, IServiceNotificationHandler handler)
    {
        IServiceHandler service = ServiceManager.getInstance().getHandler(m_serviceName);
        if (service != null)
        {
            service.unregisterFromNotification(notificationName, handler);
        }
    }
}

package com.solrelio.wlappservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of app services in this process. A service registers under a unique name with
 * the protocols it speaks; clients find it by name or by protocol and talk to it through a
 * ServiceProxy. Search results, status changes and requests reach their receivers on the main
 * looper; answers go back to the sender on the thread the service answers on.
 */
public class ServiceManager
{
    private static ServiceManager ms_instance;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, Service> m_services = new LinkedHashMap<String, Service>();
    private final ArrayList<IServiceStatusNotification> m_statusListeners = new ArrayList<IServiceStatusNotification>();
    /** Requests sent and not yet answered, by the ID sendRequest returned. */
    private final SparseArray<PendingRequest> m_pendingRequests = new SparseArray<PendingRequest>();
    private int m_nextRequestID = 1;

    public static synchronized ServiceManager getInstance()
    {
        if (ms_instance == null)
        {
            ms_instance = new ServiceManager();
        }
        return ms_instance;
    }

    /**
     * Called when the service process starts. The registry is ready from getInstance() on and
     * needs nothing from the context.
     */
    public void init(Context context)
    {
    }

    /**
     * Called when the service's head-unit connection manager is set up. No service is offered over
     * the connection, so the registry keeps nothing from it.
     */
    public void onConnectionInitialized(Object connectionManager)
    {
    }

    /**
     * Unregisters every service (pending requests fail as Cancelled) and forgets all status
     * listeners.
     */
    public void terminate()
    {
        Map<String, Service> services;
        synchronized (this)
        {
            services = new LinkedHashMap<String, Service>(m_services);
        }
        for (Map.Entry<String, Service> entry : services.entrySet())
        {
            unregisterService(entry.getKey(), entry.getValue().m_handler);
        }
        synchronized (this)
        {
            m_statusListeners.clear();
        }
    }

    /**
     * Returns false when the name is already taken.
     */
    public boolean registerService(String name, List<String> protocols, IServiceHandler handler)
    {
        Service service = new Service(handler, new ArrayList<String>(protocols));
        synchronized (this)
        {
            if (m_services.containsKey(name))
            {
                return false;
            }
            m_services.put(name, service);
        }
        postStatus(name, service.m_protocols, snapshotListeners());
        return true;
    }

    /**
     * Does nothing unless handler is the one registered under name. The service's pending
     * requests are cancelled: the service hears onCancelRequest for those it has received, and
     * each sender gets Cancelled. Then its notification handlers are removed.
     */
    public void unregisterService(String name, IServiceHandler handler)
    {
        List<PendingRequest> cancelled = new ArrayList<PendingRequest>();
        synchronized (this)
        {
            Service service = m_services.get(name);
            if (service == null || service.m_handler != handler)
            {
                return;
            }
            m_services.remove(name);
            for (int i = m_pendingRequests.size() - 1; i >= 0; i--)
            {
                if (m_pendingRequests.valueAt(i).m_serviceName.equals(name))
                {
                    PendingRequest pending = m_pendingRequests.valueAt(i);
                    pending.m_cancelled = pending.m_handlerRequestID == null;
                    cancelled.add(0, pending);
                    m_pendingRequests.removeAt(i);
                }
            }
        }
        for (PendingRequest pending : cancelled)
        {
            if (!pending.m_cancelled && pending.m_handlerRequestID != null)
            {
                handler.onCancelRequest(pending.m_handlerRequestID);
            }
            pending.m_sender.onRequestFailed(pending.m_request, EServiceErrorCode.Cancelled, null);
        }
        handler.removeAllNotifications();
        postStatus(name, null, snapshotListeners());
    }

    public void findServiceByName(String name, IServiceDiscoveryNotification notification)
    {
        find(name, true, notification, false);
    }

    /**
     * With firstOnly the search ends after the first service found.
     */
    public void findServiceByProtocol(String protocol, IServiceDiscoveryNotification notification, boolean firstOnly)
    {
        find(protocol, false, notification, firstOnly);
    }

    /**
     * The listener hears every service registered so far, then each change.
     */
    public void registerForServiceStatusNotification(IServiceStatusNotification listener)
    {
        ArrayList<IServiceStatusNotification> only = new ArrayList<IServiceStatusNotification>();
        only.add(listener);
        synchronized (this)
        {
            if (m_statusListeners.contains(listener))
            {
                return;
            }
            m_statusListeners.add(listener);
            for (Map.Entry<String, Service> entry : m_services.entrySet())
            {
                postStatus(entry.getKey(), entry.getValue().m_protocols, only);
            }
        }
    }

    public synchronized void unRegisterForServiceStatusNotification(IServiceStatusNotification listener)
    {
        m_statusListeners.remove(listener);
    }

    synchronized IServiceHandler getHandler(String serviceName)
    {
        Service service = m_services.get(serviceName);
        return service != null ? service.m_handler : null;
    }

    int sendRequest(String serviceName, final String path, ServiceRequest request, IServiceResponseNotification sender)
    {
        final PendingRequest pending = new PendingRequest(serviceName, request, sender);
        final int requestID;
        synchronized (this)
        {
            requestID = m_nextRequestID++;
            request.setRequestID(requestID);
            m_pendingRequests.put(requestID, pending);
        }
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                deliver(requestID, path, pending);
            }
        });
        return requestID;
    }

    private void deliver(final int requestID, String path, final PendingRequest pending)
    {
        IServiceHandler handler;
        synchronized (this)
        {
            if (m_pendingRequests.get(requestID) != pending)
            {
                // Cancelled before it was delivered.
                return;
            }
            handler = getHandler(pending.m_serviceName);
        }
        if (handler == null)
        {
            if (take(requestID))
            {
                pending.m_sender.onRequestFailed(pending.m_request, EServiceErrorCode.NotAvailable, null);
            }
            return;
        }
        // The sender gets its own request back, whatever request object the service answers with.
        int handlerRequestID = handler.onProcessRequest(path, pending.m_request, new IServiceResponseNotification()
        {
            @Override
            public void onResponseReceived(ServiceRequest request, ServiceResponse response)
            {
                if (take(requestID))
                {
                    pending.m_sender.onResponseReceived(pending.m_request, response);
                }
            }

            @Override
            public void onRequestFailed(ServiceRequest request, EServiceErrorCode error, ServiceResponse response)
            {
                if (take(requestID))
                {
                    pending.m_sender.onRequestFailed(pending.m_request, error, response);
                }
            }
        });
        boolean cancelled;
        synchronized (this)
        {
            pending.m_handlerRequestID = handlerRequestID;
            cancelled = pending.m_cancelled;
        }
        if (cancelled)
        {
            handler.onCancelRequest(handlerRequestID);
        }
    }

    /**
     * Removes a pending request; false when it was already answered or cancelled.
     */
    private synchronized boolean take(int requestID)
    {
        boolean pending = m_pendingRequests.get(requestID) != null;
        m_pendingRequests.remove(requestID);
        return pending;
    }

    private void find(final String query, final boolean byName, final IServiceDiscoveryNotification notification,
                      final boolean firstOnly)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (query == null || query.isEmpty())
                {
                    notification.onServiceDiscoveryFailed(EServiceDiscoveryErrorCode.InvalidQuery);
                    return;
                }
                List<String> found = new ArrayList<String>();
                synchronized (ServiceManager.this)
                {
                    for (Map.Entry<String, Service> entry : m_services.entrySet())
                    {
                        if (byName ? entry.getKey().equals(query) : entry.getValue().m_protocols.contains(query))
                        {
                            found.add(entry.getKey());
                        }
                    }
                }
                int count = 0;
                for (String name : found)
                {
                    count++;
                    if (!notification.onServiceFound(new ServiceProxy(name), 0) || firstOnly)
                    {
                        break;
                    }
                }
                notification.onServiceDiscoveryCompleted(count);
            }
        });
    }

    private synchronized List<IServiceStatusNotification> snapshotListeners()
    {
        return new ArrayList<IServiceStatusNotification>(m_statusListeners);
    }

    /**
     * Null protocols mean the service was unregistered.
     */
    private void postStatus(final String name, final List<String> protocols, final List<IServiceStatusNotification> listeners)
    {
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (IServiceStatusNotification listener : listeners)
                {
                    if (protocols != null)
                    {
                        listener.onServiceRegistered(name, protocols);
                    }
                    else
                    {
                        listener.onServiceUnregistered(name);
                    }
                }
            }
        });
    }

    private static final class Service
    {
        final IServiceHandler m_handler;
        final List<String> m_protocols;

        Service(IServiceHandler handler, List<String> protocols)
        {
            m_handler = handler;
            m_protocols = protocols;
        }
    }

    private static final class PendingRequest
    {
        final String m_serviceName;
        final ServiceRequest m_request;
        final IServiceResponseNotification m_sender;
        /** The service's own ID of the request, once the service has it. */
        Integer m_handlerRequestID;
        /** Cancelled before the service's ID was known; the delivery then cancels it at the service. */
        boolean m_cancelled;

        PendingRequest(String serviceName, ServiceRequest request, IServiceResponseNotification sender)
        {
            m_serviceName = serviceName;
            m_request = request;
            m_sender = sender;
        }
    }
}

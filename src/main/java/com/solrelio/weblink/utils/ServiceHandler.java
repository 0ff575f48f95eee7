/*
 * Process-wide singleton that locates a remote service component, binds ten fixed interface
 * actions against it, and tells registered listeners as each binder connects, fails to bind or is
 * lost. The package and class names come from intent extras, either in the intent given to init or
 * in later "connected" broadcasts this receiver gets. Each time usable names are known, old
 * bindings are dropped and the ten binds are posted to the handler. Binders and connections sit in
 * maps keyed by EServiceInterface, guarded by the instance monitor. Listeners are always called on
 * a copy of the list taken under that lock, and init must run first because it sets the context
 * and action names.
 */
package com.solrelio.weblink.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.utils.IServiceHandlerNotification.EServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class ServiceHandler extends BroadcastReceiver
{
    
    private static final String TAG = "ServiceHandler";
    /**
     * The no-argument Handler uses the Looper of the thread that first calls getInstance, so that
     * thread must have one. Posted binds and the delayed broadcast run on it.
     */
    private Handler m_handler;
    /**
     * The active names are the component being bound, while the last-seen names only feed
     * m_hasServiceChanged and keep their values across onDisconnectedFromService.
     */
    private String m_activeServicePackageName;
    private String m_activeServiceClassName;
    private String m_lastServicePackageName;
    private String m_lastServiceClassName;
    private boolean m_hasServiceChanged;
    private Context m_context;
    /**
     * The per-app action, for example "...NAME_CONNECTED.com.example.nav" for package
     * com.example.nav, so broadcasts can target this app alone.
     */
    private String m_intentAction;
    /**
     * A binder entry exists only between onServiceConnected and a disconnect or unbind. A
     * connection entry is added as soon as bindService reports success.
     */
    private HashMap<EServiceInterface, IBinder> m_binderMap = new HashMap<EServiceInterface, IBinder>();
    private HashMap<EServiceInterface, ServiceConnection> m_connectionMap = new HashMap<EServiceInterface, ServiceConnection>();
    private ArrayList<IServiceHandlerNotification> m_notifications = new ArrayList<IServiceHandlerNotification>();
    /**
     * An empty value accepts any active package. Otherwise only an exact match is bound.
     */
    private String m_requiredBackgroundServicePackageName;

    private ServiceHandler()
    {
        m_handler = new Handler();
    }
    private static ServiceHandler m_instance;
    public static synchronized ServiceHandler getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new ServiceHandler();
        }

        return m_instance;
    }

    /**
     * Always returns true. It resets the active names, registers this receiver for both the shared
     * and per-app actions, reads names from the given intent, and binds when both are known. When
     * the names are not known, it broadcasts the app-activated action with this package as callee
     * 1000 ms later.
     */
    public boolean init(Context context, Intent wiTXServiceIntent, String requiredBackgroundServicePackageName)
    {
        m_context = context;
        m_activeServicePackageName = null;
        m_activeServiceClassName = null;

        // A null value becomes "", so bindServices can call isEmpty without a null check.
        m_requiredBackgroundServicePackageName = (requiredBackgroundServicePackageName != null) ? requiredBackgroundServicePackageName.trim() : "";

        String packageAppID = context.getApplicationInfo().packageName;
        m_intentAction = "com.solrelio.weblinkconstant.NAME_CONNECTED." + packageAppID;
        
        // register the ServiceHandler to the connected event
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrelio.weblinkconstant.NAME_CONNECTED");
        intentFilter.addAction(m_intentAction);
        // RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver. The flag argument
        // exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // the service that announces the head unit may belong to another app
            m_context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            m_context.registerReceiver(this, intentFilter);
        }

        // try to get the active service name
        retrieveActiveServiceName(wiTXServiceIntent);

        // if we have active service, bind to it
        if (m_activeServiceClassName != null &&
            m_activeServicePackageName != null)
        {
            bindServices();
        }

        if (m_activeServicePackageName == null || m_activeServiceClassName == null)
        {
            // announce the app activation as a broadcast after a short delay
            final Intent intent = new Intent("com.solrelio.weblinkconstant.NAME_APP_ACTIVATED");
            intent.putExtra("com.solrelio.weblinkconstant.EXTRA_CALLEE_NAME", packageAppID);
            
            // The broadcast is sent from the handler's thread after the delay, and it is not
            // cancelled if names arrive in the meantime.
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    m_context.sendBroadcast(intent);
                }
            }, 1000);
        }

        return true;
    }
    
    /**
     * A null intent changes nothing. Missing or blank extras leave the active names at their
     * previous values. The change flag is reset and then set if either trimmed name differs from
     * the last one seen; for example, the same package with a new class still reports a change.
     */
    private void retrieveActiveServiceName(Intent intent)
    {
        if (intent != null)
        {
            // get the active package name from the service Intent
            String packageName = intent.getStringExtra("com.solrelio.weblinkconstant.EXTRA_PACKAGE_NAME");

            m_hasServiceChanged = false;
            if (packageName != null && packageName.trim().length() > 0)
            {
                packageName = packageName.trim();

                if (m_lastServicePackageName == null || packageName.compareTo(m_lastServicePackageName) != 0)
                {
                    m_hasServiceChanged = true;
                    m_lastServicePackageName = packageName;
                }

                m_activeServicePackageName = packageName;
            }

            // get the active class name from the service Intent
            String className = intent.getStringExtra("com.solrelio.weblinkconstant.EXTRA_CLASS_NAME");
            if (className != null && className.trim().length() > 0)
            {
                className = className.trim();

                if (m_lastServiceClassName == null || className.compareTo(m_lastServiceClassName) != 0)
                {
                    m_hasServiceChanged = true;
                    m_lastServiceClassName = className;
                }

                m_activeServiceClassName = className;
            }
        }
    }

    /**
     * This needs a non-empty package, a context, and a package that matches any required one. The
     * unbind runs at once, but the ten binds are posted, so they happen on the handler's thread
     * after the current message finishes.
     */
    private void bindServices()
    {
        if (m_activeServicePackageName != null && m_activeServicePackageName.length() > 0 &&
            m_context != null &&
            (m_requiredBackgroundServicePackageName.isEmpty() || m_activeServicePackageName.compareTo(m_requiredBackgroundServicePackageName) == 0))
        {
            // unbind the previous services
            unbindServices();

            // create and bind the service interfaces
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    bindService("com.solrelio.weblink.service.interfaces.IWLService", EServiceInterface.SERVICE_PUBLIC);
                    bindService("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager", EServiceInterface.DISPLAY_NOTIFICATION_MANAGER);
                    bindService("com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver", EServiceInterface.VEHICLE_DATA_RECEIVER);
                    bindService("com.solrelio.weblink.service.interfaces.IWLVehicleInfo", EServiceInterface.VEHICLE_INFO);
                    bindService("com.solrelio.weblink.service.interfaces.IWLSpeechRecognition", EServiceInterface.SPEECH_RECOGNITION);
                    bindService("com.solrelio.weblink.service.interfaces.IWLVirtualConnectionHandler", EServiceInterface.VIRTUAL_CONNECTION_HANDLER);
                    bindService("com.solrelio.weblink.service.interfaces.IWLAudioManager", EServiceInterface.AUDIO_MANAGER);
                    bindService("com.solrelio.weblink.service.interfaces.IWLAppsServiceManager", EServiceInterface.APPS_SERVICE_MANAGER);
                    bindService("com.solrelio.weblink.service.interfaces.IWLAppDispatcherService", EServiceInterface.APP_DISPATCHER_SERVICE);
                    bindService("com.solrelio.weblink.service.interfaces.IWLDriverDistractionService", EServiceInterface.DRIVER_DISTRACTION);
                }
            });
        }
    }

    /**
     * The maps are swapped under the lock, so getService returns null from this point. Lost
     * notifications go only to interfaces that had a binder, then every recorded connection is
     * unbound. Exceptions from unbindService, such as for a connection already unbound, are
     * ignored.
     */
    private void unbindServices()
    {
        // clean the map of bound interfaces to avoid having invalid interfaces between unbind and rebind
        HashMap<EServiceInterface, IBinder> tempBinderMap;
        HashMap<EServiceInterface, ServiceConnection> tempConnectionMap;
        synchronized(this)
        {
            tempBinderMap = m_binderMap;
            m_binderMap = new HashMap<EServiceInterface, IBinder>();
            
            tempConnectionMap = m_connectionMap;
            m_connectionMap = new HashMap<EServiceInterface, ServiceConnection>();
        }

        Iterator<EServiceInterface> it = tempBinderMap.keySet().iterator();
        while(it.hasNext())
        {
            EServiceInterface serviceInterface = it.next();
            sendLostNotification(serviceInterface);
        }
        
        Iterator<ServiceConnection> connectionIterator = tempConnectionMap.values().iterator();
        while(connectionIterator.hasNext())
        {
            ServiceConnection connection = connectionIterator.next();
            try
            {
                m_context.unbindService(connection);
            } catch (Exception e)
            {
                ;
            }
        }
    }

    /**
     * A failed bind sends an error notification and records nothing. A successful bind records the
     * connection, and the callbacks below update both maps and notify listeners outside the lock.
     */
    private void bindService(String serviceName, final EServiceInterface serviceInterface)
    {
        ServiceConnection connection = new ServiceConnection()
        {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                MCSLogger.log(TAG, "onServiceConnected: " + serviceInterface);
                ServiceConnection me;
                synchronized(ServiceHandler.this)
                {
                    m_binderMap.put(serviceInterface, service);
                    me = this;
                    m_connectionMap.put(serviceInterface, me);
                }

                sendConnectedNotification(serviceInterface);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                MCSLogger.log(TAG, "onServiceDisconnected: " + serviceInterface);
                ServiceConnection me;
                synchronized(ServiceHandler.this)
                {
                    m_binderMap.remove(serviceInterface);
                    // me is null when unbindServices has already swapped the maps and taken this
                    // connection. In that case the unbind below is skipped, because unbindServices
                    // handles it.
                    me = m_connectionMap.remove(serviceInterface);
                }

                sendLostNotification(serviceInterface);
                
                if(me != null)
                {
                    m_context.unbindService(me);
                }
            }

        };

        if (!bindService(m_context, serviceName, m_activeServicePackageName, m_activeServiceClassName, connection))
        {
            // notify for bind error
            sendErrorNotification(serviceInterface);
        }
        else
        {
            synchronized(this)
            {
                m_connectionMap.put(serviceInterface, connection);
            }
        }
    }
    
    /**
     * Binds by explicit package and class with the given action. Flags of 0 (no BIND_AUTO_CREATE)
     * mean this call does not start the service itself. A SecurityException is logged and reported
     * as false.
     */
    public static boolean bindService(Context context, String serviceName, String packageName, String className, ServiceConnection connection)
    {
        boolean isBound = false;
        
        // create the Intent and specify the Component of the service to bind
        Intent intent = new Intent(serviceName);
        intent.setComponent(new ComponentName(packageName, className));

        try {
            // try to bind the service
            isBound = context.bindService(intent, connection, 0);
        }
        catch(SecurityException ex) {
            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Failed to bind service", ex);
        }

        return isBound;
    }

    /**
     * Resolves the component for the action through PackageManager before binding. If nothing
     * resolves, it returns false without attempting a bind.
     */
    private static boolean bindService(Context context, String serviceName, ServiceConnection connection)
    {
        boolean isBound = false;
        
        // create the Intent and specify the Component of the service to bind
        Intent intent = new Intent(serviceName);
        final PackageManager packManager = context.getPackageManager();
        ResolveInfo info = packManager.resolveService(intent, 0);
        
        if(info != null)
        {
            ServiceInfo serviceInfo = info.serviceInfo;
            
            intent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
            
            try {
                // try to bind the service
                isBound = context.bindService(intent, connection, 0);
            }
            catch(SecurityException ex) {
                MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Failed to bind service", ex);
            }
        }
        
        return isBound;
    }    

    /**
     * The listener list is copied under the lock, so listeners run without the lock held and may
     * register or unregister during the callback without disturbing the iteration.
     */
    private void sendErrorNotification(EServiceInterface serviceInterface)
    {
        ArrayList<IServiceHandlerNotification> notificationsCopy = new ArrayList<IServiceHandlerNotification>();
        synchronized (this)
        {
            notificationsCopy.addAll(m_notifications);
        }

        Iterator<IServiceHandlerNotification> iterator = notificationsCopy.iterator();
        while (iterator.hasNext())
        {
            IServiceHandlerNotification notification = iterator.next();
            notification.onWLServiceError(serviceInterface);
        }
    }

    /**
     * Copies the listener list the same way as the error notification, then reports the interface
     * as ready.
     */
    private void sendConnectedNotification(EServiceInterface serviceInterface)
    {
        ArrayList<IServiceHandlerNotification> notificationsCopy = new ArrayList<IServiceHandlerNotification>();
        synchronized (this)
        {
            notificationsCopy.addAll(m_notifications);
        }

        Iterator<IServiceHandlerNotification> iterator = notificationsCopy.iterator();
        while (iterator.hasNext())
        {
            IServiceHandlerNotification notification = iterator.next();
            notification.onWLServiceReady(serviceInterface);
        }
    }

    /**
     * Called from both unbindServices and onServiceDisconnected, on whichever thread triggered the
     * loss.
     */
    private void sendLostNotification(EServiceInterface serviceInterface)
    {
        ArrayList<IServiceHandlerNotification> notificationsCopy = new ArrayList<IServiceHandlerNotification>();
        synchronized (this)
        {
            notificationsCopy.addAll(m_notifications);
        }

        Iterator<IServiceHandlerNotification> iterator = notificationsCopy.iterator();
        while (iterator.hasNext())
        {
            IServiceHandlerNotification notification = iterator.next();
            notification.onWLServiceLost(serviceInterface);
        }
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, so this relies on init
     * having registered it. m_context is kept afterwards.
     */
    public void terminate()
    {
        if (m_context != null)
        {
            m_context.unregisterReceiver(this);
        }

        unbindServices();
    }

    /**
     * Removing before adding collapses duplicates and moves the listener to the end. It then gets
     * onWLServiceReady, on the caller's thread, for every interface already bound at that moment.
     */
    public void registerNotification(IServiceHandlerNotification notification)
    {
        if (notification != null)
        {
            synchronized (this)
            {
                m_notifications.remove(notification);
                m_notifications.add(notification);
            }
            
            Object[] keys;
            synchronized (this)
            {
                keys = m_binderMap.keySet().toArray();
            }

            if (keys != null && keys.length > 0)
            {
                for (int i = 0; i < keys.length; ++i)
                {
                    EServiceInterface key = (EServiceInterface) keys[i];
                    notification.onWLServiceReady(key);
                }
            }
        }
    }

    public void unregisterNotification(IServiceHandlerNotification notification)
    {
        if (notification != null)
        {
            synchronized (this)
            {
                m_notifications.remove(notification);
            }
        }
    }

    /**
     * Actions match case-insensitively. An intent without extras still triggers a rebind using the
     * names already held, because retrieveActiveServiceName keeps the previous values.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // we got intent message for connect
        if (context != null && intent != null)
        {
            String action = intent.getAction();
            if (action != null && (action.compareToIgnoreCase(m_intentAction) == 0 || action.compareToIgnoreCase("com.solrelio.weblinkconstant.NAME_CONNECTED") == 0))
            {
                this.retrieveActiveServiceName(intent);
                // if we have active service, bind to it
                if (m_activeServiceClassName != null &&
                    m_activeServicePackageName != null)
                {
                    bindServices();
                }
            }
        }
    }

    /**
     * Returns null until the interface has connected, and again after it is lost or unbound.
     */
    public IBinder getService(EServiceInterface serviceInterface)
    {
        synchronized(this)
        {
            return m_binderMap.get(serviceInterface);
        }
    }
    
    /**
     * Null before any names arrive, and "" after onDisconnectedFromService.
     */
    public String getActiveServiceName()
    {
        return m_activeServicePackageName;
    }
    
    /**
     * The names become "" rather than null. A later broadcast without extras therefore passes the
     * null checks in onReceive but is refused by bindServices because the package length is 0.
     */
    public void onDisconnectedFromService()
    {
        m_activeServicePackageName = "";
        m_activeServiceClassName = "";
        unbindServices();
    }
    
    /**
     * Reflects only the most recent retrieveActiveServiceName call with a non-null intent, unless
     * clearServiceChanged has run since.
     */
    public boolean hasServiceChanged()
    {
        return m_hasServiceChanged;
    }
    
    public void clearServiceChanged()
    {
        m_hasServiceChanged = false;
    }
}

package com.solrelio.weblink.sdk.driverdistraction;

import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionNotification;
import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;
import com.solrelio.weblink.utils.IServiceHandlerNotification;
import com.solrelio.weblink.utils.ServiceHandler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Driver Distraction public manager interface
 */
public final class DriverDistractionManager
{
    /** Single instance */
    private static final DriverDistractionManager s_instance = new DriverDistractionManager();

    /** Private manager instance */
    private IDriverDistractionManager_Private m_privateManager;

    /**
     * Duplicates are kept, so a listener added twice is notified twice. remove() drops one
     * occurrence per call.
     */
    private List<IWLDriverDistractionNotification> notifications = new CopyOnWriteArrayList<>();

     /**
     * Returns the single instance
     * @return the single instance
     */
    public static DriverDistractionManager getInstance()
    {
        return s_instance;
    }

    /** Default constructor */
    private DriverDistractionManager()
    {
    }

    /**
     * Initialize the manager
     */
    public void init()
    {
        // Guarding makes repeated init() calls register the service listener only once.
        if(!m_isInitialized)
        {
            ServiceHandler.getInstance().registerNotification(m_serviceNotification);
        }

        m_isInitialized = true;
    }

    /**
     * Registers a driver distraction notification
     * @param notification the notification to register
     */
    public void registerNotification(IWLDriverDistractionNotification notification)
    {
        notifications.add(notification);
    }

    /**
     * Unregisters a driver distraction notification
     * @param notification the notification to unregister
     */
    public void unregisterNotification(IWLDriverDistractionNotification notification)
    {
        notifications.remove(notification);
    }

    /**
     * Helper function making a IPC calls for retrieving the restrictions for a particular widget
     * @param widgetType the widget type
     * @param widgetID the widget id
     * @return the restriction value
     */
    public UIRestrictions getWidgetRestrictions(EWidgetType widgetType, String widgetID)
    {
        UIRestrictions restrictions = new UIRestrictions();

        try
        {
            if(m_privateManager != null)
            {
                // The widget type travels as its ordinal, so EWidgetType order must match the
                // service side.
                UIRestrictionsParcelable retVal = m_privateManager.getWidgetRestrictions("", widgetType.ordinal(), widgetID);
                restrictions.setRestrictionFlags(retVal.getRestrictionFlags());
                Map<String, String> map = retVal.getBlockingMessageDict();

                Set keys = map.keySet();
                Iterator itr = keys.iterator();

                String key;
                while (itr.hasNext()) {
                    key = (String)itr.next();
                    String value = map.get(key);

                    // setBlockingMessage takes the message text first and the key second.
                    restrictions.setBlockingMessage(value, key);
                }
            }
        }
        catch (Exception e)
        {

        }

        // Never null. The result is default-constructed until the service is bound. If the call
        // fails partway, it may hold flags but only some messages.
        return restrictions;
    }
    /**
     * Helper function making an IPC call for retrieving what is the current restrictions level
     * @return the current restriction level
     */
    public EDriverRestrictionLevel getCurrentRestrictionLevel()
    {
        EDriverRestrictionLevel level = EDriverRestrictionLevel.DRL_NONE;
        try {
            if(m_privateManager != null) {
                int retVal = m_privateManager.getCurrentRestrictionLevel();
                // Maps the service's integer by declaration order, so EDriverRestrictionLevel
                // constants must stay in the service's order. An out-of-range value is caught
                // below and leaves DRL_NONE.
                level = EDriverRestrictionLevel.values()[retVal];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return level;
    }

    /**
     * Helper function making an IPC call for retrieving what the restrictions for the current screen.
     * Returns null if the manager is not available or the call fails.
     * @return the restriction value for the current screen
     */
    public UIRestrictions getCurrentScreenRestrictions()
    {
        // Unlike getWidgetRestrictions, null here means "unavailable" rather than an empty result.
        UIRestrictions restrictions = null;

        try
        {
            if(m_privateManager != null)
            {
                UIRestrictionsParcelable retVal = m_privateManager.getCurrentScreenRestrictions("");
                restrictions = new UIRestrictions();
                restrictions.setRestrictionFlags(retVal.getRestrictionFlags());
                Map<String, String> map = retVal.getBlockingMessageDict();

                Set keys = map.keySet();
                Iterator itr = keys.iterator();

                String key;
                while (itr.hasNext()) {
                    key = (String)itr.next();
                    String value = map.get(key);

                    restrictions.setBlockingMessage(value, key);
                }
            }
        }
        catch (Exception e)
        {
            // Discards any partly filled object so callers see only null or a complete result.
            restrictions = null;
        }

        return restrictions;
    }

    /**
     * Helper function making an IPC call for retrieving what the current current screen id in
     * the driver distraction manager.
     * @return the current screen ID
     */
    public String getCurrentScreenId()
    {
        // Stays null until the service is bound or when the call fails.
        String id = null;

        try
        {
            if(m_privateManager != null)
            {
                id = m_privateManager.getCurrentScreenId("");
            }
        }
        catch (Exception e)
        {

        }

        return id;
    }

    /**
     * Allows setting the current screen ID string.
     * @param screenIdString reverse DNS string form of the screen ID
     */
    public void setCurrentScreenIDString (String screenIdString)
    {
        try
        {
            if(m_privateManager != null)
            {
                m_privateManager.setCurrentScreenID("", screenIdString);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the current widget id.
     * @param widgetID the widget identifier
     * @param view the view that the widget belongs to (can be null)
     */
    public void setWidgetID(String widgetID, View view)
    {
        try
        {
            if(m_privateManager != null)
            {
                m_privateManager.setWidgetID("", widgetID);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The Driver Distraction notification stub
     */
    private IDriverDistractionNotification.Stub m_notificationStub = new IDriverDistractionNotification.Stub()
    {

        @Override
        public void onRestrictionLevelChanged(int newLevel) throws RemoteException
        {
            // Same ordinal lookup as getCurrentRestrictionLevel. Here an out-of-range value is not
            // caught, and no listener is called.
            EDriverRestrictionLevel level = EDriverRestrictionLevel.values()[newLevel];

            // The list is copy-on-write, so iteration sees a snapshot and is unaffected by
            // listeners registering or unregistering concurrently or mid-iteration.
            Iterator iterator = notifications.iterator();

            while(iterator.hasNext())
            {
                IWLDriverDistractionNotification notification = (IWLDriverDistractionNotification)iterator.next();
                notification.onRestrictionLevelChanged(level);
            }
        }
    };

    /** True if initialized */
    private boolean m_isInitialized = false;

    /**
     * The service notification listener
     */
    private final IServiceHandlerNotification m_serviceNotification = new IServiceHandlerNotification()
    {
        @Override
        public void onWLServiceReady(EServiceInterface serviceInterface)
        {
            // Readiness of other service interfaces is ignored.
            if(serviceInterface == EServiceInterface.DRIVER_DISTRACTION)
            {
                IBinder binder = ServiceHandler.getInstance().getService(EServiceInterface.DRIVER_DISTRACTION);

                // A null binder leaves the manager unbound, and every query returns its fallback
                // value.
                if(binder != null)
                {
                    // Assigned before registration, so the query methods work even if registering
                    // the stub fails.
                    m_privateManager = IDriverDistractionManager_Private.Stub.asInterface(binder);

                    try
                    {
                        // Without this, the service has no way to push level changes to the
                        // registered listeners.
                        m_privateManager.registerNotification(m_notificationStub);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onWLServiceError(EServiceInterface serviceInterface) {

        }

        @Override
        public void onWLServiceLost(EServiceInterface serviceInterface) {

        }

    };
}

/*
 * Runs a single binder service that holds the current driver restriction level as an int and
 * notifies registered remote listeners when it changes. It also answers per-widget restriction
 * queries from rule sets supplied by DDConfigurationManager. A level change is stored at once, but
 * the broadcast runs later in a Runnable posted to a Handler, so listeners receive whatever level
 * the field holds when the Runnable executes. Widget queries weigh the app's best rule match
 * against the default rule set's best match by score. The screen queries return null.
 */
package com.solrelio.weblink.driverdistraction;

import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionNotification;
import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;
import com.solrelio.weblinkmultilaser.service.Utils;

import java.util.HashMap;
import java.util.Map;

public class DriverDistractionManager_Private extends IDriverDistractionManager_Private.Stub {
    /**
     * The instance is created eagerly when the class loads, so the Handler built in the
     * constructor uses the Looper of whichever thread loads the class.
     */
    static protected DriverDistractionManager_Private s_instance = new DriverDistractionManager_Private(); 
   
    /**
     * getWidgetRestrictions looks a widget ID up in this alias table before matching rules, and
     * uses the alias in its place when one is found.
     */
    private Map<String, String> m_widgetIDs = new HashMap<String, String>();
    private DDConfigurationManager m_configManager;
    private Handler m_handler;    
    /**
     * Levels 0 to 3 correspond to the values in convertDDLevelFromIntToEnum. Other ints are stored
     * unchanged. The level starts at 0.
     */
    private int m_currentRestrictionLevel;    
    private RemoteCallbackList<IDriverDistractionNotification> m_notifications;
    
    protected DriverDistractionManager_Private() {
        m_configManager = DDConfigurationManager.getInstance();
        m_configManager.init("unused");

        m_handler = new Handler();
        m_notifications = new RemoteCallbackList<IDriverDistractionNotification>();
        
        m_currentRestrictionLevel = 0;
    }
    
    public static DriverDistractionManager_Private getInstance() {
        return s_instance;
    }
    
    public void onClientConnected(DeviceIdentity identity) {
        m_configManager.setClientIdentity(identity);
    }
    
    public void setRestrictionLevel(final int restrictionLevel, boolean sync) {
        // Only an actual change schedules a broadcast, so setting the same level again is a plain
        // assignment.
        boolean change = m_currentRestrictionLevel != restrictionLevel;
        m_currentRestrictionLevel = restrictionLevel;
        if(change) {
            Runnable runnable = new Runnable() {                
                @Override
                public void run() {
                    // The Runnable reads m_currentRestrictionLevel when it runs, not when it is
                    // posted. If two changes land before it runs, both broadcasts carry the newer
                    // level.
                    int nCount = Utils.beginBroadcastoRemoteCallbackList(m_notifications);
                    boolean bHasBroadcast = (nCount > 0);
                    // The loop walks from the last index down to 0.
                    while (nCount > 0) {
                        nCount --;
                        try {
                            m_notifications.getBroadcastItem(nCount).onRestrictionLevelChanged(m_currentRestrictionLevel);
                        } catch (RemoteException e) {
                            // A RemoteException from one listener is logged, and the remaining
                            // listeners are still notified.
                            MCSLogger.log("setRestrictionLevel","Exception", e);
                        }
                    }
                    if(bHasBroadcast) {
                        Utils.finishBroadcastoRemoteCallbackList(m_notifications);
                    }
                }
            };
            m_handler.post(runnable);
        }        
    }
    
    @Override
    public void registerNotification(IDriverDistractionNotification notification) throws RemoteException {
        m_notifications.register(notification);        
    }
    
    @Override
    public void unregisterNotification(IDriverDistractionNotification notification) throws RemoteException {
        m_notifications.unregister(notification);        
    }
    
    @Override
    public int getCurrentRestrictionLevel() throws RemoteException {
        return m_currentRestrictionLevel;
    }

    @Override
    public String getCurrentScreenId(String app) throws RemoteException {
        return null;
    }

    @Override
    public UIRestrictionsParcelable getWidgetRestrictions(String app,
                                                int widgetType,
                                                String widgetId) throws RemoteException {
        // Map the widget ID to a registered alias, if any
        String id = m_widgetIDs.get(widgetId);
        if (id != null) {
            widgetId = id;            
        }
        
        // Passing a null app name fetches the default rule set. Its best match is computed before
        // the app is checked, because every path below may need it.
        ApplicationRules defaultRules = m_configManager.getApplicationRules(null);

        ApplicationRules.RestrictionRuleMatch defaultMatch = null;
        if (defaultRules != null) {
            defaultMatch = defaultRules.findBestRestrictionRuleMatch(m_currentRestrictionLevel, 
                                                    null,
                                                    widgetType, 
                                                    widgetId);
        }
        
        // When no app is named, the default match decides alone. If there is none, null is
        // returned.
        if (app == null || app.isEmpty()) {
            if (defaultMatch != null) {
                return defaultMatch.getMatchingRule().getRestrictons();
            } else {
                return null;
            }
        }

        ApplicationRules rules = m_configManager.getApplicationRules(app);
        if (rules != null) {
            
            ApplicationRules.RestrictionRuleMatch appMatch = rules.findBestRestrictionRuleMatch(m_currentRestrictionLevel,
                                                                         null,
                                                                         widgetType,
                                                                         widgetId);
            if (appMatch != null) {
                if (defaultMatch == null) {
                    return appMatch.getMatchingRule().getRestrictons();
                } else {                    
                    // The scores decide the result. On a tie, the result starts from the app
                    // rule's restrictions and also receives the default rule's flags. Otherwise
                    // the higher score wins outright. For example, app 3 against default 1 returns
                    // the app rule, while app 2 against default 2 returns the combined
                    // restrictions.
                    if (appMatch.getMatchingScore() == defaultMatch.getMatchingScore()) {
                        UIRestrictionsParcelable result = new UIRestrictionsParcelable(appMatch.getMatchingRule().getRestrictons());
                        result.addRestrictionFlag(defaultMatch.getMatchingRule().getRestrictons().getRestrictionFlags());
                        return result;
                    } else if (appMatch.getMatchingScore() > defaultMatch.getMatchingScore()) {
                        return appMatch.getMatchingRule().getRestrictons();
                    } else {
                        return defaultMatch.getMatchingRule().getRestrictons();
                    }
                }
            }
        }
        
        // Reached when the app has no rule set or no matching rule, so the default match, or null,
        // is returned.
        if (defaultMatch != null) {
            return defaultMatch.getMatchingRule().getRestrictons();
        } else {
            return null;
        }
    }
    
    @Override
    public UIRestrictionsParcelable getCurrentScreenRestrictions(String app) throws RemoteException {
        return null;
    }

    @Override
    public void setCurrentScreenID(String app, String screenId) throws RemoteException {
        
    }

    @Override
    public void setWidgetID(String flag, String id) throws RemoteException {
    }

    @Override
    public void onConfigUpdate() throws RemoteException {
    }

    /**
     * Maps 0 to 3 onto the enum. Any other value, such as -1 or 4, returns null, so callers must
     * handle null.
     */
    public static EDriverRestrictionLevel convertDDLevelFromIntToEnum(int intValue) {
        switch (intValue) {
            case 0:
                return EDriverRestrictionLevel.DRL_NONE;
            case 1:
                return EDriverRestrictionLevel.DRL_MINOR;
            case 2:
                return EDriverRestrictionLevel.DRL_MAJOR;
            case 3:
                return EDriverRestrictionLevel.DRL_FULL;
        }
        return null;
    }
}

/*
 * Serves the host's list of active apps to a connected client as application catalogs, and
 * launches apps the client selects. Incoming catalog and set-current-app commands are copied and
 * posted to the main thread. There, a catalog request is sorted into auto-update start or stop,
 * full listing, or single-app lookup, and answered through prepareCatalog, which turns each
 * AppInfo into a record holding only the requested properties. setActiveApps replaces the app list
 * and, once the client has enabled auto-updates, pushes a fresh catalog built from the stored
 * property set. The app list, stored property set and output connection are shared between threads
 * and are read or written under the object's lock.
 */
package com.solrelio.wlhostlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.AppProperty;
import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.IWLOutputConnection;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.AppUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

class AppCatalogHandler implements WEBLINK.ICommandHandler {
    private static final String TAG = "AppCatalogHandler";

    /**
     * Told when the client asks to launch a native app whose start URL cannot be activated on this
     * device.
     */
    interface IUninstalledAppNotification {
        void onUninstalledAppLaunchRequested(AppInfo appInfo);
    }

    /**
     * Set when the client turns auto-updates on and cleared when it turns them off; volatile
     * because setActiveApps reads it without the lock.
     */
    private volatile boolean                        m_sendAutoUpdates   = false;
    /**
     * Property set requested for auto-updates; an empty map means every property, because
     * prepareCatalog widens an empty set to the full one.
     */
    private final HashMap<Short, AppProperty>       m_propertyMap       = new HashMap<Short, AppProperty>();
    /**
     * Private copy of the active apps. It is only ever replaced whole, so a reader can take the
     * reference under the lock and iterate it afterwards.
     */
    private ArrayList<AppInfo>                      m_appList           = null;
    IWLOutputConnection                             m_connection;
    /**
     * Created on the first claimed command and bound to the main looper.
     */
    Handler                                         m_handler           = null;
    IUninstalledAppNotification                     m_notification      = null;

    void setNotification(IUninstalledAppNotification notification) {
        m_notification = notification;
    }
    
    void setActiveApps(ArrayList<AppInfo> appList) {
        synchronized (this) {
            // Copying keeps later changes to the caller's list out of the catalog; null clears the
            // list, and later catalogs then list no apps.
            m_appList = (appList != null) ? new ArrayList<AppInfo>(appList) : null;
        }
        
        // Auto-update pushes use message id 0 and a null property map, so sendCatalog uses the
        // stored set and no app filter.
        if (m_sendAutoUpdates)
            sendCatalog((short)0, null, null);
    }
    
    private void sendCatalog(short msgId, HashMap<Short, AppProperty> propertyMap, String appID) {
        // A null map selects the stored auto-update set; a map supplied by the caller is used as
        // given.
        if (propertyMap == null) {
            // The m_propertyMap can be potentially accessed from multiple threads and must be synchronized.
            propertyMap = new HashMap<Short, AppProperty>();
            synchronized (this) {
                propertyMap.putAll(m_propertyMap);
            }
        }
        
        AppCatalog catalog = prepareCatalog(propertyMap, msgId, appID);
        AppCatalogCommand command = new AppCatalogCommand(catalog);
        sendCommand(command);
    }
    
    private void sendCommand(AppCatalogCommand command) {
        
        IWLOutputConnection connection;
        synchronized (this) {
            connection = m_connection;
        }
        
        // With no connection set, the catalog is built and then discarded.
        if (connection != null)
            connection.sendCommand(command);
    }
    
    private AppCatalog prepareCatalog(HashMap<Short, AppProperty> propertyMap, short msgId, String appID) {
        AppCatalog catalog = new AppCatalog();
        catalog.setMsgID(msgId);
        
        // An app ID that is null or only whitespace marks the reply as a full catalog: null and "
        // " both give FullCatalog, while "maps" gives 0.
        catalog.setFlags((short)((appID == null || appID.trim().length() == 0) ? AppCatalog.ApplicationCatalogFlags.FullCatalog 
                                                                               : 0));
        // Works on a copy, so widening an empty request below never touches the caller's map.
        HashMap<Short, AppProperty> usedPropertyMap = new HashMap<Short, AppProperty>(propertyMap);
        
        ArrayList<AppInfo> apps;
        synchronized (this) {
            apps = m_appList;
        }

        if (apps != null) {
            // An empty request means all properties; for example, a full request that names zero
            // apps gets every property for every app.
            if (usedPropertyMap.size() == 0)
                usedPropertyMap = prepareFullMap();
            
            for (AppInfo appInfo : apps) {
                String id = getAppID(appInfo);
                // With an app ID, only apps whose derived ID matches it exactly are kept; with
                // null, every app is listed.
                if (appID != null && (id == null || id.compareTo(appID) != 0)) {
                    continue;
                }
                                                
                com.solrelio.weblink.core.AppInfo clientAppInfo = new com.solrelio.weblink.core.AppInfo();
                
                // Only the keys matter: prepareProperty rebuilds each value from the AppInfo, and
                // a key it does not handle yields null and is skipped.
                for (short key : usedPropertyMap.keySet()) {
                    AppProperty srcProperty = prepareProperty(appInfo, key);
                    
                    if (srcProperty != null)
                        clientAppInfo.addProperty(srcProperty);
                }
                
                // A record whose getAppID() returns null is left out of the catalog.
                if (clientAppInfo.getAppID() != null)
                    catalog.addApplication(clientAppInfo);
            }
        }
        
        return catalog;
    }
    
    /**
     * Falls back to the app's name when the id is null or blank; for example, id "  " with name
     * "Maps" gives "Maps". Both matching and the ApplicationID property use this value.
     */
    private String getAppID(AppInfo appInfo) {
        String id = (appInfo != null ? appInfo.getId(): null);
        if (id == null || id.trim().length() == 0)
            id = (appInfo != null ? appInfo.getName(): null);
        
        return id;
    }
    
    /**
     * Builds one property for one requested key from the app; a key with no case returns null.
     * Apart from ApplicationID, the cases read appInfo without a null check, so callers pass a
     * non-null app.
     */
    private AppProperty prepareProperty(AppInfo appInfo, short key) {
        AppProperty dstProperty = null;
        switch (key) {
            case AppProperty.PropertyID.ApplicationID: {
                    String appID = getAppID(appInfo);
                    dstProperty = new AppProperty(AppProperty.PropertyID.ApplicationID, appID);
                }
                break;
                
            case AppProperty.PropertyID.DisplayName:
                dstProperty = new AppProperty(AppProperty.PropertyID.DisplayName, appInfo.getName());
                break;
            
            case AppProperty.PropertyID.DisplayNameLanguage:
                dstProperty = new AppProperty(AppProperty.PropertyID.DisplayNameLanguage, "en");
                break;
                
            case AppProperty.PropertyID.Category:
                dstProperty = new AppProperty(AppProperty.PropertyID.Category, appInfo.getCategory());
                break;
                
            case AppProperty.PropertyID.ImageWidth:
                // The int width is narrowed to short, so values above 32767 wrap; for example,
                // 40000 becomes -25536.
                dstProperty = new AppProperty(AppProperty.PropertyID.ImageWidth, (short)appInfo.getImageWidth());
                break;
                
            case AppProperty.PropertyID.ImageHeight:
                dstProperty = new AppProperty(AppProperty.PropertyID.ImageHeight, (short)appInfo.getImageHeight());
                break;
                
            case AppProperty.PropertyID.AppImage: {
                    // The image is read from its local file on every catalog build; a null path or
                    // a read error gives null image data.
                    byte[] imageData = getAppImage(appInfo.getImageLocalFilePath());
                    dstProperty = new AppProperty(AppProperty.PropertyID.AppImage, imageData, false);
                }
                break;
                
            case AppProperty.PropertyID.AppStatus: {
                    byte status = getAppStatus(appInfo);
                    dstProperty = new AppProperty(AppProperty.PropertyID.AppStatus, status);
                }
                break;
                
            case AppProperty.PropertyID.AppRecordFlags:
                dstProperty = new AppProperty(AppProperty.PropertyID.AppRecordFlags, (short)0);
                break;
                
            case AppProperty.PropertyID.AppImageSignature: {
                    byte[] checkSum = appInfo.getImageCheckSum();
                    dstProperty = new AppProperty(AppProperty.PropertyID.AppImageSignature, checkSum, false);
                }
                break;
                
        }
        return dstProperty;
    }
    
    /**
     * Reads the whole file into memory in one call. It returns null when the path is null or any
     * IOException occurs, and closes the file whenever it was opened.
     */
    private byte[] getAppImage(String path) {
        if (path != null) {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(path, "r");
                byte[] content = new byte[(int)randomAccessFile.length()];
                randomAccessFile.readFully(content);
                return content;
            } catch (IOException e) {
                MCSLogger.log(TAG, "Error reading file", e);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Checks the app flags in order: native client actions report CAN_LAUNCH or UNSUPPORTED_ACTION
     * depending on canLaunch(); other native apps that cannot be activated report NOT_INSTALLED;
     * enabled apps report INSTALLED; a null app stays UNKNOWN.
     */
    private byte getAppStatus(AppInfo appInfo) {
        byte status = com.solrelio.weblink.core.AppInfo.ApplicationInfoStatus.UNKNOWN;
        if (appInfo != null) {
            if (appInfo.isNativeApp()) {
                if (appInfo.isClientAction()) {
                    status = (byte)(appInfo.canLaunch() ? com.solrelio.weblink.core.AppInfo.ApplicationInfoStatus.CAN_LAUNCH : com.solrelio.weblink.core.AppInfo.ApplicationInfoStatus.UNSUPPORTED_ACTION);
                } else if (!appInfo.getCanActivate()) {
                    status = com.solrelio.weblink.core.AppInfo.ApplicationInfoStatus.NOT_INSTALLED;
                } else if (!appInfo.getIsEnabled()) {
                    status = 4;
                } else {
                    status = com.solrelio.weblink.core.AppInfo.ApplicationInfoStatus.INSTALLED;
                }
            } else if (!appInfo.getIsEnabled()) {
                status = 4;
            } else {
                status = com.solrelio.weblink.core.AppInfo.ApplicationInfoStatus.INSTALLED;
            }
        }
        return status;
    }

    /**
     * Lists every key that prepareProperty handles; the placeholder values are never read, since
     * prepareCatalog iterates only the keys.
     */
    private HashMap<Short, AppProperty> prepareFullMap() {
        HashMap<Short, AppProperty> usedPropertyMap = new HashMap<Short, AppProperty>();
        
        usedPropertyMap.put(AppProperty.PropertyID.ApplicationID, new AppProperty(AppProperty.PropertyID.ApplicationID, ""));
        usedPropertyMap.put(AppProperty.PropertyID.DisplayName, new AppProperty(AppProperty.PropertyID.DisplayName, ""));
        usedPropertyMap.put(AppProperty.PropertyID.DisplayNameLanguage, new AppProperty(AppProperty.PropertyID.DisplayNameLanguage, ""));
        usedPropertyMap.put(AppProperty.PropertyID.Category, new AppProperty(AppProperty.PropertyID.Category, ""));
        usedPropertyMap.put(AppProperty.PropertyID.ImageWidth, new AppProperty(AppProperty.PropertyID.ImageWidth, (short)0));
        usedPropertyMap.put(AppProperty.PropertyID.ImageHeight, new AppProperty(AppProperty.PropertyID.ImageHeight, (short)0));
        usedPropertyMap.put(AppProperty.PropertyID.AppImage, new AppProperty(AppProperty.PropertyID.AppImage, null, false));
        usedPropertyMap.put(AppProperty.PropertyID.AppStatus, new AppProperty(AppProperty.PropertyID.AppStatus, (byte)0));
        usedPropertyMap.put(AppProperty.PropertyID.AppRecordFlags, new AppProperty(AppProperty.PropertyID.AppRecordFlags, (short)0));
        usedPropertyMap.put(AppProperty.PropertyID.AppImageSignature, new AppProperty(AppProperty.PropertyID.AppImageSignature, null, false));
        
        return usedPropertyMap;
    }

    @Override
    public boolean onCommand(final Command command) {
        final short cmdID = command.getCommandID();
        
        // Only catalog and set-current-app commands are claimed; any other command returns false
        // without being touched.
        if (AppCatalogCommand.ID == cmdID || 
            SetCurrentAppCommand.ID == cmdID    ) {
            // Handle the command on the main thread
            if (m_handler == null)
                m_handler = new Handler(Looper.getMainLooper());
            
            // The posted runnable runs after onCommand returns, so it works on its own copy of the
            // raw data rather than on the caller's command.
            final Command commandCopy = new Command(command.getRawCommandData().copy());
            // All catalog replies and launches therefore happen on the main thread, in the order
            // the commands were posted.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppCatalogCommand.ID == cmdID) {
                        AppCatalogCommand catalogCommand = new AppCatalogCommand(commandCopy.getRawCommandData());
                        handleAppCatalogCommand(catalogCommand);
                    } else if (SetCurrentAppCommand.ID == cmdID) {
                        SetCurrentAppCommand setAppCommand = new SetCurrentAppCommand(commandCopy.getRawCommandData());
                        handleSetCurrentAppCommand(setAppCommand);
                    }
                }});
        } else
            return false;
        return true;
    }
    
    private void handleSetCurrentAppCommand(SetCurrentAppCommand command) {
        
        // Invalid commands are dropped without a reply.
        if (command.isValid()) {
            handleLaunchApp(command.getAppID(), command.getAppParams());
        }
    }
    
    public boolean handleLaunchApp(String appID, String appParams) {
        Context context = WEBLINK.getInstance().getContext();
        String url = null;
        AppInfo appInfo = getAppInfoByAppID(appID);
        
        if (appInfo != null)
            url = appInfo.getStartUrl();
        
        if (url != null && appInfo.isNativeApp()) {
            if (AppUtils.canActivateApp(url, context)) {
                if (appParams != null && !appParams.isEmpty())
                    url += appParams;
                
                return AppUtils.activateApp(url, context, true);
            } else {
                // A known native app that cannot be activated is reported through m_notification,
                // and the call still returns false.
                if (m_notification != null)
                    m_notification.onUninstalledAppLaunchRequested(appInfo);
            }
        }
        return false;
    }
    
    /**
     * Same lookup as handleLaunchApp, returning the URL without launching; null when the ID is
     * null or unknown.
     */
    String getStartUrlFromID(String appID) {
        String url = null;
        AppInfo appInfo = getAppInfoByAppID(appID);
        
        if (appInfo != null)
            url = appInfo.getStartUrl();
        
        return url;
    }
    
    /**
     * Requests are tried in a fixed order: auto-update start or stop, then a full listing, then a
     * single-app lookup. A null catalog, or an auto-update request that was handled, ends
     * processing there.
     */
    void handleAppCatalogCommand(AppCatalogCommand command) {
        
        if (command.isValid()) {
            AppCatalog catalog = command.getAppCatalog();
            
            if (catalog != null && !handleAutoupdateRequest(catalog)) {
                if (handleFullRequest(catalog)) {
                    return;
                }
            } else {
                return;
            }
            
            handleAppsSelectionRequest(catalog);
        }
    }

    /**
     * Returns true when the request was an auto-update command that it answered. Start with zero
     * apps stores an empty set, meaning all properties. Start with one app whose ID is empty
     * stores that app's properties as the set. Stop is accepted only with zero apps. Any other
     * shape returns false and falls through to the other handlers.
     */
    private boolean handleAutoupdateRequest(AppCatalog catalog) {
        int appCount = catalog.getApplicationCount();
        if (catalog.isAutoUpdateFlagSet()) {
            // Enable autoupdates 
            if (appCount == 0) {
                synchronized (this) {
                    m_sendAutoUpdates = true;
                    m_propertyMap.clear();
                }
                
                // The acknowledgement carries only the request's message id and the AutoUpdate
                // flag, with no apps.
                sendAutoupdateCatalog(catalog.getMsgID(), true);
            } else if (1 == appCount) {
                com.solrelio.weblink.core.AppInfo appInfo = catalog.getApp(0);
                if (appInfo != null) {
                    String appID = appInfo.getAppID();
                    if (appID != null && appID.length() != 0) {
                        return false;
                    }
                } else {
                    return false;
                }   

                synchronized (this) {
                    m_propertyMap.clear();
                    m_propertyMap.putAll(appInfo.getPropertyMap());
                    m_sendAutoUpdates = true;
                }
                
                sendAutoupdateCatalog(catalog.getMsgID(), true);
            } else {
                return false;
            }
            return true;
        } else if (catalog.isStopAutoUpdateFlagSet()) {
            // Disable autoupdates 
            if (appCount == 0) {
                synchronized (this) {
                    m_sendAutoUpdates = false;
                    m_propertyMap.clear();
                }
                
                sendAutoupdateCatalog(catalog.getMsgID(), false);
            } else {
                return false;
            }
            return true;
        }
        
        return false;
    }

    private void sendAutoupdateCatalog(short msgId, boolean enabled) {
        AppCatalog response = new AppCatalog();
        response.setMsgID(msgId);
        response.setFlags((short)(enabled ? AppCatalog.ApplicationCatalogFlags.AutoUpdate : AppCatalog.ApplicationCatalogFlags.StopAutoUpdate));
        AppCatalogCommand command = new AppCatalogCommand(response);
        sendCommand(command);
    }

    /**
     * A request with no apps, or with one app whose ID is empty, asks for every app. Zero apps
     * sends an empty map, which prepareCatalog widens to all properties, while the single app's
     * property map narrows the set. A null app ID is passed so the reply is flagged as a full
     * catalog.
     */
    private boolean handleFullRequest(AppCatalog catalog) {
        boolean handled = false;
        HashMap<Short, AppProperty> propertyMap = new HashMap<Short, AppProperty>();

        int appCount = catalog.getApplicationCount();
        if (0 == appCount)
            handled = true;
        else if (1 == appCount) {
            com.solrelio.weblink.core.AppInfo appInfo = catalog.getApp(0);
            String appID = appInfo.getAppID();
            if (appID == null || appID.length() == 0) {
                propertyMap = appInfo.getPropertyMap();
                handled = true;
            }
        }

        if (handled)
            sendCatalog(catalog.getMsgID(), propertyMap, null);
        
        return handled;
    }

    private void handleAppsSelectionRequest(AppCatalog catalog) {
        
        // Only a request naming exactly one app is answered; any other count is logged and
        // dropped.
        if (catalog.getApplicationCount() != 1) {
            MCSLogger.log(TAG, "Unsupported case, app count > 1");
            return;
        }
        
        com.solrelio.weblink.core.AppInfo appInfo = catalog.getApp(0);
        String appID = appInfo.getAppID();
        
        // An empty ID was already served as a full request, so only a named app is looked up here.
        // The reply lists just that app, or no apps when no ID matches.
        if (appID != null && appID.length() > 0) {
            HashMap<Short, AppProperty> propertyMap = appInfo.getPropertyMap();
            sendCatalog(catalog.getMsgID(), propertyMap, appID);
        }
    }

    /**
     * Synchronized like the read in sendCommand, so a connection set from another thread is seen
     * by the next send.
     */
    public synchronized void setConnection(IWLOutputConnection connection) {
        m_connection = connection;
    }

    /**
     * Copies the list under the lock and scans the copy, returning the first app whose derived ID
     * equals appID exactly, with case counting.
     */
    AppInfo getAppInfoByAppID(String appID) {
        AppInfo appInfo = null;
        if (appID != null) {
            ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
            synchronized (this) {
                if (m_appList != null)
                    apps.addAll(m_appList);
            }
            for (AppInfo info : apps) {
                String id = getAppID(info);
                if (id != null && id.compareTo(appID) == 0) {
                    appInfo = info;
                    break;
                }
            }
        }
        return appInfo;
    }

}

package com.solrelio.weblinkmultilaser.service;

import android.content.Context;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.service.interfaces.WLAppInfoParcelable;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblink.utils.AppUtils;

import java.util.ArrayList;

/**
 * Manages the apps received by the service from the connected client.
 */
public class WLServiceAppManager {
    private static final String TAG = "WLServiceAppManager";

    // the context where to activate the app
    private final Context m_context;

    // the app info (version, id, name)
    private final ArrayList<WLServiceAppInfo> m_appInfos = new ArrayList<WLServiceAppInfo>();
    
    /**
     * Initialization constructor.
     * @param context  [in] - the context where to activate the app 
     */
    public WLServiceAppManager(Context context) {
        this.m_context = context;
    }
    
    /**
     * Sets the list of available apps which can be activated. Any previous list will be cleared. 
     * @param appInfos [in] - The array of apps infos.
     */
    public void setAppInfos(WLAppInfoParcelable[] appInfos)
    {
        m_appInfos.clear();
        if(appInfos == null || appInfos.length == 0)
        {
            return;
        }
        
        for(WLAppInfoParcelable itemParcelable : appInfos)
        {
            m_appInfos.add(new WLServiceAppInfo(itemParcelable.getProperties()));
        }
    }
    
    /**
     * Handles the SetCurrentApp command. 
     * @param cmd [in] - The SetCurrentApp command to be handled.
     * @return bool - true = success, false = failure
     */
    public boolean handleSetCurrentAppCommand(SetCurrentAppCommand cmd)
    {
        String appID = cmd.getAppID();
        String appParams = cmd.getAppParams();
        WLServiceAppInfo appInfo = getAppInfoForId(appID);
        boolean result = false;
        
        if(appInfo != null)
        {
            boolean isNativeApp = appInfo.isNativeApp();
            StringBuilder schema = new StringBuilder();
            if(isNativeApp)
            {
                schema.append(appInfo.getStartUrl());
                
                if(appParams != null && !appParams.isEmpty())
                {
                    schema.append("?");
                    schema.append(appParams);
                }
            }
            else
            {
                // get the schema for launching the app using its global ID
                schema.append(WLServiceSettings.instance.getHomeScheme());
                schema.append("?launchApp=");
                schema.append(appID);
                
                if(appParams != null && !appParams.isEmpty())
                {
                    schema.append("&appParams=");
                    schema.append(appParams);
                }
            }
            // activate the app, using the schema.
            result = AppUtils.activateApp(schema.toString(), m_context, true);
            
            if(result && isNativeApp)
            {
            	MCSLogger.log(TAG, "handleSetCurrentAppCommand: native app=" + appID + " activated!");
            	
            	// Notify the WLServiceImpl that native app has been activated.
        		WLServiceImpl.getInstance().onNativeAppActivated(appID);
            }
            
            return result;
        }
                
        return result;
    }
    
    /**
     * Retrieves the registered app by the requested app ID.
     * @param appID [in] - The ID of the requested app.
     * @return WLServiceAppInfo - The requested app, or null if not found.
     */
    public WLServiceAppInfo getAppInfoForId(String appID)
    {
        for(WLServiceAppInfo appInfo: m_appInfos)
        {
            if(appInfo.getId() != null && appInfo.getId().equals(appID))
            {
                return appInfo;
            }
        }
        return null;
    }
}

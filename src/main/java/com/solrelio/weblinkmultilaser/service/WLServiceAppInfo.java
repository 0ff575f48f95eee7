/*
 * Holds one app's properties, read once by key from a string map when the object is built. The
 * getters return the stored strings unchanged, while the two flag methods turn their text values
 * into booleans.
 */
package com.solrelio.weblinkmultilaser.service;

import java.util.Map;

public class WLServiceAppInfo 
{
    private String m_id;
    private String m_version;
    private String m_name;
    private String m_startUrl;
    private String m_bundle;
    private String m_isNativeApp;
    private String m_isMirrorApp;
    
    /**
     * A key missing from the map leaves its field null; the map is read only here and is not kept.
     */
    WLServiceAppInfo(Map<String,String> appInfoMap)
    {
        m_id = appInfoMap.get("id");
        m_version = appInfoMap.get("version");
        m_name = appInfoMap.get("name");
        m_startUrl = appInfoMap.get("startUrl");
        m_bundle = appInfoMap.get("bundle");
        m_isNativeApp = appInfoMap.get("isNativeApp");
        m_isMirrorApp = appInfoMap.get("isMirrorApp");
    }

    public String getId()
    {
        return m_id;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getName()
    {
        return m_name;
    }

    public String getStartUrl()
    {
        return m_startUrl;
    }

    public String getBundle()
    {
        return m_bundle;
    }

    public boolean isNativeApp()
    {
        // Only the exact lowercase text "true" counts. Null, "TRUE" or "1" all give false, and
        // isMirroredApp applies the same rule.
        return m_isNativeApp != null && m_isNativeApp.equals("true"); 
    }
    
    public boolean isMirroredApp()
    {
        return m_isMirrorApp != null && m_isMirrorApp.equals("true"); 
    }
}

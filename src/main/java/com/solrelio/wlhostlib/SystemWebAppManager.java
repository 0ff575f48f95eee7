/*
 * Builds the URLs loaded into the system web view and reloads that view whenever its base URL
 * changes or a view is attached. The base starts as the bundled default page; the loading URL adds
 * a loading flag and the skin ID, and the error URL adds the lowercased error name.
 */
package com.solrelio.wlhostlib;

import com.solrelio.plugininterfaceslib.interfaces.EBackendError;

class SystemWebAppManager {
    private static final String DEFAULT_SYSTEM_WEB_APP = "file:///android_asset/DefaultSystemWebApp/index.html";
    
    private String m_sysWebviewUrl;
    private String m_skinID;
    private WLWebViewWrapper m_systemWebview;
    
    SystemWebAppManager() {
        m_sysWebviewUrl = DEFAULT_SYSTEM_WEB_APP;
    }
    
    /**
     * Blank URLs are rejected; an attached view is reloaded at once with the new loading URL.
     */
    synchronized void setSysWebAppUri(String url) {
        if(url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        m_sysWebviewUrl = url;            
        if(m_systemWebview != null) {
            m_systemWebview.initForApp(null, getSysUrlLoading(), false);
        }                  
    }
    
    String getSysUrlLoading() {
        // E.g. base ".../index.html" with skin "dark" gives
        // ".../index.html?loadingApps&skinID=dark"; before setSkinID is called the skin part reads
        // "null".
        return m_sysWebviewUrl + "?loadingApps&skinID=" + m_skinID;
    }
    
    void setSystemView(WLWebViewWrapper systemView) {
        // Passing null detaches the view, so later URL changes reload nothing.
        m_systemWebview = systemView;
        if(m_systemWebview != null) {
            m_systemWebview.initForApp(null, getSysUrlLoading(), false);
        }
    }
    
    public String getSysUrlError(EBackendError error) {
        if(error == null) error = EBackendError.UNSPECIFIED_ERROR;
        return m_sysWebviewUrl + "?showError=" + error.toString().toLowerCase();
    }
    
    public void setSkinID(String skinID) {
        // Null becomes an empty string; other values are trimmed.
        m_skinID = skinID != null ? skinID.trim() : "";
    }
    
}

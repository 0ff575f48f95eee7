package com.solrelio.weblink.service.interfaces;

import com.solrelio.mcs.accessory.android.AndroidAccessoryFilter;

import java.util.List;

public enum WLServiceSettings {
    instance;

    /**
     * Null until setAoaFilterList is called. The setter stores the caller's list reference, so
     * later edits to that list show through here.
     */
    private List<AndroidAccessoryFilter> m_aoaFilterList;
    /**
     * An int field with no initializer, so it reads 0 until setPreroll is called.
     */
    private int m_preroll;
    private boolean m_shouldSendHideKeyboardCommandUponEnterKey = false;
    private boolean m_isDebug = false;
    private String m_buildFlavor = "";
    private String m_homeScheme = "wlhome://";

    public List<AndroidAccessoryFilter> getAoaFilterList() {
        return m_aoaFilterList;
    }

    public void setAoaFilterList(List<AndroidAccessoryFilter> aoaFilterList) {
        m_aoaFilterList = aoaFilterList;
    }

    public boolean getShouldSendHideKeyboardCommandUponEnterKey(){
        return m_shouldSendHideKeyboardCommandUponEnterKey;
    }

    public void setShouldSendHideKeyboardCommandUponEnterKey(boolean flag){
        m_shouldSendHideKeyboardCommandUponEnterKey = flag;
    }

    public boolean isDebug() {
        return m_isDebug;
    }

    public void setDebug(boolean isDebug) {
        m_isDebug = isDebug;
    }

    public String getBuildFlavor() {
        return m_buildFlavor;
    }

    public void setBuildFlavor(String buildFlavor) {
        m_buildFlavor = buildFlavor;
    }

    public String getHomeScheme(){
        return m_homeScheme;
    }

    public void setHomeScheme(String scheme){
        m_homeScheme = scheme;
    }

    public int getPreroll() {
        return m_preroll;
    }

    public void setPreroll(int preroll) {
        m_preroll = preroll;
    }
}

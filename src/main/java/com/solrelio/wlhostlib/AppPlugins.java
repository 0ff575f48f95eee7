/*
 * AppPlugins keeps per-app plugin state: a set of enabled plugin IDs, lowercased so that lookups
 * ignore case, and a set of JavaScript providers handed out as a fresh list.
 */
package com.solrelio.wlhostlib;

import android.annotation.SuppressLint;

import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * toLowerCase without a locale uses the device default, applied alike to stored and looked-up IDs.
 */
@SuppressLint("DefaultLocale")
class AppPlugins {

    private String m_appID;
    private HashSet<String> m_enabledAppPlugins;
    private HashSet<IJavascriptProvider> m_jsPlugins;

    AppPlugins(String appID) {
        m_appID = appID;
        m_enabledAppPlugins = new HashSet<>();
        m_jsPlugins = new HashSet<>();
    }

    /**
     * Null IDs are ignored, and duplicates collapse in the set.
     */
    void addPluginID(final String pluginID) {
        if (pluginID != null) {
            m_enabledAppPlugins.add(pluginID.toLowerCase());
        }
    }

    boolean isPluginEnabled(final String pluginID) {
        boolean result = false;

        if (pluginID != null) {
            String checkID = pluginID.toLowerCase();
            if (m_enabledAppPlugins.contains(checkID)) {
                result = true;
            }
        }

        return result;
    }

    String getAppID() {
        return m_appID;
    }

    void addJavascriptProvider(final IJavascriptProvider provider) {
        m_jsPlugins.add(provider);
    }

    /**
     * Returns a new list on each call; its order follows HashSet iteration, not insertion.
     */
    List<IJavascriptProvider> getJSPlugins() {
        List<IJavascriptProvider> result = new ArrayList<>();

        for(IJavascriptProvider provider : m_jsPlugins) {
            result.add(provider);
        }

        return result;
    }

    /**
     * Stores the given set by reference, so later changes to it show through here.
     */
    void setJSPlugins(HashSet<IJavascriptProvider> jsPlugins) {
        m_jsPlugins = jsPlugins;
    }
}

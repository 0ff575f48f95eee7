package com.solrelio.nprloginplugin;

import android.content.Context;

import com.solrelio.plugininterfaceslib.interfaces.IPlugin;

/**
 * The NPR plugin as the host registers it: a plain plugin that web apps name in their permissions.
 */
public class NprPlugin implements IPlugin {

    private static final String PLUGIN_ID = "com.solrelio.wlhost.nprPlugin";

    public NprPlugin(Context context) {
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    @Override
    public void init() {
    }

    @Override
    public void terminate() {
    }
}

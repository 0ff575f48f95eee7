/*
 * A plugin known by its ID, with init and terminate calls.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public interface IPlugin
{
    public String getPluginID();
    public void init();
    public void terminate();
}

/*
 * Callback invoked when the home app has been initialized.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public interface IWLHomeAppNotification
{
    public void onHomeAppInitialized();
}

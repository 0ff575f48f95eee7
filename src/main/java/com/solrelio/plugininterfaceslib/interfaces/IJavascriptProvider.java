/*
 * Lifecycle hooks that a plugin implements to attach JavaScript features to each webview as it is
 * created, prepared and destroyed.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public interface IJavascriptProvider
{
    public boolean isPermissionRequired();
    public void onWebviewPrepared(IWebviewWrapper webview);
    public void onWebviewCreated(IWebviewWrapper webview);
    public void onWebviewDestroyed(IWebviewWrapper webview);
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview);
}

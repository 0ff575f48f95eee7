/*
 * Callbacks that report a webview's activation, deactivation, release and the start of an app
 * mode.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public interface IWLWebviewNotification
{
    public void onActivated(IWebviewWrapper sender);
    public void onDeactivated(IWebviewWrapper sender);
    public void onViewReleased (IWebviewWrapper sender);
    public void onAppModeStarted (IWebviewWrapper sender, String mode);
}

/*
 * Callbacks for listeners that track changes to the app list, loading progress and failures, and
 * requests to launch native apps that are not installed.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public interface IWLAppManagerNotification
{
    public  void    onAppsWillChange(boolean needHomeRestart);
    public  void    onAppsChanged(boolean needHomeRestart);
    public  void    onAppsAvaialble();
    public  void    onAppsStartedLoading();
    public  void    onAppsFinishedLoading();
    public  void    onAppsFailedLoading(EBackendError error);
    public  void    onAppDownloadProgress(double progress, int index, int total);
    void onUninstalledNativeAppLaunchRequested(String appId, String appName, String installLocation);
}

package com.solrelio.plugininterfaceslib.interfaces;

import java.util.HashMap;
import java.util.List;

public interface IAppManifest
{
    /**
     * Returns the application ID
     * @return application ID
     */
    String  getId();
    
    /**
     * Returns the application name
     * @return application name
     */
    String  getName();
    
    /**
     * Returns the application category
     * @return application category
     */
    String  getCategory();
    
    /**
     * Returns the URL of the application icon
     * @return application icon URL
     */
    String  getIcon();
    
    /**
     * Returns if the application is allowed to run in the background
     * @return TRUE if the application is allowed to run in the background, otherwise FALSE
     */
    boolean allowBackground();
    
    /**
     * Returns if the application is native
     * @return TRUE if the application is native application, otherwise FALSE (HTML5 application)
     */
    boolean isNativeApp();
    
    /**
     * Returns if the application is mirrored application
     * @return TRUE if the application is mirrored application, otherwise FALSE
     */
    boolean isMirroredApp();
    
    /**
     * Returns the install location for the application
     * @return install location for the application
     */
    String  getInstallLocation();
    
    /**
     * Returns TRUE if the application is enabled, otherwise FALSE
     * @return TRUE if the application is enabled, otherwise FALSE
     */
    boolean getIsEnabled();
    void setIsEnabled(boolean enabled);
    AppPermissions getAppPermissions();
    
    /** 
     * Returns the user agent string, which should be setup by the host
     * @return user agent string, which should be setup by the host
     */
    String getAgentString();
    
    /**
     * Returns the application start URL or the package name in case of native app
     * @return application start URL or the package name in case of native app
     */
    String  getStartUrl();
    
    /**
     * Returns the bundle URL or the activity name in case of native app
     * @return bundle URL or the activity name in case of native app
     */
    String  getBundle();
    
    /**
     * Returns the datetime when the application was last modified
     * @return the datetime when the application was last modified
     */
    String  getLastModified();
    
    /**
     * Returns if the application should be started automatically
     * @return TRUE if the application should be started automatically, otherwise FALSE
     */
    boolean isAutoStart();
    
    /**
     * Returns the bundle URL or the activity name suffix in case of native app
     * @return bundle URL or the activity name suffix in case of native app
     */
    String  getBundleUrlSuffix();

    /**
     * Returns the adapters of the application
     * @return adapters of the application
     */
    HashMap<String, String> getAdapters();

    List<String> getModes();
    
    /**
     * Returns the index of the app in the backend list of all apps
     * @return the index of the app in the backend list of all apps
     */
    int getIndex();
    
    /**
     * Returns the type of the application
     * @return the type of the application
     */
    String getApplicationType();
    
    /**
     * Validates the app signature
     * @return TRUE if the app signature is valid, otherwise FALSE
     */
    boolean validateSignature();
    
    /**
     * Compares 2 IAppManifest objects and return TRUE if they are with the same
     * data
     * @param obj IAppManifest object to compare with
     * @return TRUE if the 2 IAppManifest objects are with the same data, otherwise FALSE
     */
    boolean isEqual(IAppManifest obj);
}

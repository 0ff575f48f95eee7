package com.solrelio.wlhostlib;

/**
 * The settings of WLWebviewManager.setConfigParamString.
 */
public enum EWLWebviewConfigParamName
{
    /** The page shown in place of a web app that could not be loaded. */
    ERR_WEBAPP_URI,
    /** The system page shown while the apps load or when they failed (SystemWebAppManager). */
    SYSTEM_WEBAPP_URI
}

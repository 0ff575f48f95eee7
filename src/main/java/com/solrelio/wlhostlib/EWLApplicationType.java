package com.solrelio.wlhostlib;

/**
 * \brief enum EWLApplicationType - defines WebLink application type to be launched
 */

public enum EWLApplicationType {
    /** \brief WebLink will attempt to detect the application type: 
    * either native application or web application */
    WLAT_AutoDetect,
    /** \brief WebLink should start a web application type */
    WLAT_WebApp,
    /** \brief WebLink should start a native application type */
    WLAT_NativeApp,
    /** \brief WebLink should start a mirrored native application type */
    WLAT_MirroredApp,
    /** \brief If set, means an invalid or unknown application type */
    WLAT_Unknown    
}

/*
 * Holds the string keys and default values for the service's configuration properties, plus a few
 * fixed numbers. Everything is a public static final field, so values are read directly and
 * nothing here holds state.
 */
package com.solrelio.weblinkmultilaser.service;

/**
 * Global constants used in the WLInterface service.
 */

public class WLServiceConstants {
    public final static String   PROP_SERVER_NAME = "server_name";
    public final static String   PROP_ENABLE_TCPIP = "enable_tcpip";
    public final static String   PROP_TCPIP_PORT = "tcpip_listen_port";
    public final static String   PROP_MTP_PORT = "mtp_port";
    public final static String   PROP_TCPIP_BROADCAST = "tcpip_broadcast";
    public final static String   PROP_ENABLE_AOA = "enable_aoa";
    public final static String   PROP_AOA_SERIAL = "aoa_serial";
    public final static String   PROP_AOA_MANUFACTURER = "aoa_manufacturer";
    public final static String   PROP_AOA_MODEL = "aoa_model";
    public final static String   PROP_AOA_DESCRIPTION = "aoa_description";
    public final static String   PROP_AOA_URL = "aoa_url";
    public final static String   PROP_AOA_VERSION = "aoa_version";
    public final static String   DEF_SERVER_NAME = "WLServer Android";
    public final static int      SERVER_DEFAULT_BROADCAST_PORT = 51729;
    /**
     * Both default ports are stored as strings, unlike the broadcast port above, which is an int.
     */
    public final static String   DEF_SERVER_PORT = "12345";
    public final static String   DEF_MTP_PORT = "8776";
    public final static String YES = "yes";
    public final static String NO = "no";
    public final static String ENABLE_SMARTLINK_GATEWAY = "mcs_enable_gateway";

    /**
     * This is the platform API level for Android Q.
     */
    public final static int ANDROID_Q_VERSION_CODE = 29;
}

/*
 * Error kinds that a backend adapter reports through getLastError.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public enum EBackendError
{
    INVALID_KEY,
    NO_INTERNET,
    INVALID_MANIFEST,
    SERVER_CONNECTION_ERROR,
    UNSPECIFIED_ERROR,
    NO_IDENTITY_DETECTED, HOST_NEEDS_UPDATE_ANDROID
}

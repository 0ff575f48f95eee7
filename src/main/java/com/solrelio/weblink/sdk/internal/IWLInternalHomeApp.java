package com.solrelio.weblink.sdk.internal;

/**
 * Implemented by the Application of the host that ships the service itself: WEBLINK binds that
 * service directly instead of waiting for it to announce a connection.
 */
public interface IWLInternalHomeApp {
    /**
     * True in the service's own process, where the SDK is not started.
     */
    boolean isService();

    String getServicePackageName();
}

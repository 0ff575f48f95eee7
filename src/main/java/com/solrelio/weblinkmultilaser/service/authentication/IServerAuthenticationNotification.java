/*
 * Callback contract that reports a client's device identity together with the authentication
 * status reached for it.
 */
package com.solrelio.weblinkmultilaser.service.authentication;

import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.authentication.EAuthenticationStatus;

public interface IServerAuthenticationNotification {
    void onClientIdentityReceived(DeviceIdentity identity, EAuthenticationStatus status);
}

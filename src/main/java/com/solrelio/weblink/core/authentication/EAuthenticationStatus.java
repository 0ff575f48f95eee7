package com.solrelio.weblink.core.authentication;

/**
 * The outcome of checking a peer's identity. No check is made, so it is always AS_NONE.
 */
public enum EAuthenticationStatus {
    AS_NONE
}

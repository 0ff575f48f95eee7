/*
 * Names the navigation mode; STATIC_NAV is the only value.
 */
package com.solrelio.mapsplugin.common;

public enum ENavigationMode {
    STATIC_NAV
}

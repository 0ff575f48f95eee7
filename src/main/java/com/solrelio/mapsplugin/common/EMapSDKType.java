/*
 * Names the map SDK in use; GOOGLE is the only value.
 */
package com.solrelio.mapsplugin.common;

public enum EMapSDKType {
    GOOGLE
}

package com.solrelio.mapsplugin.common;

/**
 * The order is the index the client-app routing service receives: 0 fastest, 1 shortest.
 */
public enum ERouteMode {
    RM_FASTEST, RM_SHORTEST
}

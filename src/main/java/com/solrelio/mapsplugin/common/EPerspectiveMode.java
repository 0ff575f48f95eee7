/*
 * Chooses between a 2D and a 3D map perspective.
 */
package com.solrelio.mapsplugin.common;

public enum EPerspectiveMode {
    PM_2D, PM_3D
}

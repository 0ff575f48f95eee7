/*
 * Lists the three map display styles: map, satellite and hybrid.
 */
package com.solrelio.mapsplugin.common;

public enum EMapMode {
    MM_MAP, MM_SATELLITE, MM_HYBRID
}

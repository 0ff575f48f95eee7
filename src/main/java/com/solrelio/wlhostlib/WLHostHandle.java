/*
 * Empty token type that only this package can construct.
 */
package com.solrelio.wlhostlib;

public class WLHostHandle {
    WLHostHandle() {
    }
}

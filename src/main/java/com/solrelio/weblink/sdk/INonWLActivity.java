package com.solrelio.weblink.sdk;

/**
 * Marks an activity whose windows are never drawn for the head unit.
 */
public interface INonWLActivity {
}

package com.solrelio.weblink.sdk;

/**
 * Marks an activity that is drawn for the head unit while the phone shows a lock screen over it
 * (ui mode 3).
 */
public interface IWLOffscreenActivity {
}

/*
 * Distinct integer IDs, 1 to 3, for the photo, bundle and VDP picker intents.
 */
package com.solrelio.wlhostappmultilaser;

class Constants {
    static int INTENT_PHOTO_PICKER_ID = 1;
    static int INTENT_BUNDLE_PICKER_ID = 2;
    static int INTENT_VDP_PICKER_ID = 3;
}

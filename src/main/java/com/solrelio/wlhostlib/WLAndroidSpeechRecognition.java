/*
 * Hands the SDK's speech recognition the current app ID through a static provider. The static
 * block registers that provider and activates the SDK instance once, when the class is
 * initialized.
 */
package com.solrelio.wlhostlib;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.WLSpeechRecognition;

public class WLAndroidSpeechRecognition extends WLSpeechRecognition {
    private static final String TAG = "WLAndroidSR";
    /**
     * Null until setAppID runs, so the provider returns null before then.
     */
    private static String m_appID;

    private static WLSpeechRecognition.IAppIDProvider m_wlAppIDProvider = new WLSpeechRecognition.IAppIDProvider() {

        @Override
        public String getAppID() {
            return m_appID;
        }
    };

    static {
        WLSpeechRecognition.setAppIDProvider(m_wlAppIDProvider);
        WLSpeechRecognition.getInstance().activate();
    }

    public static void  setAppID(String appID) {
        MCSLogger.log(MCSLogger.eInfo, TAG, "CurrentAppID: " + appID);
        m_appID = appID;
    }
}

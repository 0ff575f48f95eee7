package com.solrelio.weblink.driverdistraction;

import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the driver distraction rules: the defaults under the null application, and any rules of
 * single applications under their names. The defaults stop video from the minor level on, and
 * block text input from the major level on.
 */
public class DDConfigurationManager {
    /** Restriction flags: video must not play, video must not be shown, no text input. */
    static final int FLAG_NO_VIDEO_PLAYBACK = 0x1;
    static final int FLAG_NO_VIDEO_DISPLAY = 0x2;
    static final int FLAG_NO_TEXT_INPUT = 0x100;

    private static final DDConfigurationManager s_instance = new DDConfigurationManager();

    private final Map<String, ApplicationRules> m_rules = new HashMap<String, ApplicationRules>();
    private DeviceIdentity m_clientIdentity;

    public static DDConfigurationManager getInstance() {
        return s_instance;
    }

    /**
     * Loads the built-in default rules; configSource names no file that is read.
     */
    public synchronized void init(String configSource) {
        ApplicationRules defaults = new ApplicationRules();
        for (int level = 1; level <= 3; ++level) {
            defaults.addRule(level, new RestrictionRule("", "", EWidgetType.WT_VIDEO.ordinal(),
                    FLAG_NO_VIDEO_PLAYBACK | FLAG_NO_VIDEO_DISPLAY));
            if (level >= 2) {
                defaults.addRule(level, new RestrictionRule("", "", EWidgetType.WT_EDIT.ordinal(), FLAG_NO_TEXT_INPUT));
                defaults.addRule(level, new RestrictionRule("", "", EWidgetType.WT_ANY.ordinal(), FLAG_NO_TEXT_INPUT));
            }
        }
        m_rules.put(null, defaults);
    }

    /**
     * The head unit now connected; its identity is kept with the rules.
     */
    public synchronized void setClientIdentity(DeviceIdentity identity) {
        m_clientIdentity = identity;
    }

    /**
     * The rules of app, the defaults for null, or null when app has none of its own.
     */
    public synchronized ApplicationRules getApplicationRules(String app) {
        return m_rules.get(app);
    }
}

package com.solrelio.weblink.sdk;

/**
 * Lists UI tuning parameters, each with a fixed default value (a Boolean or an Integer) and a
 * current value that starts equal to it. Since enum constants exist once per class loader,
 * setCurrentValue changes a setting shared by every reader in the package, while getDefaultValue
 * still gives the original value.
 */
enum EWLUIParam 
{
    UIP_KEEP_PHONE_DPI(Boolean.valueOf(false)),
    @Deprecated
    UIP_SCALE_APP_CANVAS_TO_DPI_MODE(Integer.valueOf(0)),
    @Deprecated
    UIP_MAX_APP_CANVAS_SCALE_FACTOR_PERCENT(Integer.valueOf(0)),
    UIP_ENABLE_TREEOBSERVER_LOGGING(Boolean.valueOf(false)),
    UIP_ENABLE_STATIC_TEXTUREBITMAP(Boolean.valueOf(false)),
    UIP_ENABLE_DOUBLEBUFFER_TEXTUREBITMAP(Boolean.valueOf(true)),
    UIP_ENABLE_HARDWARE_CANVAS(Boolean.valueOf(true)),
    UIP_ENABLE_MCS_LOGGER(Boolean.valueOf(false)),
    UIP_ENABLE_MIRRORMODE_LOGGING(Boolean.valueOf(false)),
    UIP_ENABLE_SCALEAWAY_SYSTEMUI(Boolean.valueOf(false)),
    UIP_ENABLE_DRAW_TOP_PAUSED(Boolean.valueOf(true)),
    UIP_ENABLE_FORCE_FULLSCREEN(Boolean.valueOf(false)),
    UIP_FORCE_OFFSCREEN_SCALE_MODE(Boolean.valueOf(false));

    /**
     * Final, so the default stays available even after the current value has been changed.
     */
    private final Object m_defaultValue;
    /**
     * Typed as Object, so the setter accepts any value. Readers must cast to the type of the
     * constant's default.
     */
    private Object m_currentValue;
    
    private EWLUIParam(Object defValue)
    {
        m_defaultValue = defValue;
        m_currentValue = defValue;
    }
    
    Object getDefaultValue()
    {
        return m_defaultValue;
    }
    
    Object getCurrentValue()
    {
        return m_currentValue;
    }

    /**
     * No type or null check is made here, so a value of the wrong type only fails when a reader
     * casts it.
     */
    void setCurrentValue(Object value)
    {
        m_currentValue = value;
    }
}

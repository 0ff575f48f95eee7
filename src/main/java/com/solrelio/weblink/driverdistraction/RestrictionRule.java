/*
 * Describes one restriction rule: the screen ID, widget ID and widget type it targets, plus a
 * UIRestrictionsParcelable that holds its flags and blocking messages. The match methods test the
 * rule against a requested widget or screen. The flag and message accessors forward to the
 * parcelable, so the rule and the object returned by getRestrictons share one state.
 */
package com.solrelio.weblink.driverdistraction;

import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;

import java.util.HashMap;
import java.util.Map;

public class RestrictionRule {
    private String m_screenId;
    private String m_widgetId;
    private int m_widgetType;
    
    private UIRestrictionsParcelable m_restrictions = new UIRestrictionsParcelable();
    private Map<String, String> m_blockingMessageDict = new HashMap<String, String>();
    
    public RestrictionRule() {
        m_screenId = "";
        m_widgetId = "";
        // Widget type 0 acts as a wildcard in isMatchingWidget(int), so a default-built rule
        // matches any widget type.
        m_widgetType = 0;
    }
    
    public RestrictionRule(String screenId, String widgetId, int widgetType, int restrictions) {
        m_screenId = screenId;
        m_widgetId = widgetId;
        m_widgetType = widgetType;
        m_restrictions.setRestrictionFlags(restrictions);
    }
    
    public boolean isMatchingWidget(String widgetId) {
        // A rule whose widget ID is null never matches, and a null argument never matches either,
        // because equals(null) is false.
        return m_widgetId != null && m_widgetId.equals(widgetId);
    }

    public boolean isMatchingWidget(int widgetType) {
        // Rule type 0 accepts any requested type. For example, rule type 0 against type 5 gives
        // true, while rule type 3 against type 5 gives false.
        if(m_widgetType == 0) { 
            return true;
        } else {
            return m_widgetType == widgetType;
                    
        }
    }
    
    public boolean isMatchingScreen(String screenId) {        
        // Uses the same null handling as isMatchingWidget(String): a null ID on either side means
        // no match.
        return m_screenId != null && m_screenId.equals(screenId);        
    }

    public UIRestrictionsParcelable getRestrictons() {
        // Returns the held object itself, so changes made through it also change this rule.
        return m_restrictions;
    }
    
    public void addRestrictionFlag(int restrictionFlag) {
        m_restrictions.addRestrictionFlag(restrictionFlag);        
    }

    public void setRestrictionFlags(int restrictionFlags) {
        m_restrictions.setRestrictionFlags(restrictionFlags);        
    }
    
    public String getScreenId() {
        return m_screenId;
    }
    
    public void setScreenId(String screenId) {
        m_screenId = screenId;
    }
    
    public String getWidgetId() {
        return m_widgetId;
    }
        
    public void setWidgetId(String widgetId) {
        m_widgetId = widgetId;
    }
    
    public int getWidgetType() {
        return m_widgetType;
    }
    
    public void setWidgetType(int widgetType) {
        m_widgetType = widgetType;        
    }
    
    public void setBlockingMessage(String key, String locStringKey) {
        m_restrictions.setBlockingMessage(locStringKey, key);
    }
    
    public String getBlockingMessage(String language) {      
        // The lookup by language is done entirely by the parcelable.
        return m_restrictions.getBlockingMessage(language);
    }
    
    public Map<String, String> getBlockingMessageDict() {
        return m_restrictions.getBlockingMessageDict();
    }
}

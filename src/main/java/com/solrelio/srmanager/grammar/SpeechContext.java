/*
 * Mutable holder for a single context name, stored exactly as passed with no trimming or null
 * check.
 */
package com.solrelio.srmanager.grammar;

/**
 * Holds a context name; setContextName replaces it.
 */
public class SpeechContext {
    private String m_contextName;
    
    public SpeechContext(String contextName) {
        m_contextName = contextName;
    }
    
    public void setContextName(String contextName) {
        m_contextName = contextName;
    }
    
    public String getContextName() {
        return m_contextName;
    }

}

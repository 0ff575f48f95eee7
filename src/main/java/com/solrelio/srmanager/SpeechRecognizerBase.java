/*
 * Provides the shared state and bookkeeping for speech recognizers: identity, availability, a
 * capability set, a context list and a list of notification listeners. Subclasses report results
 * through the protected notify methods. Each of these takes a snapshot of the listeners and calls
 * every one in order. Changes to contexts and listeners are synchronized on the instance, while
 * notification runs outside that lock on the copied list.
 */
package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechContext;
import com.solrelio.srmanager.grammar.SpeechGrammarRule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class SpeechRecognizerBase implements  ISpeechRecognizer
{
    protected int m_id;
    protected boolean m_isAvailable;
    protected String m_name;
    protected Set<ERecognizerCapability> m_capability;
    protected List<SpeechContext> m_contexts;
    protected ArrayList<ISpeechRecognizerNotification> m_listeners;
    
    public SpeechRecognizerBase(int id, String name, Set<ERecognizerCapability> capability) {
        
        m_id = id;
        m_name = name;
        m_isAvailable = true;
        // A null capability set becomes an empty, mutable EnumSet, so subclasses can add to it; a
        // non-null set is kept as passed, not copied.
        m_capability = capability == null ? EnumSet.noneOf(ERecognizerCapability.class) : capability;
        m_contexts = new ArrayList<SpeechContext>(); 
        m_listeners = new ArrayList<ISpeechRecognizerNotification>();
        
    }
    
    @Override
    public int getRecognizerID() {
        return m_id;
    }

    @Override
    public String getRecognizerName() {
        return m_name;
    }

    @Override
    public Set<ERecognizerCapability> getCapability() {
        // Returns the stored set itself, so changes made through it affect this recognizer.
        return m_capability;
    }

    @Override
    public synchronized void addContext(SpeechContext context) {
        
        // Duplicates, judged by equals, are ignored, so a context is held at most once and
        // removeContext drops its single entry.
        if(!m_contexts.contains(context)) {
            m_contexts.add(context);
        }
    }

    @Override
    public synchronized void removeContext(SpeechContext context) {
        
        m_contexts.remove(context);
    }

    @Override
    public synchronized void clearContext() {
        
        m_contexts.clear();
        
    }

    @Override
    public synchronized  void registerSpeechRecognizerNotification(ISpeechRecognizerNotification listener) {
        // Same at-most-once rule as contexts, so a listener registered twice is still called once
        // per notification.
        if(!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    @Override
    public synchronized  void unregisterSpeechRecognizerNotification(ISpeechRecognizerNotification listener) {
        
        m_listeners.remove(listener);
    }
    
    @Override
    public boolean isRecognizerAvailable() {
     
        return m_isAvailable;
    }
    
    /**
     * Copies under the lock so notification loops iterate a stable list; a listener that registers
     * or unregisters during a callback affects only later notifications.
     */
    protected synchronized List<ISpeechRecognizerNotification> getListeners() {
        
        return new ArrayList<ISpeechRecognizerNotification>(m_listeners);
    }
    
    private void checkProbability(double probability) {
        // Accepts (0, 1]: 0.5 and 1.0 pass, while 0 and 1.01 throw. The notify methods call this
        // first, so no listener is called for a rejected value.
        if(probability <= 0 || probability > 1) {
             throw new IllegalArgumentException("Probability must be in the (0, 1] range, the passed is " + probability);
        }
    }
    
    protected void notifyPhraseRecognized(int phraseID, double probability) {
        
        checkProbability(probability);

        List <ISpeechRecognizerNotification> listeners = getListeners();
        
        for(ISpeechRecognizerNotification listener : listeners) {
            listener.onPhraseRecognized(phraseID, probability);
        }
    }

    protected void notifyWakeupWordRecognized(double probability) {
        
        checkProbability(probability);
        
        List <ISpeechRecognizerNotification> listeners = getListeners();
        
        for(ISpeechRecognizerNotification listener : listeners) {
            listener.onWakeupWordRecognized(probability);
        }
    }

    protected void notifyRuleRecognized(SpeechGrammarRule rule, double probability) {
        
        checkProbability(probability);
        
        List <ISpeechRecognizerNotification> listeners = getListeners();
        
        for(ISpeechRecognizerNotification listener : listeners) {
            listener.onRuleRecognized(rule, probability);
        }
    }

    /**
     * Free speech results and errors carry no probability, so they skip the range check.
     */
    protected void notifyFreeSpeechRecognized(String speechData) {

        List <ISpeechRecognizerNotification> listeners = getListeners();
        
        for(ISpeechRecognizerNotification listener : listeners) {
            listener.onFreeSpeechRecognized(speechData);
        }
    }

    protected void notifyRecognizerError(ERecognizerErrorCode errorCode, String errorDescription) {

        List <ISpeechRecognizerNotification> listeners = getListeners();
        
        for(ISpeechRecognizerNotification listener : listeners) {
            listener.onRecognizerError(errorCode, errorDescription);
        }
    }
}

/*
 * A recognizer registered under a fixed name that advertises the cloud grammar capability. It
 * reports the cloud grammar recognizer as unavailable and not listening, with a change count of 0.
 * Its listening, grammar and lifecycle calls have empty bodies, apart from stopListening, which
 * logs at debug level.
 */
package com.solrelio.srmanager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.srmanager.grammar.SpeechGrammarCloud;

class SpeechRecognizerSpeaktoit extends SpeechRecognizerBase implements ICloudGrammarRecognizer{

    private static final String TAG = "SpeechRecognSpeaktoit";
    private static final String NAME = "SpeechRecognSpeaktoit";
    
    public SpeechRecognizerSpeaktoit(int id) {
        
        super(id, NAME, null);

        // Passing null to the base constructor gives a fresh mutable EnumSet, which is why add
        // works here.
        m_capability.add(ERecognizerCapability.RC_CloudGrammar);

        m_isAvailable = true;
    }
    
    public void init() {
        
    }
    
    public void terminate() {
        
    }
    
    @Override
    public void stopListening() {

        MCSLogger.log(MCSLogger.eDebug, TAG, "stopListening");
    }
    
    @Override
    public void clearGrammar() {
    }

    @Override
    public boolean isCloudGrammarRecognizerAvailable() {
        return false;
    }

    @Override
    public void startCloudGrammarListening() {
    }

    @Override
    public void stopCloudGrammarListening() {
    }

    @Override
    public boolean isCloudGrammarListening() {
        return false;
    }

    @Override
    public void setGrammar(SpeechGrammarCloud grammar) {
    }

    @Override
    public int getCloudGrammarChangeCount() {
        return 0;
    }

    @Override
    public void setCloudGrammarChangeCount(int changeCount) {
    }
}

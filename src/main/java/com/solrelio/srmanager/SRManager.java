/*
 * Singleton that keeps registered speech grammars, expands local grammars into flat numbered
 * phrases for a phrase recognizer, and relays recognition results to registered listeners as
 * SpeechIntent objects. The lifecycle runs in order: configure, then start (prepares recognizers
 * and may begin wake-up word listening), then activate (stops wake-up listening and tries the
 * primary, then the secondary recognizer), then deactivate, then stop; start, stop, activate and
 * deactivate each throw IllegalStateException when called out of that order. Grammar edits bump
 * m_phraseChangeCount. On activation, a recognizer whose stored count differs has its phrase list
 * rebuilt, while edits made while active are pushed to the active recognizer at once. The private
 * m_listener receives recognizer callbacks and maps phrase IDs back to grammar data through
 * m_phrasesMap.
 */
package com.solrelio.srmanager;

import android.util.SparseArray;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.srmanager.grammar.EGrammarType;
import com.solrelio.srmanager.grammar.ESGGroupType;
import com.solrelio.srmanager.grammar.ESemanticInterpretType;
import com.solrelio.srmanager.grammar.GrammarItemTag;
import com.solrelio.srmanager.grammar.ISpeechGrammar;
import com.solrelio.srmanager.grammar.SpeechGrammarCloud;
import com.solrelio.srmanager.grammar.SpeechGrammarGroupItem;
import com.solrelio.srmanager.grammar.SpeechGrammarItem;
import com.solrelio.srmanager.grammar.SpeechGrammarLocal;
import com.solrelio.srmanager.grammar.SpeechGrammarRule;
import com.solrelio.srmanager.grammar.SpeechIntent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SRManager class provides simple API for integration of various speech recognition providers.
 */
public class SRManager {

    private static final String TAG = "SRManager";
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static SRManager m_instance = new SRManager();

    SRManagerConfig m_config = null;
    /**
     * Incremented by every addGrammar, removeGrammar and clearGrammars call; tryActivate compares
     * it with a recognizer's own stored count to tell whether that recognizer's phrase list is
     * stale.
     */
    int m_phraseChangeCount = 0;
    int m_cloudGrammarChangeCount = 0;
    int m_listenTimeout = 15;
    boolean m_isStarted = false;
    boolean m_isActive = false;
    
    ISpeechRecognizer m_currentRecognizer = null;
    SpeechGrammarCloud m_currentCloudGrammar = null;

    List<ISpeechStatusNotification> m_speechStatusNotifications = new ArrayList<ISpeechStatusNotification>();

    List<ISpeechRecognizedNotification> m_speechRecognizedNotifications = new ArrayList<ISpeechRecognizedNotification>();
    
    /**
     * Local and cloud grammars each sit in their own array and also in m_grammarsAll, all keyed by
     * the ID from addGrammar; the monitor of m_grammarsAll guards grammar and phrase edits.
     */
    SparseArray<ISpeechGrammar> m_grammarsLocal = new SparseArray<ISpeechGrammar>();
    SparseArray<ISpeechGrammar> m_grammarsCloud = new SparseArray<ISpeechGrammar>();
    SparseArray<ISpeechGrammar> m_grammarsAll = new SparseArray<ISpeechGrammar>();

    /**
     * Starts at -1 so the first grammar gets ID 0; IDs are never reused, not even after
     * removeGrammar or clearGrammars.
     */
    int m_grammarIndex = -1;
    /**
     * This collection keep index of grammar that contains phrase with specific ID
     */
    private SparseArray<SparseArray<SpeechPhrase>> m_phrasesMap = new SparseArray<SparseArray<SpeechPhrase>>();

    /**
     * Next phrase ID. It is reset to 1 when a phrase recognizer is reloaded and advanced for
     * every phrase built, including partial ones.
     */
    private int m_speechPhraseID;

    private SpeechRecognizerSpeaktoit m_srSpeakToIt;

    /**
     * Registered on whichever recognizer is currently active, so recognizer callbacks arrive here
     * and are forwarded to the SRManager listeners.
     */
    private ISpeechRecognizerNotification m_listener = new ISpeechRecognizerNotification() {

        @Override
        public void onFreeSpeechRecognized(String recognizedSpeech) {
        }

        @Override
        public void onRuleRecognized(SpeechGrammarRule recognizedRule, double confidence) {
        }

        @Override
        public void onPhraseRecognized(int recognizedPhraseID, double confidence) {
            // Scans each grammar's phrase map for the ID; the first grammar whose map holds it
            // supplies the text, parameters, rule and group name of the intent.
            SpeechIntent speechIntent = new SpeechIntent();
            boolean isFoundPhrase = false;
            for (int i = 0; i < m_phrasesMap.size(); i++) {
                SparseArray<SpeechPhrase> item = m_phrasesMap.valueAt(i);
                SpeechPhrase phrase = item.get(recognizedPhraseID);
                if (phrase != null) {
                    isFoundPhrase = true;
                    speechIntent.setParameters(phrase.getParameters());

                    speechIntent.setRecognizedText(phrase.getPhraseText());

                    SpeechGrammarRule rule = phrase.getRule();
                    speechIntent.setRuleID(rule.getRuleID());
                    speechIntent.setRuleName(rule.getRuleName());
                    speechIntent.setGroupName(phrase.getGroupName());
                    break; 
                }
            }

            // An ID missing from every map is only logged, and no recognized listener is called.
            if (!isFoundPhrase) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "ERROR: phrase not found, ID=" + recognizedPhraseID);
            } else {
                // Iterates a snapshot copy, so a listener may register or unregister during the
                // callback without disturbing the loop.
                for (ISpeechRecognizedNotification listener : getSpeechRecognizedNotifications()) {
                    listener.onIntentRecognized(speechIntent, confidence);
                }
            }
        }

        @Override
        public void onWakeupWordRecognized(double confidence) {
            for (ISpeechRecognizedNotification listener : getSpeechRecognizedNotifications()) {
                listener.onWakeupWordRecognized(confidence);
            }
        }

        @Override
        public void onRecognizerError(final ERecognizerErrorCode errCode,
                final String errMessage) {
            // Errors are only logged; m_isActive and the active recognizer are left unchanged.
            MCSLogger.log(MCSLogger.eError, TAG, "SR Recognizer ERROR (" + errCode + "): "
                    + errMessage);
        }
    };
    private SRManager() {
    }

    public static SRManager getInstance() {
        return m_instance;
    }
    
    /* Keep list of all registered SpeechStatusNotifications, so we can notify when recognizer status changes */
    public void registerStatusNotifications(ISpeechStatusNotification callback) {
        // Adding the same callback twice has no effect; the list's own monitor guards it against
        // concurrent changes.
        synchronized(m_speechStatusNotifications) {
            if(!m_speechStatusNotifications.contains(callback)) {
                m_speechStatusNotifications.add(callback);
            }
        }
    }
    public void unregisterStatusNotifications(ISpeechStatusNotification callback) {
        synchronized(m_speechStatusNotifications) {
            m_speechStatusNotifications.remove(callback);
        }
    }
    private List<ISpeechStatusNotification> getSpeechStatusNotifications(){
        List<ISpeechStatusNotification> notifications = null;
        synchronized(m_speechStatusNotifications) {
            // The copy is taken under the lock, so notifying loops run without holding it and
            // registrations made meanwhile don't affect a notification in progress.
            notifications = new ArrayList<ISpeechStatusNotification>(m_speechStatusNotifications);
        }
            
        return notifications;
    }
    
    /* Keep list of all registered SpeechRecognizedNotifications, so we can notify when recognition occurs */
    public void registerRecognizedNotifications(ISpeechRecognizedNotification callback) {
        synchronized (m_speechRecognizedNotifications) {
            if (!m_speechRecognizedNotifications.contains(callback)) {
                m_speechRecognizedNotifications.add(callback);
            }
        }
    }

    public void unregisterRecognizedNotifications(ISpeechRecognizedNotification callback) {
        synchronized (m_speechRecognizedNotifications) {
            m_speechRecognizedNotifications.remove(callback);
        }
    }

    private List<ISpeechRecognizedNotification> getSpeechRecognizedNotifications() {
        List<ISpeechRecognizedNotification> list = null;
        synchronized (m_speechRecognizedNotifications) {
            list = new ArrayList<ISpeechRecognizedNotification>(m_speechRecognizedNotifications);
        }
        return list;
    }
    /**
     * Adds new speech grammar to the speech manager.
     * 
     * @param grammar - speech grammar
     * @return grammar ID.
     */
    public int addGrammar(ISpeechGrammar grammar) {
        if (grammar == null) {
            throw new IllegalArgumentException("grammar cannot be null!");
        }
        synchronized (m_grammarsAll) {
            // The count and the index are advanced before the type check, so even a rejected
            // grammar consumes an ID and marks recognizers as stale.
            m_phraseChangeCount++;
            m_grammarIndex++;
            int id = m_grammarIndex;
            EGrammarType type = grammar.getGrammarType();
            // Both the declared type and the runtime class must agree; any other combination
            // throws UnsupportedOperationException.
            if (grammar instanceof SpeechGrammarLocal && type == EGrammarType.GT_LocalGrammar) {
                m_grammarsLocal.put(m_grammarIndex, grammar);
                // While active, the new phrases go straight to the active phrase recognizer,
                // numbered from the shared counter so they don't clash with those already loaded;
                // giving it the current change count keeps the next tryActivate on that recognizer
                // from rebuilding everything.
                if(isActive()) {
                    m_activePhraseRecognizer.setPhraseChangeCount(m_phraseChangeCount);

                    List<SpeechPhrase> phrases = extractPhrases((SpeechGrammarLocal)grammar);
                    SparseArray<SpeechPhrase> phraseMap = new SparseArray<SpeechPhrase>();
                    for (SpeechPhrase phrase : phrases) {
                        phraseMap.put(phrase.getID(), phrase);
                    }
                    m_activePhraseRecognizer.addPhrases(phrases);
                    m_phrasesMap.put(id, phraseMap); 
                }
            } else if (grammar instanceof SpeechGrammarCloud && type == EGrammarType.GT_CloudGrammar) {
                // Cloud grammars yield no phrases here; they are only stored.
                m_grammarsCloud.put(m_grammarIndex, grammar);
            } else {
                throw new UnsupportedOperationException("Unsupported grammar type: " + type);
            }
            m_grammarsAll.put(m_grammarIndex, grammar);
            
            return id;
        }
    }

    public void removeGrammar(int grammarID) {
        synchronized(m_grammarsAll) {
            // Bumped even when the ID is unknown, which makes recognizers rebuild their phrases on
            // their next activation.
            m_phraseChangeCount++;
            
            ISpeechGrammar grammar = m_grammarsAll.get(grammarID);
            if(grammar!=null) {
                m_grammarsAll.delete(grammarID);
                EGrammarType type = grammar.getGrammarType();
                if (type == EGrammarType.GT_CloudGrammar) {
                    m_grammarsCloud.delete(grammarID);
                } else if(type == EGrammarType.GT_LocalGrammar) {
                    SparseArray<SpeechPhrase> mapIdPhrase = m_phrasesMap.get(grammarID);
                    m_grammarsLocal.delete(grammarID);
                    
                    // While active, the grammar's phrase IDs are collected from its map and
                    // removed from the recognizer; the map entry itself is dropped either way.
                    if(grammar instanceof SpeechGrammarLocal && m_isActive){
                        m_activePhraseRecognizer.setPhraseChangeCount(m_phraseChangeCount);
                        
                        List<Integer> keysToDelete = new ArrayList<Integer>();
                        for(int i=0; i<mapIdPhrase.size(); i++) {
                            keysToDelete.add(mapIdPhrase.keyAt(i));
                        }
                        m_activePhraseRecognizer.removePhrases(keysToDelete);
                    }
                    m_phrasesMap.remove(grammarID);
                } else {
                    throw new UnsupportedOperationException("Unsupported grammar type: " + type);
                }
            }
        }
    }

    public boolean clearGrammars() {
        synchronized(m_grammarsAll) {
            m_phraseChangeCount++;
    
            // The result is true only when no grammar was registered before the call.
            int count = m_grammarsAll.size();
            
            m_grammarsAll.clear();
            m_grammarsCloud.clear();
            m_grammarsLocal.clear();
            m_phrasesMap.clear();
    
            // The active recognizer is emptied at once; an inactive one is rebuilt on its next
            // activation because its stored count now differs.
            if(m_isActive){
                m_activePhraseRecognizer.setPhraseChangeCount(m_phraseChangeCount);
                m_activePhraseRecognizer.clearAllPhrases();
            }
            
            return count == 0;
        }
    }

    /**
     * Configure SRManager
     * 
     * @param config
     *            SRManagerConfig
     * @throws IllegalArgumentException
     *             if config is null
     */
    public void configure(SRManagerConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }
        m_config = config;
        // Recognizers are prepared again at once only while started; otherwise the new config
        // takes effect in start.
        if (m_isStarted) {
            RecognizerManager.getInstance().prepareRecognizers(m_config);
        }
    }

    public boolean isStopped() {
        return !m_isStarted;
    }

    public boolean start() {
        if (m_isStarted) {
            throw new IllegalStateException("SRManager is already started!");
        }

        if (m_config == null) {
            throw new IllegalStateException(
                    "SRManager must be configured before it is started!");
        }
        
        m_isWakeupWordListening = false;
        
        // Recognizers are prepared from the current config on each start.
        RecognizerManager.getInstance().prepareRecognizers(m_config);
        
        m_isStarted = true;
        
        // Wake-up listening begins only after m_isStarted is set, so if activateWakupWord throws
        // because no wake-up recognizer is registered, the manager stays started.
        if (m_config.getAllowWakeupWordActivate()) {
            activateWakupWord();
        }
       

        return m_isStarted;
    }

    public boolean stop() {
        if (m_isActive) {
            throw new IllegalStateException("SRManager must be deactivated first before it is stoped!");
        }
        
        if (!m_isStarted) {
            throw new IllegalStateException("SRManager is not started!");
        }
        
        RecognizerManager.getInstance();
        // Wake-up listening is stopped only if it is still running, since activate already stops
        // it.
        if (m_isWakeupWordListening) {
            deactivateWakupWord();
        }

        m_isWakeupWordListening = false;
        m_isStarted = false;
        
        return !m_isStarted;
    }

    public boolean isActive() {
        return m_isActive;
    }

    public boolean activate() {
        if (m_isActive) {
            throw new IllegalStateException("SRManager is already active!");
        }

        if (!m_isStarted) {
            throw new IllegalStateException(
                    "SRManager must be started first before it is actived!");
        }

        // In wake-up mode m_activeSpeechRecognizer holds the wake-up recognizer, so it is stopped
        // and its listener removed before the field is reset and reused.
        if (m_isWakeupWordListening) {
            deactivateWakupWord();
        }

        m_activeSpeechRecognizer = null;
        boolean isSuccess = false;
        RecognizerManager rm = RecognizerManager.getInstance();
        
        // The secondary recognizer is tried only when the primary is null or fails to activate.
        if (tryActivate(rm.getPrimiaryRecognizer())) {
            isSuccess = true;
        } else if (tryActivate(rm.getSecondaryRecognizer())) {
            isSuccess = true;
        }

        if (!isSuccess) {
            MCSLogger.log(MCSLogger.eError, TAG, "Error activating recognizer!");
            notifyNoSpeechRecognizerActivated();
        }

        // The active state follows whether tryActivate installed a recognizer; on failure
        // listeners have already received onRecognizerActivationFailed.
        m_isActive = m_activeSpeechRecognizer != null;

        if (m_isActive) {
            for (ISpeechStatusNotification listener : getSpeechStatusNotifications()) {
                // Listeners receive the active timeout from the config.
                listener.onSRActivated(m_config.getActiveTimeout());
            }
        }
        return m_isActive;
    }
 

    private void deactivateWakupWord() {
        // Acts only when the current recognizer implements IWakeUpWordRecognizer; the flag is
        // cleared either way.
        if (m_activeSpeechRecognizer != null && 
                m_activeSpeechRecognizer instanceof IWakeUpWordRecognizer) {
            m_activeSpeechRecognizer.unregisterSpeechRecognizerNotification(m_listener);
            m_activeSpeechRecognizer.stopListening();
        }
        m_isWakeupWordListening = false;
    }

    private void notifyNoSpeechRecognizerActivated() {
        for (ISpeechStatusNotification listener : getSpeechStatusNotifications()) {
            listener.onRecognizerActivationFailed();
        }
    }

    private ISpeechRecognizer m_activeSpeechRecognizer;
    private boolean m_isWakeupWordListening;
    private IPhraseRecognizer m_activePhraseRecognizer;

    /**
     * Returns true only for a phrase recognizer that reports itself available; a null recognizer,
     * or one lacking a matching capability and interface, yields false.
     */
    private boolean tryActivate(ISpeechRecognizer speechRecognizer) {
        if (speechRecognizer == null) {
            return false;
        }
        boolean isSuccess = false;
        if (speechRecognizer.getCapability().contains(ERecognizerCapability.RC_CloudGrammar)
                && speechRecognizer instanceof ICloudGrammarRecognizer) { // Cloud Grammar based
            if (!((ICloudGrammarRecognizer)speechRecognizer).isCloudGrammarRecognizerAvailable()) {
                return false;
            }
        } else if (speechRecognizer.getCapability().contains(ERecognizerCapability.RC_Phrases)
                && speechRecognizer instanceof IPhraseRecognizer) {//Phrase based
            IPhraseRecognizer phraseRecognizer = (IPhraseRecognizer)speechRecognizer;
            if (phraseRecognizer.isPhraseRecongizerAvailable()) { 
                synchronized(m_grammarsAll) {
                    // The phrase list is rebuilt only when the recognizer's count differs from
                    // m_phraseChangeCount. Phrase IDs restart at 1, the recognizer is emptied, and
                    // every local grammar is re-extracted in key order, refreshing its
                    // m_phrasesMap entry before its phrases are added.
                    if(phraseRecognizer.getPhraseChangeCount() != m_phraseChangeCount) {
                        m_speechPhraseID = 1;
                        phraseRecognizer.clearAllPhrases();
            
                        for(int i=0;i<m_grammarsLocal.size();i++){
                            int id = m_grammarsLocal.keyAt(i);
                            List<SpeechPhrase> phrases = extractPhrases((SpeechGrammarLocal)m_grammarsLocal.valueAt(i));
                            
                            SparseArray<SpeechPhrase> phraseMap = new SparseArray<SpeechPhrase>();
                            for (SpeechPhrase phrase : phrases) {
                                phraseMap.put(phrase.getID(), phrase);
                            }
                            m_phrasesMap.put(id, phraseMap);
                            phraseRecognizer.addPhrases(phrases);
                        }
                           
                        phraseRecognizer.setPhraseChangeCount(m_phraseChangeCount);
                    }
                }

                // Any earlier recognizer stops delivering to m_listener before the new one is
                // registered.
                if (m_activeSpeechRecognizer != null) {
                    m_activeSpeechRecognizer.unregisterSpeechRecognizerNotification(m_listener);
                }
                m_activeSpeechRecognizer = speechRecognizer;
                m_activePhraseRecognizer = phraseRecognizer;

                if (m_activeSpeechRecognizer != null) {
                    m_activeSpeechRecognizer.registerSpeechRecognizerNotification(m_listener);
                }

                // Listening starts only after phrases are loaded and the listener is registered,
                // so the first result can be mapped back to a phrase.
                m_activePhraseRecognizer.startPhraseListening();
                isSuccess = true;
                notifyRecognizerActivated(EnumSet.of(ERecognizerCapability.RC_Phrases));
            } else {
                return false;
            }
        } else {
            return false;
        }

        return isSuccess;
    }

    /**
     * When a root rule is set only it is expanded, otherwise every rule is; each phrase then takes
     * the grammar's name as its group name, which onPhraseRecognized copies into the intent.
     */
    private List<SpeechPhrase> extractPhrases(SpeechGrammarLocal grammar) {
        List<SpeechGrammarRule> rules ;
        SpeechGrammarRule rootRule = grammar.getRootRule();
        if(rootRule != null){
            rules = new ArrayList<SpeechGrammarRule>(1);
            rules.add(rootRule);
        }else{
            rules = grammar.getRules();
        }
        
        List<SpeechPhrase> phrases = preparePhrases(rules, grammar.getInterpretType());
        for(SpeechPhrase phrase:phrases){
            phrase.setGroupName(grammar.getSpeechGrammarName());
        }
        return phrases;
    }

    /**
     * Each rule gets its own cycle-detection set. Every phrase it yields is tagged with the rule
     * and, when it carries a top-level parameter, with the grammar's interpretation type.
     */
    private List<SpeechPhrase> preparePhrases(List<SpeechGrammarRule> list, ESemanticInterpretType interpretType) {
        List<SpeechPhrase> phrases = new ArrayList<SpeechPhrase>();
        for (SpeechGrammarRule rule:list){
            
            HashSet<Integer> itemIds = new HashSet<Integer>();
            List<SpeechPhrase> rulePhrases = preparePhrases(rule.getItem(), itemIds);
            phrases.addAll(rulePhrases);
            for(SpeechPhrase phrase:rulePhrases){
                phrase.setRule(rule);
                SpeechParameter phraseParameters = phrase.getParameters();
                if (phraseParameters != null) {
                    phraseParameters.setInterpretType(interpretType);
                }
            }
        }
        return phrases;
    }

    /**
     * Recursively expands one grammar item into the phrases it can match: a leaf gives one phrase,
     * a one-of group the union of its children's phrases, a list group every in-order combination
     * of its children. Every phrase built, intermediate ones included, consumes an ID, so the
     * final IDs are not contiguous.
     */
    private List<SpeechPhrase> preparePhrases(SpeechGrammarItem item, HashSet<Integer> itemIds) {
        Integer itemID = item.getSpeechGrammarItemID();
        // itemIds holds only the IDs on the current descent path, and each is removed on return,
        // so a throw means an item's ID repeats among its own ancestors; the same ID in separate
        // branches is accepted.
        if(itemIds.contains(itemID)) {
            throw new IllegalStateException("There is a circular reference in speech grammar rules or duplicated item IDs!");
        }
        
        itemIds.add(itemID);
        
        List<SpeechPhrase> phrases = new ArrayList<SpeechPhrase>();
        
        GrammarItemTag phraseTag = item.getTag();
        String text;
        if (item instanceof SpeechGrammarGroupItem) {
            SpeechGrammarGroupItem groupItem = ((SpeechGrammarGroupItem)item);
            List<SpeechGrammarItem> items = groupItem.getChildItems();
            if(groupItem.getGroupType() == ESGGroupType.GT_OneOf) {
                for(SpeechGrammarItem el : items) {
                    phrases.addAll(preparePhrases(el, itemIds));
                }
            } else if(groupItem.getGroupType() == ESGGroupType.GT_List) {
                // The last child is split off because the combining helper works from the end of
                // the list backwards.
                if(items.size()>0){
                    List<SpeechGrammarItem> newItems = new ArrayList<SpeechGrammarItem>(items);
                    SpeechGrammarItem lastItem = newItems.remove(newItems.size()-1);
                    phrases = preparePhrases(newItems, lastItem, itemIds);
                }else{
                    // An empty list group yields one empty phrase, which vanishes when joined with
                    // neighbouring text.
                    text = "";
                    phrases.add(new SpeechPhrase(m_speechPhraseID++, text));
                }
            } else {
                throw new UnsupportedOperationException("Unsupported group type: " + groupItem.getGroupType());
            }
            // The group's tag then names or wraps the parameters of each phrase built below it.
            setParameters(phrases, phraseTag);
        } else {
            // A null phrase text is treated as empty, and the trimmed text serves both as the
            // phrase and as the value of any tagged parameter.
            text = item.getPhrase();
            if(text==null){
                text = "";
            }
            
            text = text.trim();
            
            SpeechPhrase phrase = new SpeechPhrase(m_speechPhraseID++, text.trim());
            
            phrases.add(phrase);
            
            setPhraseParameter(phrase, phraseTag, text);
        }
        itemIds.remove(itemID);
        
        return phrases;
    }

    /**
     * A phrase without a parameter gets one valued with its full text; a phrase that already has
     * one gets it nested under the group's tag.
     */
    private void setParameters(List<SpeechPhrase> phrases, GrammarItemTag tag) {
        for(SpeechPhrase phrase : phrases) {
            SpeechParameter parameter = phrase.getParameters();
            if(parameter == null){
                setPhraseParameter(phrase, tag, phrase.getPhraseText());
            }else{
                setPhraseParameter(phrase, tag, parameter);
            }
        }
    }

    private void setPhraseParameter(SpeechPhrase phrase, GrammarItemTag tag,
            SpeechParameter parameter) {
        // The parent starts with an empty value and is turned into a List. With no usable tag the
        // child parameter is attached unchanged. A temp parameter is dissolved and its children
        // become the parent's children directly, so tag cmd over items tagged action and device
        // gives cmd with children action and device, one level deep.
        SpeechParameter newParent = getSpeechParameter(tag, "");
        if(newParent!=null){
            newParent.setType(SpeechParameter.SpeechParameterType.List);
            List<SpeechParameter> newParentSubParams = newParent.getSubParameters();
            if(parameter.getIsTemp()) {
                newParentSubParams = parameter.getSubParameters();
                newParent.setChildren(newParentSubParams);
            } else {
                newParentSubParams.add(parameter);
            }
            phrase.setParameters(newParent);
            
        }else{
            phrase.setParameters(parameter);
        }
    }

    /**
     * Leaves the phrase without a parameter when the tag is missing or blank.
     */
    private void setPhraseParameter(SpeechPhrase phrase, GrammarItemTag tag, String text) {
        SpeechParameter parameter = getSpeechParameter(tag, text);
        if(parameter != null) {
            phrase.setParameters(parameter);
        }  
    }

    /**
     * Returns null when the tag or its text is null or blank after trimming; otherwise a Value
     * parameter named by the trimmed tag text and holding the given text.
     */
    private SpeechParameter getSpeechParameter(GrammarItemTag tag, String text) {
        SpeechParameter parameter = null;
        if(tag!=null){
            String tagText = tag.getText();
            
            if(tagText!=null){
                tagText = tagText.trim();
                if(tagText.length() > 0){
                    parameter = new SpeechParameter();
                    parameter.setType(SpeechParameter.SpeechParameterType.Value);
                    parameter.setValue(text);
                    parameter.setName(tagText);
                }
            }
        }
        
        return parameter;
    }

    /**
     * Builds the cross product of the phrases of items followed by lastItem, recursing on the
     * shortened list. Example with the counter at 1, items [A, a one-of of turn and switch] and
     * lastItem B on: B gives on as 1, A gives turn 2 and switch 3, then turn on 4 and switch on 5;
     * only 4 and 5 are returned.
     */
    private List<SpeechPhrase> preparePhrases(List<SpeechGrammarItem> items,
            SpeechGrammarItem lastItem, HashSet<Integer> itemIds) {
        List<SpeechPhrase> lastPhrases = preparePhrases(lastItem, itemIds);
        // Combine every phrase of the preceding items with every phrase of the last item
        if (items.size() != 0) {
            List<SpeechGrammarItem> newItems = new ArrayList<SpeechGrammarItem>(items);
            SpeechGrammarItem newLastItem = newItems.remove(newItems.size()-1);
            List<SpeechPhrase> newPhrases = preparePhrases(newItems, newLastItem, itemIds);
            
            // When the preceding items yield nothing, the last item's phrases are returned alone;
            // when the last item yields nothing, the preceding ones are, so an empty one-of group
            // doesn't wipe out the combination.
            if (newPhrases.size() != 0) {
                if (lastPhrases.size() == 0) {
                    return newPhrases;
                }
                List<SpeechPhrase> expandedPhrases = new ArrayList<SpeechPhrase>();
                for (SpeechPhrase newPhrase : newPhrases) {
                    for (SpeechPhrase lastPhrase : lastPhrases) {
                        
                        String newPhraseText = newPhrase.getPhraseText().trim();
                        String lastPhraseText = lastPhrase.getPhraseText().trim();
                        // Empty sides are skipped when joining, so no leading, trailing or double
                        // space appears.
                        if (newPhraseText.length() == 0) {
                            newPhraseText = lastPhraseText;
                        } else {
                            if (lastPhraseText.length()!=0) {
                                newPhraseText += " " + lastPhraseText;
                            }
                        }
                        SpeechPhrase phrase = new SpeechPhrase(m_speechPhraseID++, newPhraseText);
                        
                        SpeechParameter newParameter = newPhrase.getParameters();
                        SpeechParameter lastParameter = lastPhrase.getParameters();
                        // If only one side has a parameter, that same object is attached to the
                        // combined phrase; if both do, they are gathered into a temp parameter.
                        if (newParameter == null) {
                            phrase.setParameters(lastParameter);
                        } else  if(lastParameter == null) {
                        	phrase.setParameters(newParameter);
                        } else {
                            // A temp parameter collects a run of tagged items. Extending a copy
                            // of an existing temp keeps it flat, so tagged items A, B and C end
                            // up as one temp holding A, B and C rather than as nested temps, and
                            // the phrases that share the preceding temp don't share its children.
                            SpeechParameter tempParam = new SpeechParameter();
                            if(newParameter.getIsTemp()) {
                                tempParam.getSubParameters().addAll(newParameter.getSubParameters());
                            } else {
                                tempParam.getSubParameters().add(newParameter);
                            }
                            tempParam.getSubParameters().add(lastParameter);
                            tempParam.setIsTemp(true);
                            phrase.setParameters(tempParam);
                        }
                        expandedPhrases.add(phrase);
                    }
                }
                return expandedPhrases;
            }
        }
        return lastPhrases;
    }
  
    /**
     * The wake-up recognizer occupies m_activeSpeechRecognizer until activate replaces it. A
     * recognizer that doesn't implement IWakeUpWordRecognizer fails the cast with
     * ClassCastException, while null passes the cast and is rejected below.
     */
    private void activateWakupWord() {
        m_activeSpeechRecognizer = RecognizerManager.getInstance().getWakeupWordRecognizer();
        IWakeUpWordRecognizer wakeupWordRecognizer = (IWakeUpWordRecognizer) m_activeSpeechRecognizer;
        if(wakeupWordRecognizer==null){
            throw new IllegalStateException("Wakeup word recognizing activated but no IWakeUpWordRecognizer is registered!");
        }
        m_activeSpeechRecognizer.registerSpeechRecognizerNotification(m_listener);
        wakeupWordRecognizer.setWakeupWord(m_config.getWakeupWord());
        // Listeners are notified before listening starts, and the flag is set only after
        // startWakeupWordListening returns.
        notifyRecognizerActivated(EnumSet.of(ERecognizerCapability.RC_WakeupWord));
        wakeupWordRecognizer.startWakeupWordListening();
        m_isWakeupWordListening = true;
    }

    private void notifyRecognizerActivated(Set<ERecognizerCapability> capability) {
        for (ISpeechStatusNotification listener : getSpeechStatusNotifications()) {
            listener.onRecognizerActivated(capability);
        }
    }
  
    /**
     * The listener is detached and the field cleared before stopListening is called, so m_listener
     * gets no callbacks from the old recognizer while it stops. Status listeners are told while
     * isActive() still returns true, and wake-up listening is not resumed here.
     */
    public boolean deactivate() {

        if(!m_isActive) {
            throw new IllegalStateException("SRManager is not activated!");
        }
        ISpeechRecognizer oldRecognizer = m_activeSpeechRecognizer;
        if(m_activeSpeechRecognizer != null){
            m_activeSpeechRecognizer.unregisterSpeechRecognizerNotification(m_listener);
        }
        m_activeSpeechRecognizer = null;
        if (oldRecognizer != null) {
            oldRecognizer.stopListening();
        }
            
        for (ISpeechStatusNotification listener : getSpeechStatusNotifications()) {
            listener.onSRDeactivated();
        }
        
        m_isActive = false;

        return !m_isActive;
    
    }
}

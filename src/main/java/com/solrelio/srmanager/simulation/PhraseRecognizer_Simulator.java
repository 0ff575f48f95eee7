/*
 * Simulates a phrase recognizer with no audio input. Phrases are kept in memory keyed by their ID,
 * and listening is only a flag. A caller drives recognition by calling activatePhrase, which
 * reports the phrase through the base class notification path with full confidence. The
 * constructor marks the recognizer as phrase-capable and available at once.
 */
package com.solrelio.srmanager.simulation;

import android.util.SparseArray;

import com.solrelio.srmanager.ERecognizerCapability;
import com.solrelio.srmanager.IPhraseRecognizer;
import com.solrelio.srmanager.SpeechPhrase;
import com.solrelio.srmanager.SpeechRecognizerBase;

import java.util.LinkedList;
import java.util.List;

public class PhraseRecognizer_Simulator extends SpeechRecognizerBase implements IPhraseRecognizer {

    private static final String NAME = "PhraseRecognizer_Simulator";
    private static final String TAG = "PhraseRecognizer_Simulator";

    /**
     * Keyed by SpeechPhrase ID, so adding a phrase whose ID is already stored replaces the earlier
     * one. SparseArray keeps its keys sorted, which sets the order getPhrases returns.
     */
    private SparseArray<SpeechPhrase> m_allPhrases;
    /**
     * Stays -1 until a caller sets it; nothing in this class changes the count on its own.
     */
    private int m_phraseChangeCount = -1;
    private boolean m_isListening = false;

    public PhraseRecognizer_Simulator(int id) {
        super(id, NAME, null);
        m_allPhrases = new SparseArray<SpeechPhrase>();
        m_capability.add(ERecognizerCapability.RC_Phrases);
        m_isAvailable = true;
    }

    @Override
    public boolean isPhraseRecongizerAvailable() {
        return m_isAvailable;
    }

    @Override
    public boolean addPhrase(SpeechPhrase phrase) {
        boolean res = false;
        if(phrase != null) {
            res = true;
            m_allPhrases.put(phrase.getID(), phrase);
        }
        return res;
    }

    @Override
    public boolean addPhrases(List<SpeechPhrase> phrases) {
        boolean res = false;
        if(phrases != null) {
            res = true;
            for (SpeechPhrase phrase : phrases) {
                m_allPhrases.put(phrase.getID(), phrase);
            }
        }
        return res;
    }

    @Override
    public boolean removePhrase(int phraseId) {
        boolean res = true;
        if(m_allPhrases.get(phraseId) == null)
            res = false;
        m_allPhrases.remove(phraseId);
        return res;
    }

    @Override
    public boolean removePhrases(List<Integer> phraseIds) {
        // Counts how many of the requested IDs were present, and the result is true only if every
        // one was. For example, with phrase 3 stored, [3, 3] removes it on the first pass and
        // counts 1, so it returns false because the list has 2 entries.
        int res = 0;
        for(Integer id : phraseIds ) {
            if(m_allPhrases.get(id) != null) {
                ++res;
            }
            m_allPhrases.remove(id);
        }
        return res == phraseIds.size() ? true : false;
    }

    @Override
    public void clearAllPhrases() {
        m_allPhrases.clear();
    }

    @Override
    public void startPhraseListening() {
        m_isListening = true;
    }

    @Override
    public void stopPhraseListening() {
        m_isListening = false;
    }

    @Override
    public boolean isPhraseListening() {
        return m_isListening;
    }

    @Override
    public int getPhraseChangeCount() {
        return m_phraseChangeCount;
    }

    @Override
    public void setPhraseChangeCount(int count) {
        m_phraseChangeCount = count;
    }

    public List<SpeechPhrase> getPhrases() {
        List<SpeechPhrase> res = new LinkedList<SpeechPhrase>();
        for(int i = 0; i < m_allPhrases.size(); ++i) {
            res.add(m_allPhrases.valueAt(i));
        }
        return res;
    }

    @Override
    public void stopListening() {
        m_isListening = false;
    }

    public void activatePhrase(SpeechPhrase phrase) {
        // Fires regardless of the listening flag and whether the phrase was ever added, with
        // confidence fixed at 1.0.
        notifyPhraseRecognized(phrase.getID(), 1.0);
    }
}

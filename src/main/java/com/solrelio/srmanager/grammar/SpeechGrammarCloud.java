/*
 * Describes a grammar held remotely, identified by a non-empty ID plus a list of key/value access
 * properties. It always reports itself as a cloud grammar type.
 */
package com.solrelio.srmanager.grammar;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SpeechGrammarCloud implements ISpeechGrammar {
    private String m_speechGrammarID = null;
    private List<Pair<String, String>> m_accessProperties;

    public SpeechGrammarCloud(String speechGrammarID, List<Pair<String, String>> accessProperties) {
        if(speechGrammarID == null) {
            throw new IllegalArgumentException("SpeechGrammarCloud cannot be null");
        }

        // Trimming happens before the empty check, so an all-space ID is rejected too.
        m_speechGrammarID = speechGrammarID.trim();
        if(m_speechGrammarID.isEmpty()) {
            throw new IllegalArgumentException("SpeechGrammarCloud cannot be empty");
        }

        if(accessProperties == null) {
            // A null list becomes an empty one, so getAccessProperties never returns null.
            accessProperties = new ArrayList<Pair<String, String>>();
        }

        // The caller's list is kept by reference; later changes to it show through the getter.
        m_accessProperties = accessProperties;
    }

    public String getSpeechGrammarID() {
        return m_speechGrammarID;
    }

    public List<Pair<String, String>> getAccessProperties() {
        return m_accessProperties;
    }

    @Override
    public EGrammarType getGrammarType() {
        return EGrammarType.GT_CloudGrammar;
    }
}

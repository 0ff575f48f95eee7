/*
 * Holds a parsed grammar: a name, its rules keyed by integer rule ID, a root rule and a semantic
 * interpretation type. The parser adds every rule first and only then calls setRootRule, because
 * the root is looked up by ID among rules already added. The rule-table methods are synchronized
 * on the instance.
 */
package com.solrelio.srmanager.grammar;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SpeechGrammarLocal implements ISpeechGrammar {
    private String m_speechGrammarName = null;

    private SparseArray<SpeechGrammarRule> m_rules;

    private SpeechGrammarRule m_rootRule = null;

    /**
     * Defaults to literal interpretation; the parser overwrites it with the tag-format it read.
     */
    private ESemanticInterpretType m_interpretType = ESemanticInterpretType.ESI_Literals;

    public SpeechGrammarLocal(String speechGrammarName) {
        if (speechGrammarName == null) {
            throw new IllegalArgumentException("speechGrammarName cannot be null");
        }

        // The emptiness check runs before trimming, so an all-space name is accepted and stored as
        // "".
        if (speechGrammarName.isEmpty()) {
            throw new IllegalArgumentException("speechGrammarName cannot be empty");
        }

        m_speechGrammarName = speechGrammarName.trim();
        m_rules = new SparseArray<SpeechGrammarRule>();
    }

    public String getSpeechGrammarName() {
        return m_speechGrammarName;
    }

    @Override
    public EGrammarType getGrammarType() {
        return EGrammarType.GT_LocalGrammar;
    }

    /**
     * Returns null when no rule has that ID.
     */
    public synchronized SpeechGrammarRule findRuleByID(int ruleID) {
        return m_rules.get(ruleID);
    }

    /**
     * An existing rule with the same ID is kept and false returned; nothing is replaced.
     */
    public synchronized boolean addGrammarRule(SpeechGrammarRule speechGrammarRule) {
        boolean result = false;
        int ruleID = speechGrammarRule.getRuleID();

        if (m_rules.get(ruleID) == null) {
            m_rules.put(ruleID, speechGrammarRule);
            result = true;
        }
        return result;
    }

    public synchronized boolean removeGrammarRule(int ruleID) {
        boolean result = false;

        if (m_rules.get(ruleID) != null) {
            m_rules.delete(ruleID);
            result = true;
        }
        return result;
    }

    /**
     * Returns a new list, ordered by ascending rule ID because SparseArray keeps its keys sorted.
     */
    public synchronized List<SpeechGrammarRule> getRules() {
        int rulesCount = m_rules.size();
        List<SpeechGrammarRule> result = new ArrayList<SpeechGrammarRule>(rulesCount);
        for (int i = 0; i < rulesCount; ++i) {
            result.add(m_rules.valueAt(i));
        }
        return result;
    }

    /**
     * If the ID is not in the table, the root rule becomes null.
     */
    public void setRootRule(int ruleID) {
        m_rootRule = findRuleByID(ruleID);
    }

    public SpeechGrammarRule getRootRule() {
        return m_rootRule;
    }

    public ESemanticInterpretType getInterpretType() {
        return m_interpretType;
    }

    public void setInterpretType(ESemanticInterpretType interpretType) {
        this.m_interpretType = interpretType;
    }
}

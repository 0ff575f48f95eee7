/*
 * Grammar item that holds an ordered list of child items; the group type defaults to a list, and
 * the parser switches it to one-of for one-of elements.
 */
package com.solrelio.srmanager.grammar;

import java.util.ArrayList;
import java.util.List;

public class SpeechGrammarGroupItem extends SpeechGrammarItem {
    private ESGGroupType m_groupType = ESGGroupType.GT_List;
    private List<SpeechGrammarItem> m_childItems = new ArrayList<SpeechGrammarItem>();

    public ESGGroupType getGroupType() {
        return m_groupType;
    }

    public void setGroupType(ESGGroupType groupType) {
        this.m_groupType = groupType;
    }

    /**
     * Returns the live list; the parser fills a group by adding to it directly.
     */
    public List<SpeechGrammarItem> getChildItems() {
        return m_childItems;
    }
}

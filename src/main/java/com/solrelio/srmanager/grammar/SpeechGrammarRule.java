/*
 * A named grammar rule with a numeric ID, a top grammar item and a public flag. The parser assigns
 * the ID from its shared counter, uses the XML id attribute as the name, and marks the rule public
 * when its scope attribute equals "public" ignoring case. The class is parcelable, with its item
 * written as a nested parcelable.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeechGrammarRule implements Parcelable {
    /**
     * -1 marks a rule created by the no-argument constructor before an ID is set.
     */
    private int m_ruleID = -1;
    private String m_ruleName = null;
    private SpeechGrammarItem m_item = null;
    private boolean m_isPublic = false;

    public SpeechGrammarRule() {
    }

    public SpeechGrammarRule(int ruleID, String ruleName) {
        this.m_ruleID = ruleID;
        this.m_ruleName = ruleName;
    }

    public int getRuleID() {
        return m_ruleID;
    }

    public void setRuleID(int ruleID) {
        this.m_ruleID = ruleID;
    }

    public String getRuleName() {
        return m_ruleName;
    }

    public void setRuleName(String ruleName) {
        this.m_ruleName = ruleName;
    }

    public SpeechGrammarItem getItem() {
        return m_item;
    }

    public void setItem(SpeechGrammarItem item) {
        this.m_item = item;
    }

    public boolean IsPublic() {
        return m_isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.m_isPublic = isPublic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.m_ruleID);
        dest.writeString(this.m_ruleName);
        dest.writeParcelable(this.m_item, flags);
        // The boolean is stored as a byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.m_isPublic ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads follow the write order: ID, name, item, then the public flag byte.
     */
    protected SpeechGrammarRule(Parcel in) {
        this.m_ruleID = in.readInt();
        this.m_ruleName = in.readString();
        this.m_item = in.readParcelable(SpeechGrammarItem.class.getClassLoader());
        this.m_isPublic = in.readByte() != 0;
    }

    public static final Creator<SpeechGrammarRule> CREATOR = new Creator<SpeechGrammarRule>() {
        @Override
        public SpeechGrammarRule createFromParcel(Parcel source) {
            return new SpeechGrammarRule(source);
        }

        @Override
        public SpeechGrammarRule[] newArray(int size) {
            return new SpeechGrammarRule[size];
        }
    };
}

/*
 * One node of a grammar tree: a phrase with an ID, the owning rule's ID, repeat settings, an
 * optional output parameter and an optional semantic tag. The parser gives text nodes a trimmed
 * phrase and tag-only items an empty phrase, and takes IDs from the same counter it uses for
 * rules. The class is parcelable, writing and reading its own fields in a fixed order.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeechGrammarItem implements Parcelable {
    /**
     * -1 means no ID has been assigned yet.
     */
    private int m_speechGrammarItemID = -1;
    /**
     * Stays -1 except on a rule's top item, which the parser updates after creating the rule.
     */
    private int m_parentRuleID = -1;
    /**
     * Null here distinguishes group items, which never get a phrase from the parser, from tag-only
     * items with "".
     */
    private String m_phrase = null;
    /**
     * The parser never changes these, so every parsed item repeats exactly once.
     */
    private ESGRepeatType m_repeatType = ESGRepeatType.RT_One;
    private int m_repeatCount = 1;
    private String m_outParam = null;
    private GrammarItemTag m_tag = null;

    public SpeechGrammarItem() {

    }

    public int getSpeechGrammarItemID() {
        return m_speechGrammarItemID;
    }

    public void setSpeechGrammarItemID(int speechGrammarItemID) {
        this.m_speechGrammarItemID = speechGrammarItemID;
    }

    public int getParentRuleID() {
        return m_parentRuleID;
    }

    public void setParentRuleID(int parentRuleID) {
        this.m_parentRuleID = parentRuleID;
    }

    public String getPhrase() {
        return m_phrase;
    }

    public void setPhrase(String phrase) {
        this.m_phrase = phrase;
    }

    public ESGRepeatType getRepeatType() {
        return m_repeatType;
    }

    public void setRepeatType(ESGRepeatType repeatType) {
        this.m_repeatType = repeatType;
    }

    public int getRepeatCount() {
        return m_repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.m_repeatCount = repeatCount;
    }

    public String getOutParam() {
        return m_outParam;
    }

    public void setOutParam(String outParam) {
        this.m_outParam = outParam;
    }

    public GrammarItemTag getTag() {
        return m_tag;
    }

    public void setTag(GrammarItemTag tag) {
        this.m_tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.m_speechGrammarItemID);
        dest.writeInt(this.m_parentRuleID);
        dest.writeString(this.m_phrase);
        // Null repeat type is encoded as -1 and decoded back to null in the Parcel constructor.
        dest.writeInt(this.m_repeatType == null ? -1 : this.m_repeatType.ordinal());
        dest.writeInt(this.m_repeatCount);
        dest.writeString(this.m_outParam);
        // The tag may be null; it is written as a nested parcelable and read back with
        // readParcelable.
        dest.writeParcelable(this.m_tag, flags);
    }

    /**
     * Field reads mirror writeToParcel's order one for one; reordering either side corrupts every
     * later field.
     */
    protected SpeechGrammarItem(Parcel in) {
        this.m_speechGrammarItemID = in.readInt();
        this.m_parentRuleID = in.readInt();
        this.m_phrase = in.readString();
        int tmpRepeatType = in.readInt();
        this.m_repeatType = tmpRepeatType == -1 ? null : ESGRepeatType.values()[tmpRepeatType];
        this.m_repeatCount = in.readInt();
        this.m_outParam = in.readString();
        // GrammarItemTag's class loader is passed so the nested tag's class can be found when
        // unparcelling.
        this.m_tag = in.readParcelable(GrammarItemTag.class.getClassLoader());
    }

    public static final Creator<SpeechGrammarItem> CREATOR = new Creator<SpeechGrammarItem>() {
        @Override
        public SpeechGrammarItem createFromParcel(Parcel source) {
            return new SpeechGrammarItem(source);
        }

        @Override
        public SpeechGrammarItem[] newArray(int size) {
            return new SpeechGrammarItem[size];
        }
    };
}

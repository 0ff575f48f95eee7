/*
 * Carries the semantic tag attached to a grammar item: the tag text, the name of the rule it was
 * found in, and an interpretation type. It is parcelable so it can travel inside SpeechGrammarItem
 * parcels; the grammar parser builds tags through the two-argument constructor with trimmed tag
 * text and the enclosing rule id.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

public class GrammarItemTag implements Parcelable {
    private String m_text;
    private String m_ruleName;
    private ESemanticInterpretType m_interpretType;

    public GrammarItemTag()
    {
        // Only the text gets a default; the rule name and interpretation type stay null.
        m_text = "";
    }

    public GrammarItemTag(String text, String ruleName)
    {
        m_text = text;
        m_ruleName = ruleName;
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        this.m_text = text;
    }

    public String getRuleName() {
        return m_ruleName;
    }

    public void setRuleName(String ruleName) {
        this.m_ruleName = ruleName;
    }

    public ESemanticInterpretType getInterpretType() {
        return m_interpretType;
    }

    public void setInterpretType(ESemanticInterpretType interpretType) {
        this.m_interpretType = interpretType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.m_text);
        dest.writeString(this.m_ruleName);
        // A null type is written as -1, because an ordinal cannot express null.
        dest.writeInt(this.m_interpretType == null ? -1 : this.m_interpretType.ordinal());
    }

    /**
     * Reads must follow exactly the order writeToParcel uses: text, rule name, then the type int.
     */
    protected GrammarItemTag(Parcel in) {
        this.m_text = in.readString();
        this.m_ruleName = in.readString();
        int tmpInterpretType = in.readInt();
        // The int is used as an index into values(), so the enum's declaration order must match on
        // both writing and reading sides.
        this.m_interpretType = tmpInterpretType == -1 ? null : ESemanticInterpretType.values()[tmpInterpretType];
    }

    public static final Creator<GrammarItemTag> CREATOR = new Creator<GrammarItemTag>() {
        @Override
        public GrammarItemTag createFromParcel(Parcel source) {
            return new GrammarItemTag(source);
        }

        @Override
        public GrammarItemTag[] newArray(int size) {
            return new GrammarItemTag[size];
        }
    };
}

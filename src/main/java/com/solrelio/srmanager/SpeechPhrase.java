/*
 * Carries one recognizable phrase and lets it cross process boundaries as a Parcelable. A phrase
 * holds a numeric ID, display text, an optional parameter tree, a grammar rule, a group name and
 * an action tag. The no-argument constructor gives ID -1 and empty text. The two-argument
 * constructor turns null text into an empty string. setPhraseText instead throws for null or blank
 * text, so "   " is rejected there but accepted through the constructor.
 */
package com.solrelio.srmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.grammar.SpeechGrammarRule;

import java.io.Serializable;

public class SpeechPhrase implements Parcelable, Serializable {

    private int m_phraseID;
    private String m_phraseText;
    private SpeechParameter m_parameters = null;
    private SpeechGrammarRule m_rule = null;
    private String m_groupName;
    private String m_actionTag;
    
    public SpeechPhrase() {
        
        m_phraseID = -1;
        m_phraseText = "";
    }
    
    public SpeechPhrase(int phraseID, String text) {
        
        m_phraseID = phraseID;
        m_phraseText = (text == null ? "" : text);
    }
    
    public int getID() {
        return m_phraseID;
    }

    public void setID(int id) {
        this.m_phraseID = id;
    }

    public String getPhraseText() {
        return m_phraseText;
    }

    public void setPhraseText(String phraseText) {
        if(phraseText == null || phraseText.trim().isEmpty()) {
            throw new IllegalArgumentException("Text cannot be null or empty!");
        }
        this.m_phraseText = phraseText;
    }

    public SpeechParameter getParameters() {
        return m_parameters;
    }

    public void setParameters(SpeechParameter parameters) {
        this.m_parameters = parameters;
    }

    public SpeechGrammarRule getRule() {
        return m_rule;
    }

    public void setRule(SpeechGrammarRule rule) {
        this.m_rule = rule;
    }
    
    public void setGroupName(String groupName) {
        m_groupName = groupName;
    }
    
    public String getGroupName() {
        return m_groupName;
    }
    
    public void setActionTag(String tag) {
        m_actionTag = tag;
    }
    
    public String getActionTag() {
        return m_actionTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(m_phraseID);
        out.writeString(m_phraseText);
        out.writeString(m_groupName);
        out.writeParcelable(m_parameters, flags);
        out.writeParcelable(m_rule, flags);
    }

    protected SpeechPhrase(Parcel in) {
        this.m_phraseID = in.readInt();
        this.m_phraseText = in.readString();
        this.m_groupName = in.readString();
        this.m_parameters = in.readParcelable(SpeechParameter.class.getClassLoader());
        this.m_rule = in.readParcelable(SpeechGrammarRule.class.getClassLoader());
    }

    public static final Creator<SpeechPhrase> CREATOR = new Creator<SpeechPhrase>() {
        @Override
        public SpeechPhrase createFromParcel(Parcel source) {
            return new SpeechPhrase(source);
        }

        @Override
        public SpeechPhrase[] newArray(int size) {
            return new SpeechPhrase[size];
        }
    };

    /**
     * Lists and logs that print a phrase show its text.
     */
    @Override
    public String toString() {
        return getPhraseText();
        
    }
}

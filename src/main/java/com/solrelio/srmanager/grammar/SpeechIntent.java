/*
 * Holds the result of matching recognized speech against a grammar rule (rule ID and name, group
 * name, recognized text, a parameter object, and incoming and outgoing context lists) and lets it
 * travel as an Android Parcelable. Plain setters fill it and writeToParcel flattens the fields in
 * a fixed order. CREATOR rebuilds an instance through the protected Parcel constructor, which must
 * read the fields back in exactly that order.
 */
package com.solrelio.srmanager.grammar;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.SpeechParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for intent information, produced as a result of intent processing. Each intent consist of
 * rule ID and name, group name, recognized text, context in/out and parameters
 */
public class SpeechIntent implements Parcelable {
    // region Attributes declarations
    private int                      m_ruleID;
    private String                   m_ruleName;
    private String                   m_recognizedText;
    private SpeechParameter          m_parameters;

    /**
     * Context lists are kept by reference: the setters store the caller's list and the getters
     * return that same list, not a copy.
     */
    private List<SpeechContext>      m_contextIn;
    private List<SpeechContext>      m_contextOut;
    private String                   m_groupName;
    // endregion

    // region Properties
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

    public String getRecognizedText() {
        return m_recognizedText;
    }

    public void setRecognizedText(String recognizedText) {
        this.m_recognizedText = recognizedText;
    }

    public SpeechParameter getParameters() {
        return m_parameters;
    }

    public void setParameters(SpeechParameter parameters) {
        this.m_parameters = parameters;
    }

    public List<SpeechContext> getContextIn() {
        return m_contextIn;
    }

    public void setContextIn(List<SpeechContext> contextIn) {
        this.m_contextIn = contextIn;
    }

    public List<SpeechContext> getContextOut() {
        return m_contextOut;
    }

    public void setContextOut(List<SpeechContext> contextOut) {
        this.m_contextOut = contextOut;
    }

    public void setGroupName(String groupName) {
        this.m_groupName = groupName;
    }

    public String getGroupName() {
        return m_groupName;
    }
    // endregion

    // region Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format: int, ruleName, recognizedText, groupName,
        // parameters, contextIn, contextOut. The Parcel constructor reads them back by position,
        // so reordering either side alone shifts every later value.
        dest.writeInt(m_ruleID);
        dest.writeString(m_ruleName);
        dest.writeString(m_recognizedText);
        dest.writeString(m_groupName);
        dest.writeParcelable(m_parameters, flags);
        dest.writeList(m_contextIn);
        dest.writeList(m_contextOut);
    }

    public static final Creator<SpeechIntent> CREATOR = new Creator<SpeechIntent>() {
        @Override
        public SpeechIntent createFromParcel(Parcel in) {
            return new SpeechIntent(in);
        }

        @Override
        public SpeechIntent[] newArray(int size) {
            return new SpeechIntent[size];
        }
    };

    public SpeechIntent() {
    }

    protected SpeechIntent(Parcel in) {
        m_ruleID = in.readInt();
        m_ruleName = in.readString();
        m_recognizedText = in.readString();
        m_groupName = in.readString();
        m_parameters = in.readParcelable(SpeechParameter.class.getClassLoader());
        // readList fills an existing list, so each context list gets a new ArrayList before
        // reading. The SpeechContext and SpeechParameter class loaders are passed so their items
        // can be instantiated.
        m_contextIn = new ArrayList<>();
        in.readList(m_contextIn, SpeechContext.class.getClassLoader());
        m_contextOut = new ArrayList<>();
        in.readList(m_contextOut, SpeechContext.class.getClassLoader());
    }
    // endregion

    @Override
    public String toString() {
        // Returns the recognized text, which is null when it was never set.
        return getRecognizedText();
    }
}

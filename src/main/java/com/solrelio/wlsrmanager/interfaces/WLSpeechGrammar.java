/*
 * Parcelable holder for a speech grammar's type, format string and content, so it can travel
 * through Binder calls. writeToParcel and the Parcel constructor must keep the same field order:
 * the grammar type as an int, then the format, then the content.
 */
package com.solrelio.wlsrmanager.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.grammar.EGrammarType;

public class WLSpeechGrammar implements Parcelable {
    public static final Creator<WLSpeechGrammar> CREATOR = new Creator<WLSpeechGrammar>() {
        public WLSpeechGrammar createFromParcel(Parcel in) {
            return new WLSpeechGrammar(in);
        }

        public WLSpeechGrammar[] newArray(int size) {
            return new WLSpeechGrammar[size];
        }
    };
    private String m_content;
    private String m_grammarFormat;
    private EGrammarType m_grammarType;

    public EGrammarType getGrammarType() {
        return this.m_grammarType;
    }

    public void setGrammarType(EGrammarType grammarType) {
        this.m_grammarType = grammarType;
    }

    public String getGrammarFormat() {
        return this.m_grammarFormat;
    }

    public void setGrammarFormat(String grammarFormat) {
        this.m_grammarFormat = grammarFormat;
    }

    public String getContent() {
        return this.m_content;
    }

    public void setContent(String content) {
        this.m_content = content;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The enum travels as its ordinal, with -1 standing for null, so both processes must share
        // the same EGrammarType constant order.
        dest.writeInt(this.m_grammarType == null ? -1 : this.m_grammarType.ordinal());
        dest.writeString(this.m_grammarFormat);
        dest.writeString(this.m_content);
    }

    public WLSpeechGrammar() {
    }

    protected WLSpeechGrammar(Parcel in) {
        int tmpM_grammarType = in.readInt();
        // Decoding reverses the write. For example, a written 2 becomes EGrammarType.values()[2],
        // and -1 restores null.
        this.m_grammarType = tmpM_grammarType == -1 ? null : EGrammarType.values()[tmpM_grammarType];
        this.m_grammarFormat = in.readString();
        this.m_content = in.readString();
    }
}

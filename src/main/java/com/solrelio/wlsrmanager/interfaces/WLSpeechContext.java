/*
 * Holds a speech context as two parallel lists: the text at index i yields the key at the same
 * index. addText appends to both so they stay the same length, and the parcel carries the texts
 * first, then the keys.
 */
package com.solrelio.wlsrmanager.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A speech context for IWLSRManager.addContext: texts to recognise, each with the key it yields.
 */
public class WLSpeechContext implements Parcelable {
    public static final Creator<WLSpeechContext> CREATOR = new Creator<WLSpeechContext>() {
        @Override
        public WLSpeechContext createFromParcel(Parcel in) {
            WLSpeechContext context = new WLSpeechContext();
            // Fills the context's own empty lists in the written order, so texts must be read
            // before keys.
            in.readStringList(context.m_texts);
            in.readStringList(context.m_keys);
            return context;
        }

        @Override
        public WLSpeechContext[] newArray(int size) {
            return new WLSpeechContext[size];
        }
    };

    private final List<String> m_texts = new ArrayList<String>();
    private final List<String> m_keys = new ArrayList<String>();

    public void addText(String text, String key) {
        m_texts.add(text);
        m_keys.add(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(m_texts);
        dest.writeStringList(m_keys);
    }
}

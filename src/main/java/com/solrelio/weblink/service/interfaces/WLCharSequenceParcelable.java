/*
 * Wraps a CharSequence so it can cross a binder call with its spans. writeToParcel uses
 * TextUtils.writeToParcel and CREATOR reads the text back through TextUtils.CHAR_SEQUENCE_CREATOR,
 * so both sides must use this class.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Carries a CharSequence with its styling spans (e.g. the composing text of a keyboard) to an app.
 */
public class WLCharSequenceParcelable implements Parcelable {
    public static final Creator<WLCharSequenceParcelable> CREATOR = new Creator<WLCharSequenceParcelable>() {
        @Override
        public WLCharSequenceParcelable createFromParcel(Parcel in) {
            return new WLCharSequenceParcelable(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in));
        }

        @Override
        public WLCharSequenceParcelable[] newArray(int size) {
            return new WLCharSequenceParcelable[size];
        }
    };

    private final CharSequence m_text;

    public WLCharSequenceParcelable(CharSequence text) {
        m_text = text;
    }

    public CharSequence getCharSequence() {
        return m_text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcelable spans travel with the text, and the reading side gets a newly built
        // CharSequence.
        TextUtils.writeToParcel(m_text, dest, flags);
    }
}

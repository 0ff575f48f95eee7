/*
 * Wraps an EAudioOutputType so it can travel in a Parcel. writeToParcel stores its ordinal and
 * CREATOR maps that back through values(), so both ends need the same enum order.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.weblink.core.audioconfig.EAudioOutputType;

/**
 * Carries an EAudioOutputType over a binder (written as its ordinal).
 */
public class EAudioOutputTypeWrapper implements Parcelable {
    public static final Creator<EAudioOutputTypeWrapper> CREATOR = new Creator<EAudioOutputTypeWrapper>() {
        @Override
        public EAudioOutputTypeWrapper createFromParcel(Parcel in) {
            // The ordinal is read before the wrapper is built, and one beyond the enum's range
            // throws ArrayIndexOutOfBoundsException.
            return new EAudioOutputTypeWrapper(EAudioOutputType.values()[in.readInt()]);
        }

        @Override
        public EAudioOutputTypeWrapper[] newArray(int size) {
            return new EAudioOutputTypeWrapper[size];
        }
    };

    private final EAudioOutputType m_audioOutputType;

    public EAudioOutputTypeWrapper(EAudioOutputType audioOutputType) {
        m_audioOutputType = audioOutputType;
    }

    public EAudioOutputType getAudioOutputType() {
        return m_audioOutputType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type must not be null when the wrapper is parcelled, because ordinal() is called on
        // it.
        dest.writeInt(m_audioOutputType.ordinal());
    }
}

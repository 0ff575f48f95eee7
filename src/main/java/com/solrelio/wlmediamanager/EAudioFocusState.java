/*
 * Lists the audio focus states a stream can be in, and parcels each one as its ordinal, so the
 * sending and receiving sides must share the same constant order.
 */
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio focus of a stream, as the service hands it to apps (written as its ordinal).
 */
public enum EAudioFocusState implements Parcelable {
    AF_Gain_Exclusive,
    AF_Gain_MayDuck,
    AF_Gain_TransientExclusive,
    AF_Gain_TransientMay_Duck,
    AF_Loss,
    AF_Loss_MayDuck,
    AF_Loss_Transient,
    AF_Loss_TransientCanDuck,
    AF_Blocked_Permission;

    public static final Creator<EAudioFocusState> CREATOR = new Creator<EAudioFocusState>() {
        @Override
        public EAudioFocusState createFromParcel(Parcel in) {
            // An int outside 0 to 8 throws ArrayIndexOutOfBoundsException. Inserting or reordering
            // constants shifts every later ordinal; for example, AF_Loss is 4 today.
            return values()[in.readInt()];
        }

        @Override
        public EAudioFocusState[] newArray(int size) {
            return new EAudioFocusState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}

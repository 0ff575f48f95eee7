/*
 * Carries a string-to-string property map across Android Parcel boundaries. writeToParcel writes
 * the entry count, then each key and value as alternating strings. The Parcel constructor reads
 * them back in exactly that order, so the two methods must change together. Entry order follows
 * HashMap iteration and is not preserved.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class WLAppInfoParcelable implements Parcelable {
    public static final Creator<WLAppInfoParcelable> CREATOR = new Creator<WLAppInfoParcelable>() {
        @Override
        public WLAppInfoParcelable createFromParcel(Parcel in) {
            return new WLAppInfoParcelable(in);
        }

        @Override
        public WLAppInfoParcelable[] newArray(int size) {
            return new WLAppInfoParcelable[size];
        }
    };

    private final Map<String, String> m_properties = new HashMap<String, String>();

    public WLAppInfoParcelable(Parcel in) {
        int size = in.readInt();

        for (int i = 0; i < size; ++i) {
            String key = in.readString();
            String value = in.readString();
            // A repeated key in the parcel overwrites the earlier value, so the map can end up
            // with fewer entries than size.
            m_properties.put(key, value);
        }
    }

    public WLAppInfoParcelable(Map<String, String> properties) {
        // Copies the entries, so later changes to the caller's map do not reach this object.
        m_properties.putAll(properties);
    }

    /**
     * Returns the internal map itself, so changes made by the caller alter what writeToParcel
     * later sends.
     */
    public Map<String, String> getProperties() {
        return m_properties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_properties.size());

        for (Map.Entry<String, String> entry : m_properties.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }
}

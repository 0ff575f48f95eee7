/*
 * Holds an int of restriction flag bits and a map from language key to blocking message. Both are
 * parceled as the flags followed by the map. The copy constructor copies the flags and copies the
 * map entries into a new map of its own.
 */
package com.solrelio.weblink.service.interfaces.driverdistraction;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Restriction flags of a screen or widget, with the blocking message to show per language key.
 */
public class UIRestrictionsParcelable implements Parcelable {
    public static final Creator<UIRestrictionsParcelable> CREATOR = new Creator<UIRestrictionsParcelable>() {
        @Override
        public UIRestrictionsParcelable createFromParcel(Parcel in) {
            UIRestrictionsParcelable restrictions = new UIRestrictionsParcelable();
            restrictions.m_restrictionFlags = in.readInt();
            // readMap adds entries to the final map created with the object instead of replacing
            // it; the class loader is passed for the map's values.
            in.readMap(restrictions.m_blockingMessages, String.class.getClassLoader());
            return restrictions;
        }

        @Override
        public UIRestrictionsParcelable[] newArray(int size) {
            return new UIRestrictionsParcelable[size];
        }
    };

    private int m_restrictionFlags;
    private final Map<String, String> m_blockingMessages = new HashMap<String, String>();

    public UIRestrictionsParcelable() {
    }

    public UIRestrictionsParcelable(UIRestrictionsParcelable other) {
        m_restrictionFlags = other.m_restrictionFlags;
        // putAll copies the entries, so later changes to either map don't affect the other.
        m_blockingMessages.putAll(other.m_blockingMessages);
    }

    public int getRestrictionFlags() {
        return m_restrictionFlags;
    }

    public void setRestrictionFlags(int restrictionFlags) {
        m_restrictionFlags = restrictionFlags;
    }

    public void addRestrictionFlag(int restrictionFlag) {
        // ORs bits in, so flags 0x1 plus 0x100 give 0x101. This method never clears a flag;
        // setRestrictionFlags replaces them all.
        m_restrictionFlags |= restrictionFlag;
    }

    /**
     * The message text comes first and its key (the language) second.
     */
    public void setBlockingMessage(String message, String key) {
        // A second message for the same key replaces the first.
        m_blockingMessages.put(key, message);
    }

    public String getBlockingMessage(String language) {
        return m_blockingMessages.get(language);
    }

    public Map<String, String> getBlockingMessageDict() {
        // Returns the live map, so a caller's changes alter this object.
        return m_blockingMessages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_restrictionFlags);
        dest.writeMap(m_blockingMessages);
    }
}

/*
 * Describes a reachable peer whose identity is its connection method ID plus its address; equals,
 * hashCode and compareTo all use just these two fields, while name, settings and the favorite and
 * authorized flags ride along. toString and fromString turn the four text fields into a
 * semicolon-joined line and back; the two flags are not part of that text. Java serialization
 * carries every instance field.
 */
package com.solrelio.mcs.connectionmanager;

import java.io.Serializable;

/**
 * This class implements the peer device (i.e. device which is in the network and to which
 * we can connect) identified by its address and the corresponding connection method.
 */

public class PeerDevice implements Comparable<PeerDevice>, Serializable {
    private static final long serialVersionUID = 4188889306561077570L;

    private String m_name;
    private String m_connMethodID;
    private String m_address;
    private String m_settings;
    private boolean m_isFavorite = false;
    private boolean m_isAuthorized = false;
    private static final String sc_Separator = ";";

    public PeerDevice() {
    }

    /**
     * Copies all six fields; the strings are shared, which is harmless because Java strings are
     * immutable.
     */
    public PeerDevice(PeerDevice peerDevice) {
        m_name = peerDevice.m_name;
        m_connMethodID = peerDevice.m_connMethodID;
        m_address = peerDevice.m_address;
        m_settings = peerDevice.m_settings;
        this.m_isFavorite = peerDevice.m_isFavorite;
        this.m_isAuthorized = peerDevice.m_isAuthorized;
    }

    /**
     * Settings stay null, and both flags stay false.
     */
    public PeerDevice(String name, String connMethodID, String address) {
        m_name = name;
        m_connMethodID = connMethodID;
        m_address = address;
    }

    @Override
    public boolean equals(Object obj) {

        // Equality goes through compareTo, so ("A","BT","11") equals ("B","BT","11") despite the
        // different names.
        if (obj instanceof PeerDevice && 0 == compareTo((PeerDevice) obj))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal devices get equal hashes; a
        // null field counts as 0.
        int result = (null == m_connMethodID) ? 0 : m_connMethodID.hashCode();
        result = 31 * result + ((null == m_address) ? 0 : m_address.hashCode());
        return result;
    }

    /*
     * will compare only the address+connMethodID
     */
    @Override
    public int compareTo(PeerDevice another) {
        // A null argument yields 1, so any device sorts after null.
        int result = 1;

        if (null != another) {
            result = compareStrings(m_connMethodID, another.m_connMethodID);
            if (0 == result)
                result = compareStrings(m_address, another.m_address);
        }
        return result;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getConnectionMethodID() {
        return m_connMethodID;
    }

    public void setConnMethodID(String connMethodID) {
        m_connMethodID = connMethodID;
    }

    public String getAddress() {
        return m_address;
    }

    public void setAddress(String address) {
        m_address = address;
    }

    public String getSettings() {
        return m_settings;
    }

    public void setSettings(String settings) {
        m_settings = settings;
    }

    public boolean isFavorite() {
        return m_isFavorite;
    }

    public void setFavorite(boolean favorite) {
        m_isFavorite = favorite;
    }

    public boolean isAuthorized() {
        return m_isAuthorized;
    }

    public void setAuthorized(boolean authorized) {
        m_isAuthorized = authorized;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null", for example a device built with only name "Car",
        // ID "BT" and address "11" prints as "Car;BT;11;null".
        return m_name + sc_Separator + m_connMethodID + sc_Separator + m_address + sc_Separator + m_settings;
    }

    public boolean fromString(String str) {
        // An empty string returns false and leaves every field unchanged.
        if (str.length() == 0)
            return false;

        // The regex ";" has no special meaning, so a name containing ';' splits into more than
        // four parts and the line is rejected with the object untouched.
        String[] data = str.split(sc_Separator);
        if (data.length != 4)
            return false;

        m_name = data[0];
        m_connMethodID = data[1];
        m_address = data[2];
        m_settings = data[3];

        return true;
    }

    private int compareStrings(String s1, String s2) {
        // Null orders before any non-null string, and two nulls compare equal.
        if (null == s1 && null == s2)
            return 0;

        if (null == s1 && null != s2)
            return -1;

        if (null != s1 && null == s2)
            return 1;

        /** Both values are not null **/
        return s1.compareTo(s2);
    }
}

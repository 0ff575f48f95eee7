/*
 * Holds one album: its ID, trimmed name with a lowercase copy, song IDs, an optional artist, and
 * an image URL with a retrieved flag whose accessors synchronize on the instance so that other
 * threads can set them.
 */
package com.solrelio.wlhostlib.plugins;

import java.util.HashSet;

class AlbumInfo implements MediaInfo {

    final int m_id;
    /**
     * Integer.MIN_VALUE means no artist ID has been set.
     */
    int m_artistID = Integer.MIN_VALUE;
    String m_artistName = null;
    final String m_name;
    private final String m_lowercaseName;
    /**
     * Song IDs; the set drops duplicates and is not synchronized.
     */
    final HashSet<Integer> m_songs;

    private boolean isImageRetrieved = false;
    private String imageUrl = null;

    AlbumInfo(int a_id, String a_name) {
        m_id = a_id;
        // A null name becomes an empty string; the lowercase copy is computed once here, and the
        // name fields are never changed afterwards.
        m_name = a_name == null ? "" : a_name.trim();
        m_lowercaseName = m_name.toLowerCase();
        m_songs = new HashSet<>();
    }

    int getArtistID() {
        return m_artistID;
    }

    void setArtistID(int artistID) {
        m_artistID = artistID;
    }

    String getArtistName() {
        return m_artistName;
    }

    void setArtistName(String artistName) {
        m_artistName = artistName;
    }

    public String getName() {
        return m_name;
    }

    synchronized boolean isImageRetrieved() {
        return isImageRetrieved;
    }

    synchronized void setImageRetrieved(boolean imageRetrieved) {
        isImageRetrieved = imageRetrieved;
    }

    synchronized String getImageUrl() {
        return this.imageUrl;
    }

    synchronized void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    String getLowercaseName() {
        return m_lowercaseName;
    }
}

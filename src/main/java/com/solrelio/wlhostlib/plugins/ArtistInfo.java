/*
 * Holds one artist: its ID, trimmed name with a lowercase copy, album ID and song ID sets, and
 * image state whose accessors synchronize on the instance.
 */
package com.solrelio.wlhostlib.plugins;

import java.util.HashSet;

class ArtistInfo implements MediaInfo {

    private final int m_id;
    private final String m_name;
    private final String m_lowercaseName;
    final HashSet<Integer> m_albums;
    final HashSet<Integer> m_firstFewSongs;

    private boolean isImageRetrieved = false;
    private String imageUrl = null;

    ArtistInfo(int a_id, String a_name) {
        m_id = a_id;
        // A null name becomes an empty string; the lowercase copy is computed once from the
        // trimmed name.
        m_name = a_name == null ? "" : a_name.trim();
        m_lowercaseName = m_name.toLowerCase();
        // Both sets are plain HashSets, so duplicate IDs collapse and concurrent writers need
        // outside locking.
        m_albums = new HashSet<>();
        m_firstFewSongs = new HashSet<>();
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

    int getID() {
        return m_id;
    }

    public String getName() { return m_name; }

    String getLowercaseName() {
        return m_lowercaseName;
    }

}

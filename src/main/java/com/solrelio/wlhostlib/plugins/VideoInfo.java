/*
 * Holds the details of one video and normalises them as they are set. The name is trimmed and a
 * lower-case copy is kept, a missing artist or album becomes "Unknown", and the URL decides
 * whether the video counts as a camera video. The image fields are read and written under the
 * instance's lock, so they can be shared between threads.
 */
package com.solrelio.wlhostlib.plugins;

/**
 * Class holding information for a specific video.
 * Also internally keeps local data about the imageURL.
 *
 */
class VideoInfo implements MediaInfo {
    private int m_videoID;
    private String m_name;
    /**
     * Kept in step with m_name by setName for case-insensitive use.
     */
    private String m_lowerCaseName;

    private double m_duration;
    private String m_videoURL;
    private String m_artist;
    private String m_album;
    private boolean m_isImageRetrieved = false;
    private String m_imageUrl = null;

    private boolean m_isCameraVideo = false;

    int getVideoID() {
        return m_videoID;
    }

    void setVideoID(int videoID) {
        m_videoID = videoID;
    }

    @Override
    public String getName() {
        return m_name;
    }

    void setName(String name) {
        // For example, " Clip A " is stored as "Clip A" with the lower-case copy "clip a"; null
        // becomes an empty name.
        if (name == null) name = "";

        m_name = name.trim();
        m_lowerCaseName = m_name.toLowerCase();
    }

    String getLowercaseName() {
        return m_lowerCaseName;
    }

    double getDuration() {
        return m_duration;
    }

    void setDuration(double duration) {
        m_duration = duration;
    }

    String getVideoURL() {
        return m_videoURL;
    }

    void setVideoURL(String videoURL) {
        m_videoURL = videoURL;
        // A URL containing /Camera/ or /DCIM/ counts as a camera video; the URL must be non-null,
        // since contains is called on it.
        m_isCameraVideo = videoURL.contains("/Camera/") || videoURL.contains("/DCIM/");
    }

    String getArtist() {
        return m_artist;
    }

    void setArtist(String artist) {
        m_artist = checkUnknownName(artist, "m_artist");
    }

    private String checkUnknownName(String str, @SuppressWarnings("unused") String fieldName) {
        final String UNKNOWN_VALUE = "Unknown";
        // Null or whitespace-only input becomes "Unknown"; other values are kept untrimmed, so "
        // Band " stays " Band ".
        if (str == null) {
            return  UNKNOWN_VALUE;
        }
        if (str.trim().length()==0) {
            return UNKNOWN_VALUE;
        }
        return str;
    }

    String getAlbum() {
        return m_album;
    }

    void setAlbum(String album) {
        m_album = checkUnknownName(album, "m_album");
    }

    synchronized boolean isImageRetrieved() {
        return m_isImageRetrieved;
    }

    synchronized void setImageRetrieved(boolean isImageRetrieved) {
        // BEWARE - requires locking on this VideoInfo instance.
        m_isImageRetrieved = isImageRetrieved;
    }

    synchronized String getImageUrl() {
        return m_imageUrl;
    }

    synchronized void setImageUrl(String imageUrl) {
        // BEWARE - requires locking on this VideoInfo instance.
        m_imageUrl = imageUrl;
    }

    public boolean getIsCameraVideo() {
        return m_isCameraVideo;
    }
}

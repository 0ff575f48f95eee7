package com.solrelio.wlhostlib.plugins;

class SongInfo implements MediaInfo {
	static final String UNKNOWN_STRING = "Unknown";

	/** The ID of the song */
	private int m_songID;

	/** the song name */
	private String m_name;
	
	/** the song name in lowercase */
	private String m_lowerCaseName;

	/** The duration of the song */
	private double m_duration;

	/** The URL of the song */
	private String m_audioURL;

	/** the artist name */
	private String m_artist;

	/** the album name */
	private String m_album;

	/** the track number, within the album */
	private int m_trackNumber;

	/** the genre name */
	private String m_genre;

	/** the artist ID */
	private int m_artistID;

	/** the album ID */
	private int m_albumID;

	/** the genre ID */
	private int m_genreID;

	/** set to true when the image for the song is retrieved */
	private boolean m_isImageRetrieved = false;

	/** the URL for the image */
	private String m_imageUrl = null;

	int getSongID() {
		return m_songID;
	}

	void setSongID(int songID) {
		this.m_songID = songID;
	}
	
	/** the song name */
	@Override
	public String getName() {
		return m_name;
	}

	void setName(String name) {
		// Null becomes "" and other names are trimmed. The lowercase copy is refreshed here, so
		// the name must only change through this setter.
		this.m_name = name == null ? "" : name.trim();
		this.m_lowerCaseName = m_name.toLowerCase();
	}
	
	/**
	 * Null until setName has been called.
	 */
	String getLowercaseName() {
		return m_lowerCaseName;
	}

	/** The duration of the audio */
	double getDuration() {
		return m_duration;
	}

	void setDuration(double duration) {
		this.m_duration = duration;
	}

	/** The URL of the audio file */
	String getAudioURL() {
		return m_audioURL;
	}

	void setAudioURL(String audioURL) {
		this.m_audioURL = audioURL;
	}

	/** the artist name */
	String getArtist() {
		return m_artist;
	}

	void setArtist(String artist) {
		this.m_artist = checkUnknownName(artist, "m_artist");
	}

	/**
	 * Null or whitespace-only input becomes "Unknown". Any other value is returned untrimmed,
	 * unlike setName. The type argument does not affect the result.
	 */
	private String checkUnknownName(String str, String type) {
		if (str == null || str.trim().length() == 0) {
			str = UNKNOWN_STRING;
		}
		return str;
	}

	/** the album name */
	String getAlbum() {
		return m_album;
	}

	void setAlbum(String album) {
		this.m_album = checkUnknownName(album, "m_album");
	}

	/** the track number */
	int getTrackNumber() {
		return m_trackNumber;
	}

	void setTrackNumber(int trackNumber) {
		this.m_trackNumber = trackNumber;
	}

	/** the genre name */
	String getGenre() {
		return m_genre;
	}

	void setGenre(String genre) {
		this.m_genre = checkUnknownName(genre, "m_genre");
	}

	int getArtistID() {
		return m_artistID;
	}

	void setArtistID(int artistID) {
		this.m_artistID = artistID;
	}

	int getAlbumID() {
		return m_albumID;
	}

	void setAlbumID(int albumID) {
		this.m_albumID = albumID;
	}

	int getGenreID() {
		return m_genreID;
	}

	void setGenreID(int genreID) {
		this.m_genreID = genreID;
	}

	/**
	 * Only the image flag and image URL are read and written under the lock. The other fields are
	 * plain.
	 */
	synchronized boolean isImageRetrieved() {
		return m_isImageRetrieved;
	}

	synchronized void setImageRetrieved(boolean isImageRetrieved) {
		this.m_isImageRetrieved = isImageRetrieved;
	}

	synchronized String getImageUrl() {
		return m_imageUrl;
	}

	synchronized void setImageUrl(String imageUrl) {
		this.m_imageUrl = imageUrl;
	}

}

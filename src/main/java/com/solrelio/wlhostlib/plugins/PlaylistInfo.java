/*
 * Records a playlist's id and name, a set of song ids where each id is kept once, and a flag
 * telling whether the playlist's contents have been retrieved.
 */
package com.solrelio.wlhostlib.plugins;

import java.util.HashSet;

class PlaylistInfo implements MediaInfo {
    final int m_id;
	final String m_name;
	final HashSet<Integer> m_songs;
	/**
	 * Read and written only through synchronized accessors, so any thread sees the latest value.
	 */
	private boolean m_isPlaylistRetrieved;
	
	PlaylistInfo(int id, String name)
	{
		m_id = id;
		m_name = name;
		m_songs = new HashSet<Integer>();
		m_isPlaylistRetrieved = false;
	}

	synchronized boolean isPlaylistRetrieved() {
		return m_isPlaylistRetrieved;
	}
	
	synchronized void setPlaylistRetrieved(boolean isPlaylistRetrieved) {
		m_isPlaylistRetrieved = isPlaylistRetrieved;
	}

	@Override
	public String getName() {
		return m_name;
	}
}

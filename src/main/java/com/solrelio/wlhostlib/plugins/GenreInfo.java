package com.solrelio.wlhostlib.plugins;

import java.util.HashSet;

/**
 * Class implementing the MediaInfo interface to provide data for a music genre
 */
class GenreInfo implements MediaInfo
{
    final int m_id;
    final String m_name;
    final HashSet<Integer> m_albums;
    /**
     * Sets, so adding the same album or song id twice has no effect. Both start empty.
     */
    final HashSet<Integer> m_firstFewSongs;

    GenreInfo(int id, String name)
    {
        m_id = id;
        m_name = name;
        m_albums = new HashSet<Integer>();
        m_firstFewSongs = new HashSet<Integer>();
    }

    @Override
    public String getName() {
        return m_name;
    }
}

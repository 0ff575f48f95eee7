/*
 * Builds an in-memory index of the device's MediaStore music, genres, playlists and videos on a
 * background thread, then serves sorted, filtered and searched lists from it. init runs the steps
 * in a fixed order: songs first, then genre names stamped onto those songs, then albums and
 * artists derived from the songs, then playlists and videos, and finally artist and album artwork
 * lookups. The maps are shared between that thread and callers, so most readers copy a map's
 * values under the instance lock and then sort or filter the copy outside it. Playlist members and
 * per-item artwork are fetched lazily and cached through retrieved flags on each info object.
 */
package com.solrelio.wlhostlib.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.WLHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

/**
 * 
 * Indexes the songs, genres, playlists and videos of the MediaStore DB and provides the data
 * to filter, order and/or search items based on the different queries of the Media Browser plugin.
 * 
 */

public enum MediaDBWrapper {

	/**
	 * The single enum constant makes this a process-wide singleton, and all index state lives in
	 * its fields.
	 */
	instance;

	/**
	 * Order requested for list results. Every sort switch below handles only ByName and Random, so
	 * Unknown makes them throw UnsupportedOperationException.
	 */
	enum SortType
	{
		Unknown,
		Random,
		ByName,		
	}
	
	// Constants
    private static final String TAG = "MediaDBWrapper";
    
    //Members
    private WLMediaArrayList<SongInfo> m_allSongsList;
    /**
     * Holds the same songs as m_allSongsList, keyed by the MediaStore audio _ID, and is used to
     * resolve the song ids held by albums, genres and playlists.
     */
    private HashMap<Integer, SongInfo> m_allSongsMap;

    /**
     * Albums and artists are keyed by the ALBUM_ID and ARTIST_ID columns of the indexed songs, and
     * both maps are rebuilt from scratch by generateDependencies.
     */
    private HashMap<Integer, AlbumInfo> m_albums;
    private HashMap<Integer, ArtistInfo> m_artists;
    /**
     * Holds only playlist ids and names until retrievePlaylistSongs fills a playlist's members on
     * first request.
     */
    private HashMap<Integer, PlaylistInfo> m_playLists;
    /**
     * Keyed by genre _ID. generateDependencies also adds an entry under Integer.MIN_VALUE, with a
     * null name, that collects every song that received no genre.
     */
    private HashMap<Integer, GenreInfo> m_genres;
    /**
     * Keyed by the video _ID and rebuilt in full on each indexVideos run.
     */
    private HashMap<Integer, VideoInfo> m_videos;
    
    /**
     * Caps how many song ids an artist or genre keeps for art lookup, and how many ids go into an
     * album's art query, which keeps the IN clause short.
     */
    private final int MAX_SONGS_PER_ITEM_ART = 5;
    
    MediaDBWrapper() {
    }

    /**
     * Returns immediately. Indexing runs on a new named thread, and its results appear in the maps
     * as each step completes.
     */
    public void init() {
        //Indexing has to be done asynchronously
        Thread asyncIndexation = new Thread() {
			@Override
			public void run() {
				MCSLogger.log(TAG, "indexMediaPlayerItems - start");
				// The order matters: indexGenres looks songs up in m_allSongsMap, and
				// generateDependencies reads both the song list and the genre map, so these three
				// calls must run in this sequence.
				indexMediaPlayerSongs();
				indexGenres();
				generateDependencies();
				indexPlaylists();
				indexVideos();
				MCSLogger.log(TAG, "indexMediaPlayerItems - end");
				
				// Artwork runs only after indexing because it iterates the m_artists and m_albums
				// maps that generateDependencies builds. Artists are handled before albums.
				retrieveImagesForArtists();
				MCSLogger.log(TAG, "retrieveImagesForArtists - end");
				retrieveImagesForAlbums();
				MCSLogger.log(TAG, "retrieveImagesForAlbums - end");
			}
		};
		asyncIndexation.setName("MediaPlayerPlugin Indexing Thread");
		asyncIndexation.start();
    }
        
    /**
     * Reads every external video row into a fresh m_videos map that replaces the previous one. A
     * video gets an image URL only when a micro thumbnail can be produced and PNG-encoded.
     */
    private void indexVideos() {
    	String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, 
				MediaStore.Video.Media.DURATION, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.ALBUM };
		Cursor cursor = null;
		Context appCtx = WEBLINK.getInstance().getContext();

		synchronized (this) {
			m_videos = new HashMap<Integer, VideoInfo>();
		}
		try {
			cursor = appCtx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null );

			// The loop runs only when the cursor has at least one row.
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				int columnIndexTitle = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
				int columnIndexDuration = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
				int columnIndexPath = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				int columnIndexArtist = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST);
				int columnIndexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM);

				do {
					Bitmap bmp = null;
					int videoId;
					String videoName;
					double durationSeconds;
					String videoUrl;
					String videoArtist;
					String videoAlbum;
					videoArtist = cursor.getString(columnIndexArtist);
					// Angle brackets are stripped from the text fields, and a missing artist or
					// album becomes an empty string. For example, "<Live>" becomes "Live".
					videoArtist = (videoArtist != null) ? videoArtist.replaceAll("\\<|\\>", "") : "";
					videoAlbum = cursor.getString(columnIndexAlbum);
					videoAlbum = (videoAlbum != null) ? videoAlbum.replaceAll("\\<|\\>", "") : "";
					videoUrl = "file://"+cursor.getString(columnIndexPath);
					videoId = cursor.getInt(columnIndexId);
					VideoInfo videoInfo = new VideoInfo();
					videoInfo.setVideoID(videoId);
					videoName = cursor.getString(columnIndexTitle).replaceAll("\\<|\\>", "");
					videoInfo.setName(videoName);
					// MediaStore durations are in milliseconds, so 95500 becomes 95.5 seconds.
					durationSeconds = (cursor.getLong(columnIndexDuration))/1000.0;
					videoInfo.setDuration(durationSeconds);
					videoInfo.setVideoURL(videoUrl);
					videoInfo.setArtist(videoArtist);
					videoInfo.setAlbum(videoAlbum);
					byte[] buffer = null;
					bmp = MediaStore.Video.Thumbnails.getThumbnail(appCtx.getContentResolver(), videoId,
							MediaStore.Video.Thumbnails.MICRO_KIND, null);
					if (bmp != null) {
						ByteArrayOutputStream bos = null;
						try {
							bos = new ByteArrayOutputStream();
							bmp.compress(Bitmap.CompressFormat.PNG, 100,
									bos);
							buffer = bos.toByteArray();
							// Recycling after the PNG bytes are taken releases the bitmap's
							// pixels. The bytes themselves are used only to decide below whether
							// an image URL is set.
							bmp.recycle();
						} catch (Exception ex) {
							MCSLogger.log(MCSLogger.ELogType.eWarning,
									TAG,
									"Error while retrieving video bitmap",
									ex);
						}
					}
					if(buffer != null) {
						videoInfo.setImageUrl(WLMediaController.WEB_SERVER_URL + "/videothumbnail" + videoUrl + "?video_id=" + videoId);
					}

					// Each put takes the lock on its own, so readers copying m_videos can
					// interleave with indexing and see a partial set.
					synchronized (this) {
						m_videos.put(videoInfo.getVideoID(), videoInfo);
					}
					
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// An exception on any row ends the scan, and videos put before it stay in the map.
			MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Error while indexing videos", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
    }
    
    /**
     * Builds m_playLists with only the id and name of each playlist. Members are loaded later, on
     * demand, by retrievePlaylistSongs.
     */
    private void indexPlaylists() {
		/*
		 * Look on the device at the os to collect music media. Play list info
		 * are retrieved in a projection format.
		 */      
        String[] projection = new String[] {
        	    MediaStore.Audio.Playlists._ID,
        	    MediaStore.Audio.Playlists.NAME
        };
                        
        Cursor cursor = null;
        // The new map replaces the old one before the query runs, so a failed query leaves it
        // empty rather than stale.
        m_playLists = new HashMap<Integer, PlaylistInfo>();
        try 
        {
	        // Make a query on the database, getting all playlists.
	        cursor = WLHost.getInstance().getApplication()
					.getContentResolver()
					.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
							projection, null, null, null);
			
			// If the result is different to 0 play lists its been get from the query
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
		        int columnIndexName = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);

				do {
					// Temp fields to be set on a structure to contains the metadata
					int playListId;
					String playListName;
					playListName = cursor.getString(columnIndexName).replaceAll("\\<|\\>", "");
					playListId = cursor.getInt(columnIndexId);
					PlaylistInfo playListInfo = new PlaylistInfo(playListId, playListName);
					synchronized (this) {
						m_playLists.put(playListInfo.m_id, playListInfo);
					}
				} while (cursor.moveToNext());
			}						
        } catch (Exception ex) {
        	ex.printStackTrace();   
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
    }

    /**
     * Snapshots the albums under the lock and resolves art outside it, because each lookup runs a
     * query and opens media files.
     */
    private void retrieveImagesForAlbums()
    {
    	ArrayList<AlbumInfo> albums;
    	synchronized (this) {
    		albums = new ArrayList<AlbumInfo>(m_albums.values());
		}

    	
    	for (AlbumInfo albumInfo : albums) {
			retrieveImage(albumInfo);
		}
    }
    
    /**
     * Builds an IN clause from at most MAX_SONGS_PER_ITEM_ART of the album's song ids and takes
     * art from the first of those files that has embedded art. For example, songs 4, 9 and 12 give
     * "_id IN (4, 9, 12)". The retrieved flag is set even when nothing is found, so the lookup is
     * not repeated.
     */
    void retrieveImage(AlbumInfo albumInfo)
    {
    	if (!albumInfo.isImageRetrieved())
		{
			if (albumInfo.m_songs.size() > 0)
			{
				//pick a predefined number of songs from within the album
				String where = MediaStore.Audio.Media._ID + " IN (";

				int n = 0;
				for (int songId : albumInfo.m_songs)
				{
					if (n > 0)
						where += ", ";
					
					where += songId;
					
					// The pre-increment counts the id just appended, so with a limit of 5 the loop
					// stops right after the fifth id.
					if (++n >= MAX_SONGS_PER_ITEM_ART)
						break;
				}
				
				where += ")";
				String imageUrl = getImageUrl(where);
				if (imageUrl != null)
					albumInfo.setImageUrl(imageUrl);
			}

			// This flag also stays set when a song-level lookup in retrieveImage(SongInfo) has
			// already supplied this album's art.
			albumInfo.setImageRetrieved(true);
		}
    }
    
    /**
     * Works like retrieveImagesForAlbums: it snapshots under the lock and queries outside it.
     */
    private void retrieveImagesForArtists()
    {
    	ArrayList<ArtistInfo> artists;
    	synchronized (this) {
    		artists = new ArrayList<ArtistInfo>(m_artists.values());
		}

    	for (ArtistInfo artistInfo : artists) {
			retrieveImage(artistInfo);
		}
    }
    
    /**
     * No cap is applied here because generateDependencies already limits m_firstFewSongs to
     * MAX_SONGS_PER_ITEM_ART entries.
     */
    void retrieveImage(ArtistInfo artistInfo)
    {
    	if (!artistInfo.isImageRetrieved())
		{
			if (artistInfo.m_firstFewSongs.size() > 0)
			{
				//use the first few songs of the artist
				String where = MediaStore.Audio.Media._ID + " IN (";

				// The comma goes before every id except the first. For example, ids 3 and 8 give
				// "_id IN (3, 8)".
				boolean isFirst = true;
				for (int songId : artistInfo.m_firstFewSongs)
				{
					if (isFirst)
						isFirst = false;
					else
						where += ", ";
					
					where += songId;
				}
				
				where += ")";
				String imageUrl = getImageUrl(where);
				if (imageUrl != null)		
					artistInfo.setImageUrl(imageUrl);
			}

			artistInfo.setImageRetrieved(true);
		}
    }

	/**
	 * Looks up art for one song. When art is found, it also gives that art to the song's artist
	 * and album if they have none yet, and marks them retrieved so their own multi-song lookup is
	 * skipped.
	 */
	void retrieveImage(SongInfo songInfo) {
		if (!songInfo.isImageRetrieved()) {
			String where = MediaStore.Audio.Media._ID + " = " + songInfo.getSongID();
			String imageUrl = getImageUrl(where);
			if (imageUrl != null) {
				songInfo.setImageUrl(imageUrl);

				ArtistInfo artistInfo = m_artists.get(songInfo.getArtistID());
				if (artistInfo != null && artistInfo.getImageUrl() == null ) {
					artistInfo.setImageUrl(imageUrl);
					artistInfo.setImageRetrieved(true);
				}
				
				AlbumInfo albumInfo = m_albums.get(songInfo.getAlbumID());
				if (albumInfo != null && albumInfo.getImageUrl() == null ) {
					albumInfo.setImageUrl(imageUrl);
					albumInfo.setImageRetrieved(true);
				}				
			}
			songInfo.setImageRetrieved(true);
		}
	}
        
    /**
     * Runs the where clause against external audio and returns a URL built from the path of the
     * first matching row whose embedded picture is non-empty. It returns null when no row has a
     * picture or the query fails. For example, /storage/m/a.mp3 gives WEB_SERVER_URL +
     * "/mediaimage/storage/m/a.mp3".
     */
    private String getImageUrl(String where)
    {
		Cursor cursor = null;
		String imageUrl = null;

		try {
			String[] projection = { MediaStore.Audio.Media.DATA };

			cursor = WLHost.getInstance()
					.getApplication()
					.getContentResolver()
					.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							projection, where, null, null);

			// With no rows, moveToFirst just returns false, and the count check below skips the
			// loop.
			cursor.moveToFirst();

			int count = cursor.getCount();
			int dataIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

			if (count > 0) {
				// One retriever is reused for every candidate file and released in the inner
				// finally, whether the loop breaks, ends or throws.
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();

				byte[] data;

				try {
				do {
					String filePath = cursor.getString(dataIndex);

					try {
						mmr.setDataSource(filePath);
						data = mmr.getEmbeddedPicture();
					} catch (Exception e) {
						// Files the retriever cannot open are skipped. In a do-while, continue
						// jumps to the moveToNext condition, so the cursor still advances.
						continue;
					}

					if (data != null && data.length > 0) {
						imageUrl = WLMediaController.WEB_SERVER_URL
								+ "/mediaimage" + filePath;
						break;
					}

				} while (cursor.moveToNext());

				} finally {
					mmr.release();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return imageUrl;
    }
    
    /**
     * Returns the artist's cached image URL when it is non-blank. Otherwise it returns artUrl
     * unchanged, so callers supply their own fallback, and an unknown artist id also yields
     * artUrl.
     */
    String getArtistImageUrlIfExists(int artistId, String artUrl)
    {
    	String newArtUrl = artUrl;
    	ArtistInfo artistInfo = m_artists.get(artistId);
    	if (artistInfo != null)
    	{
    		String imageUrl = artistInfo.getImageUrl();
    		if (imageUrl != null && imageUrl.trim().length() > 0)
    		{
    	    	newArtUrl = imageUrl;
    		}
    	}
    	
    	return newArtUrl;
    }
    
    /**
     * Uses the same fallback rule as getArtistImageUrlIfExists, applied to the album map.
     */
    String getAlbumImageUrlIfExists(int albumId, String artUrl)
    {
    	String newArtUrl = artUrl;
    	AlbumInfo albumInfo = m_albums.get(albumId);
    	if (albumInfo != null)
    	{
    		String imageUrl = albumInfo.getImageUrl();
    		if (imageUrl != null && imageUrl.trim().length() > 0)
    		{
    	    	newArtUrl = imageUrl;
    		}
    	}
    	
    	return newArtUrl;
    }
    
    /**
     * Derives albums and artists from the song list in one locked pass, in song order, and extends
     * the genre map. Genres and artists record album ids plus up to MAX_SONGS_PER_ITEM_ART song
     * ids for art, while albums record all their song ids. Genres from indexGenres that no indexed
     * song belongs to stay in the map without albums.
     */
    private synchronized void generateDependencies()
    {
    	m_albums = new HashMap<Integer, AlbumInfo>();
    	m_artists = new HashMap<Integer, ArtistInfo>();
    	
		for (SongInfo song : m_allSongsList) 
		{
			int albumId = song.getAlbumID();
			int artistId = song.getArtistID();
			int genreId = song.getGenreID();
			int trackId = song.getSongID();
			
			GenreInfo genreInfo = m_genres.get(genreId);
			// All songs left with the default genre id Integer.MIN_VALUE and a null name collect
			// into the one genre entry created here.
			if (genreInfo == null)
			{
				String genreName = song.getGenre();
				genreInfo = new GenreInfo(genreId, genreName);
				m_genres.put(genreId, genreInfo);
			}
			genreInfo.m_albums.add(albumId);
			if (genreInfo.m_firstFewSongs.size() < MAX_SONGS_PER_ITEM_ART)
				genreInfo.m_firstFewSongs.add(trackId);
			
			ArtistInfo artistInfo = m_artists.get(artistId);
			String artistName = song.getArtist();
			if (artistInfo == null)
			{
				artistInfo = new ArtistInfo(artistId, artistName);
				m_artists.put(artistId, artistInfo);
			}
			artistInfo.m_albums.add(albumId);
			if (artistInfo.m_firstFewSongs.size() < MAX_SONGS_PER_ITEM_ART)
				artistInfo.m_firstFewSongs.add(trackId);
			
			
			AlbumInfo albumInfo = m_albums.get(albumId);
			if (albumInfo == null)
			{
				String albumName = song.getAlbum();
				albumInfo = new AlbumInfo(albumId, albumName);
				m_albums.put(albumId, albumInfo);
			}
			
			albumInfo.m_songs.add(trackId);
			// Only the first song seen for an album sets its artist, so an album with several
			// artists shows whichever comes first in song order.
			if (albumInfo.getArtistName() == null)
			{
				albumInfo.setArtistName(artistName);
				albumInfo.setArtistID(artistId);
			}
		}
    }

    /**
     * For each genre, queries its member list and stamps the genre name and id onto the already
     * indexed songs. Members missing from m_allSongsMap, such as rows excluded by the IS_MUSIC
     * filter, are ignored. A song in several genres keeps the last genre visited.
     */
    private void indexGenres()
    {
    	Context context = WLHost.getInstance().getApplication();
    	ContentResolver contentResolver = context.getContentResolver();
    	Uri uri = MediaStore.Audio.Genres.getContentUri("external");
    	
    	String[] projection = new String[] { 
    			MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME 
    	};

    	// The map is replaced before querying, so generateDependencies always finds a map, even
    	// when this query fails.
    	m_genres = new HashMap<Integer, GenreInfo>();
    	Cursor cursor = null;
    	
    	try{
    		cursor = contentResolver.query(uri, projection, null, null, null);
    	
			if (cursor.moveToFirst()) 
			{
				int genreIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
				int genreNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
				
				do 
				{
					int genreId = cursor.getInt(genreIdIndex);
					String genreName = cursor.getString(genreNameIndex).replaceAll("\\<|\\>", "");
					
					String[] memberProjection = new String[] {
							MediaStore.Audio.Media._ID, 
							MediaStore.Audio.Media.DISPLAY_NAME
					};
					
					Uri members = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
					// Each member cursor is closed in its own finally, so no genre's cursor stays
					// open while the outer loop continues.
					Cursor memberCursor = contentResolver.query(members, memberProjection, null, null, null);
					try {
					
					if (memberCursor.moveToFirst()) 
					{
						int memberIdIndex = memberCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members._ID);
						
						do 
						{
							int songId = memberCursor.getInt(memberIdIndex);
							SongInfo songInfo = m_allSongsMap.get(songId);
							
							if (songInfo != null)
							{
								songInfo.setGenre(genreName);
								songInfo.setGenreID(genreId);
							}
							
						} while (memberCursor.moveToNext());
					}
					} finally {
						if (memberCursor != null)
							memberCursor.close();
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
    }
    
    /**
     * Loads every external audio row flagged as music into both the list and the map, in cursor
     * order. Titles, artists and albums lose their angle brackets.
     */
    private void indexMediaPlayerSongs() {
		/*
		 * Look on the device at the os to collect music media. Track info are retrieved in a projection format.
		 */    	
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID				
        };
                        
        Cursor cursor = null;
        m_allSongsList = new WLMediaArrayList<SongInfo>();
        m_allSongsMap = new HashMap<Integer, SongInfo>();
        try 
        {
	        // Make a query on the database, getting all music objects.
	        cursor = WLHost.getInstance().getApplication()
					.getContentResolver()
					.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
			
			// If the result is different to 0 tracks its been get from the query
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
				int columnIndexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				int columnIndexDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
				int columnIndexPath = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				int columnIndexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
				int columnIndexArtistId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID);
				int columnIndexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
				int columnIndexAlbumId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);				
				int columnTrackNumber = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);					
				
				do {

					// Temp fields to be set on a structure to contains the metadata 
					SongInfo songInfo = new SongInfo();
					songInfo.setSongID(cursor.getInt(columnIndexId));
					songInfo.setName(cursor.getString(columnIndexTitle).replaceAll("\\<|\\>", ""));
					songInfo.setDuration( ((cursor.getLong(columnIndexDuration))/1000.0) );	
					songInfo.setAudioURL(cursor.getString(columnIndexPath));
					songInfo.setArtist(cursor.getString(columnIndexArtist).replaceAll("\\<|\\>", ""));
					songInfo.setAlbum(cursor.getString(columnIndexAlbum).replaceAll("\\<|\\>", ""));
					songInfo.setArtistID(cursor.getInt(columnIndexArtistId));
					songInfo.setAlbumID(cursor.getInt(columnIndexAlbumId));
					songInfo.setTrackNumber(cursor.getInt(columnTrackNumber));					
					// These defaults mark the song as having no genre until indexGenres finds it
					// among a genre's members.
					songInfo.setGenre(null);
					songInfo.setGenreID(Integer.MIN_VALUE);
					
					synchronized (this) {
						m_allSongsList.add(songInfo);
						m_allSongsMap.put(songInfo.getSongID(), songInfo);
					}
				} while (cursor.moveToNext());
			}			
        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
    }

    /**
     * Filters on the camera flag under the lock, then orders the copy. The Random order is a
     * seeded shuffle, so the same seed applied to the same starting order reproduces the same
     * result.
     */
    WLMediaArrayList<VideoInfo> getListVideos(SortType sortType, long seed, boolean isCameraVideo) {
    	WLMediaArrayList<VideoInfo> videos = new WLMediaArrayList<VideoInfo>();
    	synchronized (this) {
    		for (VideoInfo videoInfo : m_videos.values()) {
				if(videoInfo.getIsCameraVideo() == isCameraVideo) {
					videos.add(videoInfo);
				}
			}
		}
    	
    	switch (sortType) {
		case ByName:
			Collections.sort(videos, new Comparator<VideoInfo>() {
				public int compare(VideoInfo video1, VideoInfo video2) {
					String name1 = video1.getName();
					String name2 = video2.getName();
					return compareStrings(name1, name2);
				}
			});
			break;
		case Random:
			Random r = new Random(seed);
			ArrayList<VideoInfo> unsortedVideos = new ArrayList<VideoInfo>(videos.size());
			unsortedVideos.addAll(videos);
			videos.clear();
			
			// Each step removes a random remaining element. For example, with three items and
			// nextInt returning 2, then 0, then 0, the order becomes third, first, second.
			while (unsortedVideos.size() > 0)
				videos.add(unsortedVideos.remove(r.nextInt(unsortedVideos.size())));
			break;
		default:
			throw new UnsupportedOperationException("SortType " + sortType + " is not supported");
		}
    	return videos;
    }
    
    /**
     * Copies all artists under the lock, then sorts by name or shuffles with the seed, the same
     * way getListVideos does.
     */
    WLMediaArrayList<ArtistInfo> getListArtists(SortType sortType, long seed)
    {
    	WLMediaArrayList<ArtistInfo> artists;
    	synchronized (this) {
    		artists = new WLMediaArrayList<ArtistInfo>(m_artists.values());
		}

    	switch (sortType) {
		case ByName:
			Collections.sort(artists, new Comparator<ArtistInfo>() {
				public int compare(ArtistInfo artist1, ArtistInfo artist2) {
					String name1 = artist1.getName();
					String name2 = artist2.getName();
					return compareStrings(name1, name2);
				}
			});
			break;
		case Random:
			Random r = new Random(seed);
			ArrayList<ArtistInfo> unsortedArtists = new ArrayList<ArtistInfo>(artists.size());
			unsortedArtists.addAll(artists);
			artists.clear();
			
			while (unsortedArtists.size() > 0)
				artists.add(unsortedArtists.remove(r.nextInt(unsortedArtists.size())));
			break;
		default:
			throw new UnsupportedOperationException("SortType " + sortType + " is not supported");
		}
    	
    	return artists;        
    }
    
    /**
     * Copies every album under the lock, then delegates ordering to sortAlbumList.
     */
    WLMediaArrayList<AlbumInfo> getListAlbums(SortType sortType, long seed)
    {
    	WLMediaArrayList<AlbumInfo> albums;
    	synchronized (this) {
			albums = new WLMediaArrayList<AlbumInfo>(m_albums.values());
		}

    	sortAlbumList(albums, sortType, seed);

    	return albums;
    }

    /**
     * Resolves the artist's album ids to AlbumInfo under the lock. Ids without an album entry are
     * dropped, and an unknown artist yields an empty list.
     */
    WLMediaArrayList<AlbumInfo> getListAlbumsByArtist(int artistId, SortType sortType, long seed)
    {
    	WLMediaArrayList<AlbumInfo> albums = new WLMediaArrayList<AlbumInfo>();
    	synchronized (this) {
    		ArtistInfo artistInfo = m_artists.get(artistId);
    		if (artistInfo != null) {
    			for (int albumId : artistInfo.m_albums) {
    				AlbumInfo albumInfo = m_albums.get(albumId);
    				if (albumInfo != null)
    					albums.add(albumInfo);
    			}
    		}
		}

    	sortAlbumList(albums, sortType, seed);

    	return albums;
    }
    
    /**
     * Works like getListAlbumsByArtist, but starts from the album ids that generateDependencies
     * recorded on the genre.
     */
    WLMediaArrayList<AlbumInfo> getListAlbumsByGenre(int genreId, SortType sortType, long seed)
    {
    	WLMediaArrayList<AlbumInfo> albums = new WLMediaArrayList<AlbumInfo>();
    	synchronized (this) {
    		GenreInfo genreInfo = m_genres.get(genreId);
    		if (genreInfo != null) {
    			for (int albumId : genreInfo.m_albums) {
    				AlbumInfo albumInfo = m_albums.get(albumId);
    				if (albumInfo != null)
    					albums.add(albumInfo);
    			}
    		}
		}

    	sortAlbumList(albums, sortType, seed);

    	return albums;
    }

	/**
	 * Orders the given list in place, so callers pass their own copy. ByName compares m_name
	 * through compareStrings.
	 */
	private void sortAlbumList(ArrayList<AlbumInfo> albums, SortType sortType,
			long seed) {
		switch (sortType) {
		case ByName:
			Collections.sort(albums, new Comparator<AlbumInfo>() {
				public int compare(AlbumInfo album1, AlbumInfo album2) {
					String name1 = album1.m_name;
					String name2 = album2.m_name;
					return compareStrings(name1, name2);
				}
			});
			break;
		case Random:
			Random r = new Random(seed);
			ArrayList<AlbumInfo> unsortedAlbums = new ArrayList<AlbumInfo>(albums.size());
			unsortedAlbums.addAll(albums);
			albums.clear();
			
			while (unsortedAlbums.size() > 0)
				albums.add(unsortedAlbums.remove(r.nextInt(unsortedAlbums.size())));
			break;
		default:
			throw new UnsupportedOperationException("SortType " + sortType + " is not supported");
		}
	}
    
    /**
     * With ByName, compareStrings places the null-named no-genre entry before every named genre.
     */
    WLMediaArrayList<GenreInfo> getListGenres(SortType sortType, long seed)
    {
    	WLMediaArrayList<GenreInfo> genres;
    	synchronized (this) {
    		genres = new WLMediaArrayList<GenreInfo>(m_genres.values());
		}

    	switch (sortType) {
		case ByName:
			Collections.sort(genres, new Comparator<GenreInfo>() {
				public int compare(GenreInfo genre1, GenreInfo genre2) {
					String name1 = genre1.m_name;
					String name2 = genre2.m_name;
					return compareStrings(name1, name2);
				}
			});
			break;
		case Random:
			Random r = new Random(seed);
			ArrayList<GenreInfo> unsortedGenres = new ArrayList<GenreInfo>(genres.size());
			unsortedGenres.addAll(genres);
			genres.clear();
			
			while (unsortedGenres.size() > 0)
				genres.add(unsortedGenres.remove(r.nextInt(unsortedGenres.size())));
			break;
		default:
			throw new UnsupportedOperationException("SortType " + sortType + " is not supported");
		}

    	return genres;
    }

    /**
     * Copies the playlists under the lock. The members are not loaded here, only ids and names.
     */
    WLMediaArrayList<PlaylistInfo> getListPlaylists(SortType sortType, long seed)
    {
    	WLMediaArrayList<PlaylistInfo> playlists;
    	synchronized (this) {
    		playlists = new WLMediaArrayList<PlaylistInfo>(m_playLists.values());
		}

    	switch (sortType) {
		case ByName:
			Collections.sort(playlists, new Comparator<PlaylistInfo>() {
				public int compare(PlaylistInfo playlist1, PlaylistInfo playlist2) {
					String name1 = playlist1.m_name;
					String name2 = playlist2.m_name;
					return compareStrings(name1, name2);
				}
			});
			break;
		case Random:
			Random r = new Random(seed);
			ArrayList<PlaylistInfo> unsortedPlaylists = new ArrayList<PlaylistInfo>(playlists.size());
			unsortedPlaylists.addAll(playlists);
			playlists.clear();
			
			while (unsortedPlaylists.size() > 0)
				playlists.add(unsortedPlaylists.remove(r.nextInt(unsortedPlaylists.size())));
			break;
		default:
			throw new UnsupportedOperationException("SortType " + sortType + " is not supported");
		}
    	
    	return playlists;
    }
    
    /**
     * The copy starts in indexing order, which is the cursor order of indexMediaPlayerSongs,
     * before sorting.
     */
    WLMediaArrayList<SongInfo> getListSongs(SortType sortType, long seed)
    {
    	WLMediaArrayList<SongInfo> songs;
    	synchronized (this) {
    		songs = new WLMediaArrayList<SongInfo>(m_allSongsList);
		}

    	sortSongList(songs, sortType, seed);
    	return songs;
    }
    
    /**
     * Matches a case-insensitive substring against each song's lowercase name, in indexing order,
     * and stops at maxItems. A null or empty term returns an empty list. With maxItems of 0 or
     * less, the first match is still added before the size check ends the loop.
     */
    ArrayList<SongInfo> searchSongs(String searchTerm, int maxItems)
    {
    	ArrayList<SongInfo> matches = new ArrayList<SongInfo>();
    	
    	if (searchTerm != null && searchTerm.length() > 0)
    	{
    		searchTerm = searchTerm.toLowerCase();
    		ArrayList<SongInfo> songs;
    		synchronized (this) {
    			songs = new ArrayList<SongInfo>(m_allSongsList);
			}
    		
    		for (SongInfo song : songs) 
    		{
    			if (song.getLowercaseName().contains(searchTerm))
    			{
    				matches.add(song);
    				if (matches.size() >= maxItems)
    					break;
    			}
			}
    	}
    	
    	return matches;
    }

    /**
     * Artists are scanned in HashMap order, so which matches survive the maxItems cap does not
     * follow their names.
     */
    ArrayList<ArtistInfo> searchArtists(String searchTerm, int maxItems)
    {
    	ArrayList<ArtistInfo> matches = new ArrayList<ArtistInfo>();
    	if (searchTerm != null && searchTerm.length() > 0)
    	{
    		searchTerm = searchTerm.toLowerCase();
    		
    		ArrayList<ArtistInfo> artists;
    		synchronized (this) {
    			artists = new ArrayList<ArtistInfo>(m_artists.values());
			}
    		for (ArtistInfo artist : artists) 
    		{
    			if (artist.getLowercaseName().contains(searchTerm))
    			{
    				matches.add(artist);
    				if (matches.size() >= maxItems)
    					break;
    			}
			}
    	}
    	
    	return matches;
    }
 
    /**
     * Uses the same term and cap rules as searchSongs, applied to a snapshot of the albums in map
     * order.
     */
    ArrayList<AlbumInfo> searchAlbums(String searchTerm, int maxItems)
    {
    	ArrayList<AlbumInfo> matches = new ArrayList<AlbumInfo>();
    	if (searchTerm != null && searchTerm.length() > 0)
    	{
    		searchTerm = searchTerm.toLowerCase();
    		ArrayList<AlbumInfo> albums;
    		synchronized (this) {
    			albums = new ArrayList<AlbumInfo>(m_albums.values());
			}

    		for (AlbumInfo album : albums) 
    		{
    			if (album.getLowercaseName().contains(searchTerm))
    			{
    				matches.add(album);
    				if (matches.size() >= maxItems)
    					break;
    			}
			}
    	}
    	
    	return matches;
    }
    
    /**
     * Uses the same term and cap rules as searchSongs, and it covers camera and non-camera videos
     * alike.
     */
    public ArrayList<VideoInfo> searchVideos(String searchTerm, int maxItems)
    {
    	ArrayList<VideoInfo> matches = new ArrayList<VideoInfo>();
    	if (searchTerm != null && searchTerm.length() > 0)
    	{
    		searchTerm = searchTerm.toLowerCase();
    		ArrayList<VideoInfo> videos;
    		synchronized (this) {
    			videos = new ArrayList<VideoInfo>(m_videos.values());
			}
    		
    		for (VideoInfo video : videos) 
    		{
    			if (video.getLowercaseName().contains(searchTerm))
    			{
    				matches.add(video);
    				if (matches.size() >= maxItems)
    					break;
    			}
			}
    	}
    	
    	return matches;
    }
    
    /**
     * Before sorting, the songs follow the album's m_songs order, which is the song indexing order
     * from generateDependencies.
     */
    WLMediaArrayList<SongInfo> getListSongsByAlbum(int albumId, SortType sortType, long seed)
    {
    	WLMediaArrayList<SongInfo> songs = new WLMediaArrayList<SongInfo>();

    	synchronized (this) {
    		AlbumInfo albumInfo = m_albums.get(albumId);
    		if (albumInfo != null)
    		{
    			for (int songId : albumInfo.m_songs) {
    				SongInfo songInfo = m_allSongsMap.get(songId);
    				if (songInfo != null)
    					songs.add(songInfo);
				}
    		}
		}
    	
    	sortSongList(songs, sortType, seed);
    	
    	return songs;
    }

    /**
     * Loads the playlist members on first use, then maps them to songs under the playlist's own
     * lock, the same lock retrievePlaylistSongs holds while refilling m_songs. Member ids that are
     * not indexed music songs are dropped.
     */
    WLMediaArrayList<SongInfo> getListSongsByPlaylist(int playListId, SortType sortType, long seed)
    {
    	WLMediaArrayList<SongInfo> songs = new WLMediaArrayList<SongInfo>();
    	retrievePlaylistSongs(playListId);

    	PlaylistInfo playlistInfo;
    	synchronized (this) {
			playlistInfo = m_playLists.get(playListId);
		}

    	if (playlistInfo != null) {
    		synchronized(playlistInfo) {
    			for (int songId : playlistInfo.m_songs) {
    				SongInfo songInfo = m_allSongsMap.get(songId);
    				if (songInfo != null)
    					songs.add(songInfo);
    			}
			}
    	}
    	
    	sortSongList(songs, sortType, seed);
    	return songs;
    }

    /**
     * Returns a list holding the one song for trackId, or an empty list when the id is not
     * indexed. No sort is applied.
     */
    WLMediaArrayList<SongInfo> getListSongs(int trackId)
    {
    	WLMediaArrayList<SongInfo> songs = new WLMediaArrayList<SongInfo>();
		
		SongInfo songInfo = m_allSongsMap.get(trackId);
		if (songInfo != null)
			songs.add(songInfo);
    	
    	return songs;
    }
    
    /**
     * Queries a playlist's members at most once. The retrieved flag is set after the query whether
     * it returned rows, none or threw, so later calls reuse m_songs as they stand.
     */
    private void retrievePlaylistSongs(int playListId) {
    	PlaylistInfo playlistInfo;
    	synchronized (this) {
			playlistInfo = m_playLists.get(playListId);
		}

    	if (playlistInfo == null || playlistInfo.isPlaylistRetrieved())
    		return;
    	
    	String[] projection = new String[] {
    			MediaStore.Audio.Playlists.Members._ID, 
    			MediaStore.Audio.Playlists.Members.AUDIO_ID, 
    			MediaStore.Audio.Playlists.Members.DISPLAY_NAME, 
    	};
    	
    	Cursor cursor = null;
    	try {
	    	Uri playListUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListId);
	    	// Make a query on the database, getting all tracks objects.
	    	cursor = WLHost.getInstance().getApplication()
					.getContentResolver()
					.query(playListUri, projection, null, null, null);
	    	if (cursor.moveToFirst()) {
				int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID);
				int columnIndexAudioId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
				int columnIndexDisplayName = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DISPLAY_NAME);
				
				synchronized(playlistInfo) {
					// Clearing under the playlist lock means a concurrent reader sees either the
					// old member list or the full new one as it is built.
					playlistInfo.m_songs.clear();
					do {
						int playListTrackId = cursor.getInt(columnIndexId);
						int songId = cursor.getInt(columnIndexAudioId);
						String songTitle = cursor.getString(columnIndexDisplayName);
						
						// Only AUDIO_ID is kept, because getListSongsByPlaylist resolves members
						// through m_allSongsMap, which is keyed by audio _ID.
						playlistInfo.m_songs.add(songId);
					} while(cursor.moveToNext());
				}
	    	}		
    	}catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	finally
    	{
    		if (cursor != null)
    			cursor.close();
    	}

    	playlistInfo.setPlaylistRetrieved(true);
    }
    
	/**
	 * Orders the given list in place. ByName uses the song name, and Random uses the same seeded
	 * draw as the other lists.
	 */
	private void sortSongList(ArrayList<SongInfo> songs, SortType sortType,
			long seed) {
		switch (sortType) {
		case ByName:
			Collections.sort(songs, new Comparator<SongInfo>() {
				public int compare(SongInfo song1, SongInfo song2) {
					String name1 = song1.getName();
					String name2 = song2.getName();
					
					return compareStrings(name1, name2);
				}
			});
			break;
		case Random:
			Random r = new Random(seed);
			ArrayList<SongInfo> unsortedTracks = new ArrayList<SongInfo>(songs.size());
			unsortedTracks.addAll(songs);
			songs.clear();
			
			while (unsortedTracks.size() > 0)
				songs.add(unsortedTracks.remove(r.nextInt(unsortedTracks.size())));
			break;
		default:
			throw new UnsupportedOperationException("SortType " + sortType + " is not supported");
		}
	}

	/**
	 * Gives a case-insensitive order that puts null before any string and treats two nulls as
	 * equal. For example, (null, "a") returns -1, and ("B", "a") returns a positive value.
	 */
	private int compareStrings(String string1, String string2)
	{
		if (string1 != null && string2 != null)
			return string1.compareToIgnoreCase(string2);

		if (string1 == null && string2 != null)
			return -1;

		if (string1 != null && string2 == null)
			return 1;

		return 0;
	}
    
    /**
     * Does nothing. The index and its maps are left as they are.
     */
    void terminate() {
    }
}

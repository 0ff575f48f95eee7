/*
 * Fills a SqlProvider under the media store authority with four songs and one genre, starts
 * WebApps so the host indexes that library, and waits for the indexing thread before any test
 * runs. Library lists and searches are requested through the page's WebLinkHostMP bridge and read
 * back from named callbacks. Video files are fetched straight from the image server under the
 * MEDIA_VIDEO prefix, and one test plays a library song through the bound audio service while
 * watching the state and song-change callbacks.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;

import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPlayerPluginTest {
	private WebApps m_apps;

	/**
	 * Each song gets its own artist and an album named after that artist, with the file path
	 * /music/<id>.mp3, which is the path the playback test registers a track for.
	 */
	private static void song(SqlProvider media, int id, String title, String artist, int artistID) {
		media.row("external/audio/media", "_id", id, "_data", "/music/" + id + ".mp3", "_display_name", title, "duration", 200000,
				"title", title, "artist", artist, "artist_id", artistID, "track", 1, "album", artist + " hits", "album_id", artistID, "is_music", 1);
	}

	@Before
	public void start() throws Exception {
		// the phone's music library, which the host indexes when it starts
		SqlProvider media = SqlProvider.register(MediaStore.AUTHORITY)
				.table("external/audio/media", null, "_id", "_data", "_display_name", "duration", "title", "artist", "artist_id", "track",
						"album", "album_id", "is_music")
				.table("external/audio/genres", null, "_id", "name")
				.table("external/audio/genres/*/members", "genre_id", "genre_id", "_id", "_display_name")
				.row("external/audio/genres", "_id", 9, "name", "Rock")
				.row("external/audio/genres/*/members", "genre_id", 9, "_id", 2, "_display_name", "Bohemian Rhapsody");
		song(media, 1, "Yellow", "Coldplay", 11);
		song(media, 2, "Bohemian Rhapsody", "Queen", 12);
		song(media, 3, "Africa", "Toto", 13);
		song(media, 4, "bad day", "Daniel Powter", 14);
		m_apps = new WebApps(0);
		// The indexing thread is found by name and joined for up to 10 seconds, so the lists below
		// see the whole library; if it has already ended, no thread matches and setup goes on.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("MediaPlayerPlugin Indexing Thread")) {
				thread.join(10000);
			}
		}
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	/**
	 * The callback is named by type and start, such as "song1", so different lists wait for their
	 * own answer.
	 */
	private JSONObject list(WLWebViewWrapper page, String itemType, int start, int count) throws Exception {
		String callback = itemType + start;
		WebApps.call(page, "WebLinkHostMP", "getListItems", itemType, start, count, callback, "{\"order\": \"alphabetical\"}");
		return WebApps.awaitCallback(page, callback).getJSONObject(0);
	}

	@Test(timeout = 60000)
	public void libraryListsArePagedInNameOrderWithTheirLetterIndex() throws Exception {
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		// Sorted without regard to case, the titles are Africa, bad day, Bohemian Rhapsody,
		// Yellow, so start 1 with count 2 gives bad day and Bohemian Rhapsody, maxCount stays 4,
		// and letters map each first letter to its first index: A 0, B 1, Y 3.
		JSONObject songs = list(page, "song", 1, 2);
		assertEquals(4, songs.getInt("maxCount"));
		JSONArray items = songs.getJSONArray("items");
		assertEquals("bad day", items.getJSONObject(0).getString("name"));
		assertEquals("Bohemian Rhapsody", items.getJSONObject(1).getString("name"));
		assertEquals("{\"A\":0,\"B\":1,\"Y\":3}", songs.getJSONObject("letters").toString());

		JSONObject artists = list(page, "artist", 0, 10);
		assertEquals(4, artists.getInt("maxCount"));
		// Artists sort as Coldplay, Daniel Powter, Queen, Toto, giving C 0, D 1, Q 2 and T 3.
		assertEquals("{\"C\":0,\"D\":1,\"Q\":2,\"T\":3}", artists.getJSONObject("letters").toString());
		// Rock is the only genre row, so it is the first item.
		assertEquals("Rock", list(page, "genre", 0, 10).getJSONArray("items").getJSONObject(0).getString("name"));
	}

	@Test(timeout = 60000)
	public void aVideoSearchWithoutACountStillAnswers() throws Exception {
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		// the page sends String(count), so a missing count arrives as "undefined"
		WebApps.call(page, "WebLinkHostMP", "searchVideoItems", "a", "undefined", "videos", "{}");
		// An answer still arrives, with an empty video list.
		assertEquals(0, WebApps.awaitCallback(page, "videos").getJSONObject(0).getJSONArray("videos").length());
	}

	@Test(timeout = 60000)
	public void aVideoIsSentWholeFromSharedStorageAndNoOtherFile() throws Exception {
		// 200 KiB of random bytes from a fixed seed, compared whole after the download.
		byte[] clip = new byte[200 * 1024];
		new Random(1).nextBytes(clip);
		File video = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), clip);
		// The URL is the MEDIA_VIDEO prefix followed by the file's absolute path.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ImageServer.HttpPort
				+ WLMediaController.MEDIA_VIDEO + video.getPath()).openConnection();
		try (InputStream in = connection.getInputStream()) {
			assertEquals("video/mp4", connection.getContentType());
			assertArrayEquals(clip, in.readAllBytes());
		}

		// A file in the app's private files directory, outside shared storage, must get 404 even
		// with the same request form.
		File privateFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
		Files.write(privateFile.toPath(), clip);
		connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ImageServer.HttpPort
				+ WLMediaController.MEDIA_VIDEO + privateFile.getPath()).openConnection();
		assertEquals(404, connection.getResponseCode());
	}

	@Test(timeout = 60000)
	public void songOfTheLibraryPlaysThroughTheService() throws Exception {
		m_apps.bindAudioService();
		MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
		// The track is registered under song 3's path so the service has audio to play for it.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/3.mp3"), format, new byte[4410 * 4]);
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		// Both callbacks are set before playSongs so the first song change and the state changes
		// reach the page.
		WebApps.call(page, "WebLinkHostMP", "setOnPlayerStateCallback", "playerState");
		WebApps.call(page, "WebLinkHostMP", "setOnPlaySongChangedCallback", "songChanged");
		WebApps.call(page, "WebLinkHostMP", "playSongs", "3", "song", 0);
		// Africa is the title of song id 3, whose path got the track above.
		assertTrue(WebApps.awaitScript(page, "javascript: songChanged(").contains("\"Africa\""));
		WebApps.awaitScript(page, "javascript: playerState(true, false);");
		WebApps.awaitScript(page, "javascript: playerState(false, true);");
	}
}

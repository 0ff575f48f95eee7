/*
 * Connects a JavaScript UI running in a WebView to audio playback on the device, to the device
 * media library and to a local HTTP server. Library queries go through MediaDBWrapper, and each
 * result is cut into a JSON page that also carries the total count and a first-letter index. Each
 * list type keeps its own cached list until its sort order, seed or parent id changes. Playback
 * works on m_selectedSongs, a queue filled by searchSongs or playSongs, using a current index, an
 * audio-focus listener and a polling observer thread. Events go back to JavaScript as
 * "javascript:" URLs posted through a Handler to the WebView, and optionally to an
 * IPlayerStateNotification listener. init must run before any playback call.
 */
package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.solrelio.mcs.http.HttpUtils;
import com.solrelio.mcs.http.IHttpLayer;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.MCSLogger.ELogType;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.plugins.MediaDBWrapper.SortType;
import com.solrelio.wlmediamanager.wrapper.WLAndroidAudioManager;
import com.solrelio.wlmediamanager.wrapper.WLMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer completion, seek and error listeners itself; init registers this
 * object on the WLMediaPlayer it creates, so those callbacks arrive here and drive the song queue
 * and the JavaScript events.
 */
@SuppressWarnings("deprecation")
@SuppressLint({ "DefaultLocale", "UseSparseArrays" })
public class WLMediaController implements OnCompletionListener,
        OnSeekCompleteListener, OnErrorListener {
    private static final String TAG = "WLMediaController";
    private final String ITEM_TYPE_SONG = "song";
    private final String ITEM_TYPE_PLAYLIST = "playlist";
    private final String ITEM_TYPE_ARTIST = "artist";
    private final String ITEM_TYPE_GENRE = "genre";
    private final String ITEM_TYPE_ALBUM = "album";

    private final String VIDEO_VIDEO_URL = "videoURL";

    private final String SONG_IMAGE_DATA = "imageURL";
    private final String SONG_ID = "ID";
    private final String SONG_NAME = "name";
    private final String SONG_LENGTH = "length";
    private final String SONG_AUDIO_URL = "audioURL";
    private final String SONG_ARTIST = "artist";
    private final String SONG_ALBUM = "album";
    private final String SONG_TRACK_NUMBER = "trackNumber";
    private final String SONG_ARTIST_ID = "artistId";
    private final String SONG_ALBUM_ID = "albumId";
    private final String SONG_ARTIST_IMAGE_URL = "artistImageUrl";
    private final String SONG_ALBUM_IMAGE_URL = "albumImageUrl";

    private final String ITEM_ID = "ID";
    private final String ITEM_NAME = "name";

    private final String MAX_COUNT = "maxCount";
    private final String LETTERS = "letters";
    private final String ITEMS = "items";

    // Base address of the local ImageServer that answers the MEDIA_IMAGE, MEDIA_VIDEO and
    // VIDEO_THUMBNAIL paths registered in initWebServer.
    static final String WEB_SERVER_URL = "http://127.0.0.1:"
            + ImageServer.HttpPort;

    static final String MEDIA_IMAGE = "/mediaimage";
    static final String MEDIA_VIDEO = "/mediavideo";
    static final String VIDEO_THUMBNAIL = "/videothumbnail";
    static final String VIDEO_ID_PARAM = "video_id";

    // Static, so the request handlers are added to the shared ImageServer by the first controller
    // built in the process and not again by later ones.
    private static boolean ms_isInitWebServer = false;

    private WLMediaPlayer m_mediaplayer = null;
    private HashMap<String, String> m_videosImageData = new HashMap<String, String>();
    private boolean m_isRepeat = false;
    private boolean m_isLoop = false;
    private boolean m_isMute = false;
    // Index into m_selectedSongs of the song now loaded; -1 until a song is chosen. playNextSong,
    // playPrevSong, playRandomSong and onCompletion all step from this value.
    private int m_currentSongsIndex = -1;
    private WebView m_webView = null;
    // Names of JavaScript functions set by the setters below. Each is put into a "javascript:" URL
    // as the function to call, and an empty name means that event is not sent.
    private String m_onCompletionCallblack = "";
    private String m_onProgressCallblack = "";
    private String m_onSeekCompleteCallblack = "";
    private String m_onPlaySongChangedCallblack = "";
    private String m_onPlayerStateCallblack = "";
    private String m_onPlaybackErrorCallback = "";
    private boolean m_isInit = false;
    // Created on the thread that builds the controller and bound to its Looper, so every runnable
    // posted here, such as WebView.loadUrl or the player release in terminate, runs on that thread
    // rather than on the observer or HTTP threads.
    final Handler m_handler = new Handler();
    private MediaObserver m_observer = null;

    // The play queue: JSON song objects as built by prepareSongsResult, each with an audioURL that
    // playSong hands to the player. It is replaced by searchSongs and by playSongs when an item is
    // given.
    private List<JSONObject> m_selectedSongs = new ArrayList<JSONObject>();
    private WLAndroidAudioManager m_audioManager = null;
    private OnAudioFocusChangeListener m_afChangeListener = null;

    private String m_orderClause = "";
    private String m_selectionClause = "";
    private long m_seed = Long.MIN_VALUE;
    private String[] m_args = null;

    private Uri m_contentUri;
    private int m_pageSize = 0;
    private Cursor m_savedCursor;

    // Cached full lists for paging. Each is rebuilt by its getList method only when the matching
    // sort type and seed fields (and parent id for the nested lists) differ from the request, so
    // later pages of the same query reuse one database read.
    private WLMediaArrayList<SongInfo> m_songsList;
    private WLMediaArrayList<PlaylistInfo> m_playlistList;
    private WLMediaArrayList<ArtistInfo> m_artistList;
    private WLMediaArrayList<GenreInfo> m_genrestList;
    private WLMediaArrayList<AlbumInfo> m_albumsList;
    private WLMediaArrayList<SongInfo> m_songsByPlaylist;

    private WLMediaArrayList<SongInfo> m_songsByAlbumList;
    private WLMediaArrayList<AlbumInfo> m_albulmsByArtistList;
    private WLMediaArrayList<AlbumInfo> m_albumsByGenreList;

    // Set when a transient focus loss paused playback, so a later AUDIOFOCUS_GAIN resumes it; a
    // permanent loss clears it so playback stays paused.
    private boolean m_resumeOnFocusGain;

    // Sort type and seed last used to fill m_artistList. They start as Unknown and Long.MIN_VALUE,
    // values getSortType and a missing seed do not produce, so the first request with a real value
    // always reloads.
    private MediaDBWrapper.SortType m_artistSortType = MediaDBWrapper.SortType.Unknown;
    private long m_artistSeed = Long.MIN_VALUE;

    private MediaDBWrapper.SortType m_albumSortType = MediaDBWrapper.SortType.Unknown;
    private long m_albumSeed = Long.MIN_VALUE;

    private MediaDBWrapper.SortType m_songsSortType = MediaDBWrapper.SortType.Unknown;
    private long m_songsSeed = Long.MIN_VALUE;

    private MediaDBWrapper.SortType m_genresSortType = MediaDBWrapper.SortType.Unknown;
    private long m_genreSeed = Long.MIN_VALUE;

    private MediaDBWrapper.SortType m_playlistSortType = MediaDBWrapper.SortType.Unknown;
    private long m_playlistSeed = Long.MIN_VALUE;

    private MediaDBWrapper.SortType m_albulmsByArtistSortType = MediaDBWrapper.SortType.Unknown;
    private long m_albulmsByArtistSeed = Long.MIN_VALUE;
    // Parent id that m_albulmsByArtistList was loaded for; a request for another artist forces a
    // reload even when sort and seed match.
    private int m_albumsByArtistParentID;

    private MediaDBWrapper.SortType m_albumsByGenreSortType = MediaDBWrapper.SortType.Unknown;
    private long m_albumsByGenreSeed = Long.MIN_VALUE;
    private int m_albumsByGenreParentID;

    private MediaDBWrapper.SortType m_songsByAlbumSortType = MediaDBWrapper.SortType.Unknown;
    private long m_songsByAlbumSeed = Long.MIN_VALUE;
    private int m_songsByAlbumParentID;

    private MediaDBWrapper.SortType m_songsByPlayistSortType = MediaDBWrapper.SortType.Unknown;
    private long m_songsByPlayistSeed = Long.MIN_VALUE;
    private int m_songsByPlayistParentID;

    public final static String SEARCH_ORDER_ALPHABETICAL = "alphabetical";
    public final static String SEARCH_ORDER_DEFAULT = "default";
    public final static String SEARCH_ORDER_RANDOM = "random";

    private final MediaDBWrapper m_mediaDBWrapper;

    private IPlayerStateNotification m_playerStateNotification = null;

    // True while audio focus is lost; sendPlayerState checks it first so a pause caused by focus
    // loss is reported as an interruption rather than a plain pause, and it is cleared when
    // playback starts again.
    private boolean m_interrupted = false;

    /**
     * Observer for current played song and send progress notifications
     * periodically.
     */
    private class MediaObserver implements Runnable {
        /**
         * Atomic so that a stop set from the thread calling startOBServer, onCompletion or
         * terminate is seen by the observer thread on its next loop check.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            // Polls every 500 ms until stopped; a stopped observer exits at its next check, so
            // right after a restart the old and new threads may overlap for up to one interval.
            while (!stop.get()) {
                // Read once into a local because terminate can set the field to null on another
                // thread; the checks and calls below then all use the same object.
                final WLMediaPlayer player = m_mediaplayer;
                try {
                    if (m_onProgressCallblack != null
                            && !m_onProgressCallblack.isEmpty()
                            && player != null && player.isPlaying()) {
                        // The player reports milliseconds and the callback takes seconds, e.g. a
                        // position of 12345 ms is sent as 12.345.
                        double currentTime = player
                                .getCurrentPositionDouble() / 1000f;
                        final String result = "javascript: " + m_onProgressCallblack
                                + "(" + currentTime + ");";

                        // The update is sent only while the player is playing, so a paused or
                        // finished track produces no progress calls.
                        sendCommandToJS(result);
                    }
                } catch (IllegalStateException e) {
                    // The player can be reset or released between the isPlaying check and the
                    // position read; the exception is logged and the loop keeps running.
                    MCSLogger.log(TAG, "MediaObserver... player not available", e);
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Registers the HTTP handlers once per process, then takes the shared MediaDBWrapper instance
    // that all list and search methods below query.
    public WLMediaController() {
        if (ms_isInitWebServer == false) {
            initWebServer();
            ms_isInitWebServer = true;
        }

        m_mediaDBWrapper = MediaDBWrapper.instance;
    }

    // Creates the player and the audio-focus listener that startStop and playSong pass to
    // requestAudioFocus; those methods use m_audioManager and m_afChangeListener, so init must run
    // before them. Always returns true.
    public boolean init(final WebView webView) {
        m_webView = webView;
        m_mediaplayer = new WLMediaPlayer(WEBLINK.getInstance().getContext());

        m_mediaplayer.setOnCompletionListener(this);
        m_mediaplayer.setOnSeekCompleteListener(this);
        m_mediaplayer.setOnErrorListener(this);

        m_audioManager = WLAndroidAudioManager.getInstance();
        m_resumeOnFocusGain = false;

        m_afChangeListener = new OnAudioFocusChangeListener() {

            public void onAudioFocusChange(int focusChange) {
                MCSLogger.log(TAG, "received focus change: " + focusChange);
                // terminate sets the player to null, so a focus change that arrives afterwards is
                // only logged.
                if (m_mediaplayer == null) {
                    MCSLogger.log(TAG,
                            "onAudioFocusChange()...m_mediaplayer is null");
                    return;
                }

                try {

                    // A transient loss pauses and marks the track for resume on gain, so a short
                    // interruption continues playback when focus comes back.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        m_interrupted = true;

                        if (m_mediaplayer.isPlaying()) {
                            // pause
                            m_mediaplayer.pause();
                            sendPlayerState(false);
                            MCSLogger.log(TAG, "focus change... paused!");
                            m_resumeOnFocusGain = true;
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        m_interrupted = false;
                        // resume playback only if it was paused because
                        // of interruption
                        if (!m_mediaplayer.isPlaying() && m_resumeOnFocusGain) {
                            startStop();
                        }
                        m_resumeOnFocusGain = false;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        m_interrupted = true;

                        if (m_mediaplayer.isPlaying()) {
                            // pause
                            m_mediaplayer.pause();
                            sendPlayerState(false);
                            MCSLogger.log(TAG, "focus change... paused!");
                        }

                        m_resumeOnFocusGain = false;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        m_interrupted = true;

                        if (m_mediaplayer.isPlaying()) {
                            // pause
                            m_mediaplayer.pause();
                            sendPlayerState(false);
                            MCSLogger.log(TAG, "focus change... paused!");

                            m_resumeOnFocusGain = true;
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        if (m_playerStateNotification != null) {
                            m_playerStateNotification
                                    .onAudioFailedToPlay(new Exception(
                                            "Failed to obtain audio focus"));
                        }
                        onError(m_mediaplayer, WLMediaPlayer.ERROR_CANNOT_START_PLAYBACK, 0);
                        MCSLogger.log(TAG,
                                "focus change... AUDIOFOCUS_REQUEST_FAILED paused!");
                        m_resumeOnFocusGain = false;
                    }
                } catch (IllegalStateException ex) {
                    MCSLogger.log(TAG, "init()... error!", ex);
                }
            }
        };

        m_isInit = true;
        return true;
    }

    // Toggles playback: pauses a playing track, or requests audio focus and resumes. Returns true
    // only when playback was started; a pause, a missing player or a refused focus request returns
    // false.
    public boolean startStop() {
        boolean isStarted = false;

        MCSLogger.log(TAG, "startStop()...");
        try {

            if (m_mediaplayer != null) {
                if (m_mediaplayer.isPlaying()) {
                    // pause
                    m_mediaplayer.pause();
                    sendPlayerState(false);
                    MCSLogger.log(TAG, "startStop()... paused!");
                } else {
                    // resume
                    int result = m_audioManager.requestAudioFocus(
                            m_afChangeListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
                    // Playback starts only after focus is granted; the observer thread is
                    // restarted so progress events resume from the current position.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        m_mediaplayer.start();
                        startOBServer();
                        sendPlayerState(true);
                        isStarted = true;
                        MCSLogger.log(TAG, "startStop()... started!");
                    } else {
                        sendPlayerState(false);
                        // A refused focus request is reported as a playback error as well as a
                        // not-playing state.
                        onError(m_mediaplayer, WLMediaPlayer.ERROR_CANNOT_START_PLAYBACK, 0);

                        MCSLogger.log(TAG,
                                "startStop() could not request focus!");
                    }
                }
            }
        } catch (IllegalStateException ex) {
            MCSLogger.log(TAG, "startStop()... error!", ex);
            // Reports error code 2 with extra -1; onError looks up its description text by that
            // code.
            onError(null, 2, -1);
        }

        return isStarted;
    }

    // Reports a state change that is not the end of a track.
    private void sendPlayerState(boolean isPlaying) {
        sendPlayerState(isPlaying, false);
    }

    // The native listener gets exactly one event, chosen in order: playing gives started,
    // otherwise an active interruption gives interrupted, otherwise a finished track gives ended,
    // otherwise paused. The JavaScript callback gets both flags, e.g. "cb(false, true);" at the
    // end of a track.
    private void sendPlayerState(boolean isPlaying, boolean bPlaybackFinished) {
        if (m_playerStateNotification != null) {
            if (isPlaying) {
                m_playerStateNotification.onAudioStarted();
                // Starting playback ends any interruption, so a later pause is reported as a plain
                // pause.
                m_interrupted = false;
            } else if (m_interrupted) {
                m_playerStateNotification.onAudioInterrupted();
            } else if (bPlaybackFinished) {
                m_playerStateNotification.onAudioEnded();
            } else {
                m_playerStateNotification.onAudioPaused();
            }
        }

        if (m_onPlayerStateCallblack.length() > 0) {
            // call JS callback
            final String result = "javascript: " + m_onPlayerStateCallblack
                    + "(" + isPlaying + ", " + bPlaybackFinished + ");";

            sendCommandToJS(result);
        }

    }

    public boolean isRepeat() {
        return m_isRepeat;
    }

    public void setIsRepeat(boolean isRepeat) {
        this.m_isRepeat = isRepeat;
    }

    public boolean isLoop() {
        return m_isLoop;
    }

    public void setIsLoop(boolean isLoop) {
        this.m_isLoop = isLoop;
    }

    // Seeks to a position in milliseconds and sends a progress event at once, in seconds, without
    // waiting for onSeekComplete: 90500 is sent as 90.5.
    public void seekTo(final int value) {
        if (m_mediaplayer == null) {
            return;
        }

        try {
            m_mediaplayer.seekTo(value);
            final String result = "javascript: " + m_onProgressCallblack + "("
                    + value / 1000.0 + ");";

            sendCommandToJS(result);
        } catch (IllegalStateException ex) {
            MCSLogger.log(TAG, "seekTo() error:", ex);
        }
    }

    // Stops any running observer before starting a new thread, so progress events keep coming from
    // one poller after each start.
    private void startOBServer() {
        if (m_observer != null) {
            m_observer.stop();
        }

        m_observer = null;
        m_observer = new MediaObserver();

        Thread observerThread = new Thread(m_observer);
        observerThread.setName("media-observer");
        observerThread.start();
    }

    /**
     * Converts a byte array to a hex string
     * 
     * @param bytes
     *            byte array
     * @return The string representation of the given byte array
     */
    public static String toHex(byte[] bytes) {
        // Signum 1 makes the bytes read as a non-negative number even when the top bit is set.
        BigInteger bi = new BigInteger(1, bytes);

        // Pads to two hex digits per byte so leading zero bytes are kept, e.g. {0x0A, 0xFF} gives
        // the format "%04X" and the result "0AFF".
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Stops playing the current song and starts playing the given song.
     * 
     * @param song
     *            the song entry in JSON format
     */
    private void playSong(final JSONObject song) {
        // Needs a player from init; after terminate the call does nothing.
        if (m_mediaplayer == null) {
            return;
        }

        MCSLogger.log(TAG, "playSong()...");

        try {
            if (m_mediaplayer.isPlaying()) {
                m_mediaplayer.stop();
            }
            MCSLogger.log(TAG, "playSong()... stopped previous track.");
        } catch (IllegalStateException ex) {
            MCSLogger.log(TAG, "playSong()... could not stop previous track.",
                    ex);
        }

        // Focus is released before the reset and requested again after prepare, so each new track
        // makes its own focus request.
        m_audioManager.abandonAudioFocus(m_afChangeListener);
        // reset returns the player to its idle state, which setDataSource requires no matter what
        // state the previous track left it in.
        m_mediaplayer.reset();

        try {
            // Throws JSONException when the song has no audioURL; the catch below then reports a
            // not-playing state.
            String audioUrl = song.getString(SONG_AUDIO_URL);

            m_mediaplayer.setDataSource(audioUrl);
            // prepare is synchronous, so the call blocks until the source is ready to play.
            m_mediaplayer.prepare();

            int result = m_audioManager.requestAudioFocus(
                    m_afChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // start playing
                m_mediaplayer.start();
                MCSLogger.log(TAG,
                        "playSong()... audio focus gained... playing track!");
                sendPlayerState(true);
                startOBServer();
            } else {
                sendPlayerState(false);
                onError(m_mediaplayer, WLMediaPlayer.ERROR_CANNOT_START_PLAYBACK, 0);

                // could not obtain focus...
            }

            // The song-changed callback receives the whole song object as a JavaScript object
            // literal, and it is sent even when focus was refused and the track did not start.
            String songText = song.toString();
            if (m_onPlaySongChangedCallblack != null
                    && !m_onPlaySongChangedCallblack.isEmpty()) {
                final String jsResult = "javascript: "
                        + m_onPlaySongChangedCallblack + "(" + songText + ");";

                sendCommandToJS(jsResult);
            }

        } catch (Exception ex) {
            MCSLogger.log(TAG, "playSong()... could not stop previous track.",
                    ex);
            ex.printStackTrace();
            sendPlayerState(false);
        }

        MCSLogger.log(TAG, "playSong()... done.");
    }

    void setOnCompletionCallback(String callback) {
        m_onCompletionCallblack = callback;
    }

    void setOnProgresCallback(String callback) {
        m_onProgressCallblack = callback;
    }

    void setOnSeekCompleteCallback(String callback) {
        m_onSeekCompleteCallblack = callback;

    }

    void setOnPlaySongChangedCallback(String callback) {
        m_onPlaySongChangedCallblack = callback;
    }

    void setOnPlayerStateCallback(String callback) {
        m_onPlayerStateCallblack = callback;
    }

    void setOnPlaybackErrorCallback(String callback) {
        // Unlike the other setters it trims and maps null to "", because onError calls isEmpty on
        // this value.
        m_onPlaybackErrorCallback = callback != null ? callback.trim() : "";
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        MCSLogger.log(TAG, "onCompletion()");
        if (m_isRepeat) {
            try {
                // A failure such as an index outside the queue is printed and playback stops.
                playSong(m_selectedSongs.get(m_currentSongsIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (m_isLoop) {
            if (m_selectedSongs.size() == 1) {
                try {
                    playSong(m_selectedSongs.get(m_currentSongsIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (m_selectedSongs.size() == 2) {
                playNextSong();
            } else {
                playRandomSong();
            }

        } else {
            // The ended state is sent only when an observer exists, i.e. playback was started by
            // startStop or playSong.
            if (m_observer != null) {
                m_observer.stop();
                sendPlayerState(false, true);
            }

            if (m_onCompletionCallblack != null
                    && !m_onCompletionCallblack.isEmpty()) {
                final String result = "javascript: " + m_onCompletionCallblack
                        + "();";

                sendCommandToJS(result);
            }
        }
        MCSLogger.log(TAG, "onCompletion() ...done");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        MCSLogger.log(TAG, "onSeekComplete()");

        if (m_onSeekCompleteCallblack != null
                && !m_onSeekCompleteCallblack.isEmpty()) {
            final String result = "javascript: " + m_onSeekCompleteCallblack
                    + "();";

            sendCommandToJS(result);
        }
    }

    // Draws again until the index differs from the current one, so the same song never plays twice
    // in a row; onCompletion only calls it for a queue of three or more songs.
    private void playRandomSong() {
        Random rand = new Random();
        int songIndex = rand.nextInt(m_selectedSongs.size());

        while (songIndex == m_currentSongsIndex) {
            songIndex = rand.nextInt(m_selectedSongs.size());
        }

        m_currentSongsIndex = songIndex;
        playSong(m_selectedSongs.get(m_currentSongsIndex));
    }

    // Positions at or past the end of the queue are ignored; negative positions are not checked
    // here, and playSongs checks them before calling.
    public void playSong(int position) {
        if (position < m_selectedSongs.size()) {
            m_currentSongsIndex = position;
            playSong(m_selectedSongs.get(m_currentSongsIndex));

        }
    }

    // Wraps to the first song after the last: with 3 songs and index 2 the next index is 0. On an
    // empty queue get(0) throws IndexOutOfBoundsException to the caller. Returns the new index.
    public int playNextSong() {
        if (m_currentSongsIndex + 1 < m_selectedSongs.size()) {
            m_currentSongsIndex = m_currentSongsIndex + 1;
            playSong(m_selectedSongs.get(m_currentSongsIndex));
        } else {
            m_currentSongsIndex = 0;
            playSong(m_selectedSongs.get(m_currentSongsIndex));

        }

        return m_currentSongsIndex;
    }

    // Wraps to the last song before the first: with 3 songs and index 0 the new index is 2.
    // Returns the new index.
    public int playPrevSong() {
        if (m_currentSongsIndex - 1 >= 0) {
            m_currentSongsIndex = m_currentSongsIndex - 1;
            playSong(m_selectedSongs.get(m_currentSongsIndex));
        } else {
            m_currentSongsIndex = m_selectedSongs.size() - 1;
            playSong(m_selectedSongs.get(m_currentSongsIndex));

        }

        return m_currentSongsIndex;
    }

    // Posts the URL to the Handler's thread because WebView calls must be made on its own thread,
    // while callers include the observer thread. A null WebView drops the command.
    private void sendCommandToJS(final String jsCommand) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    m_webView.loadUrl(jsCommand);
                }
            }
        });
    }

    public boolean isInit() {
        return m_isInit;
    }

    @SuppressWarnings("deprecation")
    public void mute() {
        // The stream mute applies to the whole music stream of the device, not only to this
        // player.
        AudioManager audioManager = (AudioManager) WLHost.getInstance()
                .getApplication()
                .getSystemService(WLHost.getInstance().getApplication().AUDIO_SERVICE);

        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        // Only records calls made through this class; mute changes made elsewhere are not
        // reflected in isMute.
        m_isMute = true;
    }

    @SuppressWarnings("deprecation")
    public void unmute() {
        AudioManager audioManager = (AudioManager) WLHost.getInstance()
                .getApplication()
                .getSystemService(WLHost.getInstance().getApplication().AUDIO_SERVICE);

        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        m_isMute = false;
    }

    public boolean isMute() {
        return m_isMute;
    }

    /**
     * Run search over audio archive and create a JSON object which contains
     * songs, albums and artist arrays.
     * 
     * @return String in JSON format which contains the search results.
     */
    public String searchItems(String searchString, String itemTypes,
            String maxCount) {
        // searchSongs also replaces the play queue with the songs found, so a search changes what
        // the next and previous calls play.
        JSONArray songsData = searchSongs(searchString, maxCount);
        int numOfSongsSearched = songsData.length();
        // Falls back to 10 when maxCount is not a number; searchSongs makes the same fallback on
        // its own.
        int numResults = 10;
        try {
            numResults = Integer.parseInt(maxCount);
        } catch (NumberFormatException e) {
            MCSLogger.log(ELogType.eWarning, TAG, "Error parsing numResults",
                    e);
        }

        JSONArray albatmsData = null;
        int numOfAlbumsSearched = 0;
        // Songs fill the result first and albums and artists share what remains, e.g. maxCount 10
        // with 4 songs allows 6 albums; if 3 albums are found, 3 artists are allowed. A category
        // with no room left is put in as null.
        int remain = numResults - numOfSongsSearched;

        if (remain > 0) {
            albatmsData = searchAlbums(searchString, Integer.toString(remain));
            numOfAlbumsSearched = albatmsData.length();
            remain = remain - numOfAlbumsSearched;
        }

        JSONArray artistsData = null;

        if (remain > 0) {
            artistsData = searchArtists(searchString, Integer.toString(remain));

        }

        HashMap<String, JSONArray> result = new HashMap<String, JSONArray>();
        result.put("songs", songsData);
        result.put("albums", albatmsData);
        result.put("artists", artistsData);

        String resStr = new JSONObject(result).toString();
        MCSLogger.log("****>", "searchItems finished");
        return resStr;
    }

    /**
     * Returns a page of items of the given type together with the total count
     * and the first letter index.
     */
    public String getListItems(String itemType, int startItem,
            int numberOfItems, String jsonData) {
        // An unknown item type leaves items and letters null and the count 0, so the result has
        // maxCount 0 and no letters or items entries.
        JSONObject letters = null;
        JSONArray items = null;
        int totalItemsNumber = 0;
        if (itemType.compareToIgnoreCase(ITEM_TYPE_SONG) == 0) {
            items = getListSongs(startItem, numberOfItems, jsonData);
            // The total and letters come from the cached full list, which the getList call on the
            // line before has just loaded or reused, so they describe the whole list, not only the
            // page.
            totalItemsNumber = m_songsList.size();
            letters = mapLettersToJSONObject(m_songsList.getFirstLetters());
        } else if (itemType.compareToIgnoreCase(ITEM_TYPE_PLAYLIST) == 0) {
            items = getListPlaylist(startItem, numberOfItems, jsonData);
            totalItemsNumber = m_playlistList.size();
            letters = mapLettersToJSONObject(m_playlistList.getFirstLetters());
        } else if (itemType.compareToIgnoreCase(ITEM_TYPE_ARTIST) == 0) {
            items = getListArtists(startItem, numberOfItems, jsonData);
            totalItemsNumber = m_artistList.size();
            letters = mapLettersToJSONObject(m_artistList.getFirstLetters());
        } else if (itemType.compareToIgnoreCase(ITEM_TYPE_GENRE) == 0) {
            items = getListGenres(startItem, numberOfItems, jsonData);
            totalItemsNumber = m_genrestList.size();
            letters = mapLettersToJSONObject(m_genrestList.getFirstLetters());
        } else if (itemType.compareToIgnoreCase(ITEM_TYPE_ALBUM) == 0) {
            items = getListAlbums(startItem, numberOfItems, jsonData);
            totalItemsNumber = m_albumsList.size();
            letters = mapLettersToJSONObject(m_albumsList.getFirstLetters());
        }

        JSONObject results = assembleResult(totalItemsNumber, letters,
                items);

        return results.toString();
    }

    /**
     * Returns a page of genres as a JSON array.
     */
    private JSONArray getListGenres(int startItem, int numberOfItems,
            String jsonData) {
        MCSLogger.log("****>", "getListGenres started - done");

        JSONArray items = new JSONArray();
        // With no seed in jsonData the seed is 0, and any order other than random gives ByName;
        // the list is reloaded only when either value differs from the cached one.
        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        if (m_genrestList == null || m_genresSortType != sort
                || m_genreSeed != seed) {
            m_genrestList = m_mediaDBWrapper.getListGenres(sort, seed);

            m_genresSortType = sort;
            m_genreSeed = seed;
        }

        // Returns an empty page when startItem is outside the list.
        if (startItem < m_genrestList.size() && startItem >= 0) {
            try {
                // Clips the last index to the list: startItem 5, numberOfItems 10 and 12 genres
                // give endItem 14, clipped to 11, so 7 entries are returned.
                int endItem = startItem + numberOfItems - 1;

                if (endItem >= m_genrestList.size()) {
                    endItem = m_genrestList.size() - 1;
                }

                for (int i = startItem; i <= endItem; i++) {
                    GenreInfo entry = m_genrestList.get(i);

                    JSONObject obj = new JSONObject();
                    obj.put(ITEM_ID, entry.m_id);
                    obj.put(ITEM_NAME, entry.m_name);

                    items.put(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        MCSLogger.log("****>", "getListGenres finished");
        return items;
    }

    private JSONArray getListArtists(int startItem, int numberOfItems,
            String jsonData) {
        MCSLogger.log("****>", "getListArtists started, start item: "
                + startItem + ", numberOfItems: " + numberOfItems);

        JSONArray items = new JSONArray();

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        // Reuses the cached artist list across pages; a new sort type or seed triggers a new
        // database read.
        if (m_artistList == null || m_artistSortType != sort
                || m_artistSeed != seed) {
            m_artistList = m_mediaDBWrapper.getListArtists(sort, seed);

            m_artistSortType = sort;
            m_artistSeed = seed;
        }

        prepareArtistResult(m_artistList, startItem, numberOfItems, items);
        MCSLogger.log("****>", "getListArtists finished, count: "
                + items.length());
        return items;
    }

    private JSONArray getListPlaylist(int startItem, int numberOfItems,
            String jsonData) {
        MCSLogger.log("****>", "getListPlaylist started - done");

        JSONArray items = new JSONArray();

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        // Same caching rule as the other top-level lists, keyed on sort type and seed.
        if (m_playlistList == null || m_playlistSortType != sort
                || m_playlistSeed != seed) {
            m_playlistList = m_mediaDBWrapper.getListPlaylists(sort, seed);

            m_playlistSortType = sort;
            m_playlistSeed = seed;
        }

        if (startItem < m_playlistList.size() && startItem >= 0) {
            try {
                int endItem = startItem + numberOfItems - 1;

                if (endItem >= m_playlistList.size()) {
                    endItem = m_playlistList.size() - 1;
                }

                for (int i = startItem; i <= endItem; i++) {
                    PlaylistInfo entry = m_playlistList.get(i);

                    JSONObject obj = new JSONObject();
                    obj.put(ITEM_ID, entry.m_id);
                    obj.put(ITEM_NAME, entry.m_name);
                    items.put(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        MCSLogger.log("****>", "getListPlaylist finished");
        return items;
    }

    private JSONArray getListAlbums(int startItem, int numberOfItems,
            String jsonData) {
        MCSLogger.log("****>", "getListAlbums started - done");
        JSONArray items = new JSONArray();

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        // Same caching rule, keyed on sort type and seed.
        if (m_albumsList == null || m_albumSortType != sort
                || m_albumSeed != seed) {
            m_albumsList = m_mediaDBWrapper.getListAlbums(sort, seed);

            m_albumSortType = sort;
            m_albumSeed = seed;
        }

        prepareResult(m_albumsList, startItem, numberOfItems, items);
        MCSLogger.log("****>", "getListAlbums finished");
        return items;
    }

    // Turns per-letter counts into the index of the first item for each letter in character order.
    // With counts {A=2, B=3, C=5}, A maps to 0, B to 2 and C to 5, since each start adds the count
    // of the letter before it. This holds only if the list is ordered so that each letter's items
    // are contiguous in that order.
    private JSONObject mapLettersToJSONObject(
            HashMap<Character, Integer> letterMap) {
        TreeSet<Character> ts = new TreeSet<Character>(letterMap.keySet());

        Iterator<Character> itr = ts.iterator();
        int startCount = 0;
        int totalCount = 0;

        JSONObject letters = new JSONObject();
        while (itr.hasNext()) {
            Character c = itr.next();
            // Adds the previous letter's count before storing, which is why the first letter
            // always maps to 0.
            startCount += totalCount;
            try {
                letters.put(c.toString(), startCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            totalCount = letterMap.get(c);
        }

        return letters;
    }

    // Packs a page into {maxCount, letters, items}; maxCount is the size of the full list, not of
    // the page.
    private JSONObject assembleResult(int totalItemsNumber, JSONObject letters,
            JSONArray list) {
        JSONObject results = new JSONObject();
        try {
            results.put(MAX_COUNT, totalItemsNumber);
            results.put(LETTERS, letters);
            results.put(ITEMS, list);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Returns a page of songs as a JSON array.
     */
    private JSONArray getListSongs(int startSong, int numberOfSongs,
            String jsonData) {
        MCSLogger.log("****>", "getListSongs started, startSong: " + startSong);
        JSONArray items = new JSONArray();

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        // Same caching rule as the other top-level lists, keyed on sort type and seed.
        if (m_songsList == null || m_songsSortType != sort
                || m_songsSeed != seed) {
            m_songsList = m_mediaDBWrapper.getListSongs(sort, seed);

            m_songsSortType = sort;
            m_songsSeed = seed;
        }

        prepareSongsResult(m_songsList, startSong, numberOfSongs, items);
        MCSLogger.log("****>", "getListSongs finished");
        return items;
    }

    // Shared by the song lists, the song searches and getListSongByID. It uses the same range and
    // clipping rule as getListGenres and adds to items only the songs from startSong onward.
    private void prepareSongsResult(ArrayList<SongInfo> songList,
            int startSong, int numberOfSongs, JSONArray items) {
        if (startSong < songList.size() && startSong >= 0) {
            try {
                int endSong = startSong + numberOfSongs - 1;

                if (endSong >= songList.size()) {
                    endSong = songList.size() - 1;
                }

                for (int i = startSong; i <= endSong; i++) {
                    SongInfo entry = songList.get(i);

                    JSONObject obj = new JSONObject();
                    obj.put(SONG_ID, entry.getSongID());
                    obj.put(SONG_NAME, entry.getName());
                    obj.put(SONG_ARTIST, entry.getArtist());
                    obj.put(SONG_ALBUM, entry.getAlbum());
                    obj.put(SONG_ARTIST_ID, entry.getArtistID());
                    obj.put(SONG_ALBUM_ID, entry.getAlbumID());
                    obj.put(SONG_TRACK_NUMBER, entry.getTrackNumber());
                    obj.put(SONG_LENGTH, entry.getDuration());
                    obj.put(SONG_AUDIO_URL, entry.getAudioURL());

                    // Fills the image URL on the entry before it is read below.
                    m_mediaDBWrapper.retrieveImage(entry);

                    String imageUrl = entry.getImageUrl();
                    // A missing or blank image URL is sent as an empty string so the key is always
                    // present.
                    if (imageUrl == null || imageUrl.trim().length() == 0) {
                        imageUrl = "";
                    }

                    obj.put(SONG_IMAGE_DATA, imageUrl);

                    // The song's own image URL is passed in together with the artist and album
                    // ids; the wrapper's answer goes into the artist and album image keys.
                    String artistImageUrl = m_mediaDBWrapper
                            .getArtistImageUrlIfExists(entry.getArtistID(),
                                    imageUrl);
                    obj.put(SONG_ARTIST_IMAGE_URL, artistImageUrl);

                    String albumImageUrl = m_mediaDBWrapper
                            .getAlbumImageUrlIfExists(entry.getAlbumID(),
                                    imageUrl);
                    obj.put(SONG_ALBUM_IMAGE_URL, albumImageUrl);

                    items.put(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Run search over audio archive and return the found songs. The result
     * also becomes the list of selected songs.
     * 
     * @return JSON array which contains songs.
     */
    private JSONArray searchSongs(String searchString, String maxResults) {
        MCSLogger.log("****>", "searchSongs started - done");
        int numResults = 10;

        JSONArray resultsJson = new JSONArray();
        try {
            // Any parse failure, including a null string, keeps the default of 10 results.
            numResults = Integer.parseInt(maxResults);

        } catch (Throwable e) {
            MCSLogger.log(ELogType.eWarning, TAG, "Error parsing numResults",
                    e);
        }

        ArrayList<SongInfo> songsArray = m_mediaDBWrapper.searchSongs(
                searchString, numResults);

        // The page starts at 0 and allows up to numResults entries, so every song the wrapper
        // returned within that limit is included.
        prepareSongsResult(songsArray, 0, numResults, resultsJson);
        // save the list of selected songs
        m_selectedSongs.clear();
        for (int i = 0; i < resultsJson.length(); ++i) {
            try {
                m_selectedSongs.add(resultsJson.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MCSLogger.log("****>", "searchSongs finished");

        return resultsJson;
    }

    private JSONArray searchAlbums(String searchString, String maxResults) {
        MCSLogger.log("****>", "searchAlbums started");
        int numResults = 10;
        JSONArray items = new JSONArray();
        try {
            numResults = Integer.parseInt(maxResults);

        } catch (Throwable e) {
            MCSLogger.log(ELogType.eWarning, TAG, "Error parsing numResults",
                    e);

        }

        ArrayList<AlbumInfo> foundAlbums = m_mediaDBWrapper.searchAlbums(
                searchString, numResults);
        // Albums go through the same JSON builder as the album lists, so search and list entries
        // have the same keys.
        prepareResult(foundAlbums, 0, numResults, items);

        MCSLogger.log("****>", "searchAlbums finished");
        return items;
    }

    private JSONArray searchArtists(String searchString, String maxResults) {
        MCSLogger.log("****>", "searchArtists started");
        int numResults = 10;
        JSONArray items = new JSONArray();
        try {
            numResults = Integer.parseInt(maxResults);

        } catch (Throwable e) {
            MCSLogger.log(ELogType.eWarning, TAG, "Error parsing numResults",
                    e);
        }

        ArrayList<ArtistInfo> foundArtists = m_mediaDBWrapper.searchArtists(
                searchString, numResults);
        prepareArtistResult(foundArtists, 0, numResults, items);

        MCSLogger.log("****>", "searchArtists finished");
        return items;
    }

    // Builds artist entries with ID, name and image URL, using the same range and clipping rule as
    // the song pages; a blank image becomes "".
    private void prepareArtistResult(ArrayList<ArtistInfo> artistList,
            int startArtist, int numberOfArtists, JSONArray items) {
        if (startArtist < artistList.size() && startArtist >= 0) {
            try {
                int endArtist = startArtist + numberOfArtists - 1;

                if (endArtist >= artistList.size()) {
                    endArtist = artistList.size() - 1;
                }

                for (int i = startArtist; i <= endArtist; i++) {
                    ArtistInfo entry = artistList.get(i);

                    JSONObject obj = new JSONObject();
                    obj.put(ITEM_ID, entry.getID());
                    obj.put(ITEM_NAME, entry.getName());

                    m_mediaDBWrapper.retrieveImage(entry);

                    String imageStr = entry.getImageUrl();
                    if (imageStr != null && imageStr.trim().length() != 0) {
                        obj.put(SONG_IMAGE_DATA, imageStr);
                    } else {
                        obj.put(SONG_IMAGE_DATA, "");
                    }

                    items.put(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the items under the given parent item (songs of a playlist or
     * album, albums of an artist or genre), or the song with the given ID.
     * 
     * @param fromListType
     *            e.g. song/playlist/album/artist/genre
     * @param ID
     *            the id of the parent item
     * @param intermideListType
     *            the type of the listed items under an artist (album)
     * @return for a song, an array with the found song; otherwise a JSON
     *         object with the total count, the first letters and the items
     */
    public String getList(String fromListType, String ID,
            String intermideListType, int startItemIndex, int itemsCount,
            String jsonData) {
        // Read here but not used below; the sort type is read again inside each list method
        // through getSortType.
        String sortType = getSearchOrder(jsonData);
        long seed = getSearchSeed(jsonData);

        // Null arguments become empty strings so the compareToIgnoreCase calls below do not throw;
        // an empty type matches no branch.
        if (fromListType == null) {
            fromListType = "";
        }
        if (intermideListType == null) {
            intermideListType = "";
        }
        if (ID == null) {
            ID = "";
        }

        JSONObject letters = null;
        JSONArray items = null;
        int totalItemsNumber = 0;
        if (fromListType.compareToIgnoreCase(ITEM_TYPE_SONG) == 0) {
            // A song request returns just the JSON array of songs, without the count and letters
            // wrapper the other branches use.
            return getListSongByID(ID, startItemIndex, itemsCount).toString();
        } else if (fromListType.compareToIgnoreCase(ITEM_TYPE_PLAYLIST) == 0) {
            items = getListSongsByPlaylist(ID, startItemIndex, itemsCount, jsonData);
            totalItemsNumber = m_songsByPlaylist.size();
            letters = mapLettersToJSONObject(m_songsByPlaylist
                    .getFirstLetters());
        } else if (fromListType.compareToIgnoreCase(ITEM_TYPE_ARTIST) == 0) {
            // For an artist only the album view is supported; any other intermediate type gives an
            // empty result with maxCount 0.
            if (intermideListType.compareToIgnoreCase(ITEM_TYPE_ALBUM) == 0) {
                items = getListAlbumsByArtist(ID,
                        startItemIndex, itemsCount, jsonData);
                totalItemsNumber = m_albulmsByArtistList.size();
                letters = mapLettersToJSONObject(m_albulmsByArtistList
                        .getFirstLetters());
            }
        } else if (fromListType.compareToIgnoreCase(ITEM_TYPE_GENRE) == 0) {
            items = getListAlbumsByGenre(ID,
                    startItemIndex, itemsCount, jsonData);
            totalItemsNumber = m_albumsByGenreList.size();
            letters = mapLettersToJSONObject(m_albumsByGenreList
                    .getFirstLetters());
        } else if (fromListType.compareToIgnoreCase(ITEM_TYPE_ALBUM) == 0) {
            items = getListSongsByAlbum(ID,
                    startItemIndex, itemsCount, jsonData);

            totalItemsNumber = m_songsByAlbumList.size();
            letters = mapLettersToJSONObject(m_songsByAlbumList
                    .getFirstLetters());

        }

        JSONObject results = assembleResult(totalItemsNumber, letters,
                items);

        return results.toString();
    }

    // Returns the "seed" value from the options JSON, sent as a string, or 0 when the JSON is
    // empty, unparsable or has no seed; the random sort uses it, so the same seed gives the same
    // order across pages.
    private long getSearchSeed(String jsonData) {
        long seed = 0;
        // Get the seed, when using RANDOM
        if (jsonData != null && jsonData.trim().length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonData);
                if (json != null) {
                    String seedData = json.getString("seed");
                    seed = Long.parseLong(seedData);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Could not parse JSON: " + jsonData, e);
            }

        }
        return seed;
    }

    // Returns the "order" value, or "default" when the JSON is empty, unparsable or lacks the key.
    private String getSearchOrder(String jsonData) {
        String searchOrder = SEARCH_ORDER_DEFAULT;
        if (jsonData != null && jsonData.trim().length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonData);
                if (json != null) {
                    searchOrder = json.getString("order");
                }
            } catch (Throwable e) {
                Log.w(TAG, "Could not parse JSON: " + jsonData, e);
            }

        }
        return searchOrder;
    }

    // Only "random", in any case, gives Random; "alphabetical", "default" and any other value all
    // give ByName.
    private SortType getSortType(String jsonData) {
        SortType sortType = SortType.ByName;
        String searchOrder = getSearchOrder(jsonData);
        if (searchOrder.compareToIgnoreCase(SEARCH_ORDER_RANDOM) == 0) {
            return SortType.Random;
        }

        return sortType;
    }

    private JSONObject stringToJSON(String jsonData, String logDescription) {
        // The JavaScript side can pass the text "undefined" for a missing argument, which is
        // mapped to null rather than parsed.
        if (jsonData.equals("undefined")) {
            return null;
        }

        JSONObject json = null;

        try {
            json = new JSONObject(jsonData);

        } catch (JSONException ex) {
            Log.w(TAG, "Could not parse JSON: " + jsonData + "; "
                    + logDescription, ex);
        }

        return json;
    }

    private JSONArray getListSongsByAlbum(String albumID, int startItem,
            int itemsCount, String jsonData) {
        MCSLogger.log("****>", "getListSongsByAlbum started - done");
        JSONArray items = new JSONArray();
        // An album id that is not a number falls back to Integer.MAX_VALUE, and that value is
        // passed to the database query and cached like any other id.
        int parentID = Integer.MAX_VALUE;

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        try {
            parentID = Integer.parseInt(albumID);
        } catch (NumberFormatException ex) {
            MCSLogger.log(TAG, "getListSongsByAlbum", ex);
        }

        // The parent id is part of the cache key, so switching albums reloads even with the same
        // sort and seed.
        if (m_songsByAlbumList == null || m_songsByAlbumSortType != sort
                || m_songsByAlbumSeed != seed || m_songsByAlbumParentID != parentID) {
            m_songsByAlbumList = m_mediaDBWrapper.getListSongsByAlbum(parentID,
                    sort, seed);

            m_songsByAlbumSortType = sort;
            m_songsByAlbumSeed = seed;
            m_songsByAlbumParentID = parentID;
        }

        prepareSongsResult(m_songsByAlbumList, startItem, itemsCount, items);

        return items;
    }

    private JSONArray getListAlbumsByGenre(String genreID, int startItem,
            int itemsCount, String jsonData) {
        MCSLogger.log("****>", "getListAlbumsByGenre started - startItem: "
                + startItem + ", numberOfItems: " + itemsCount);

        // Unlike the other nested lists, an unparsable genre id falls back to -1.
        int parentID = -1;
        try {
            parentID = Integer.parseInt(genreID);
        } catch (NumberFormatException nfe) {
            System.out.println("parse value is not valid : " + nfe);
        }

        JSONArray items = new JSONArray();

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        if (m_albumsByGenreList == null || m_albumsByGenreSortType != sort
                || m_albumsByGenreSeed != seed
                || m_albumsByGenreParentID != parentID) {
            m_albumsByGenreList = m_mediaDBWrapper.getListAlbumsByGenre(
                    parentID, sort, seed);

            m_albumsByGenreSortType = sort;
            m_albumsByGenreSeed = seed;
            m_albumsByGenreParentID = parentID;
        }

        prepareResult(m_albumsByGenreList, startItem, itemsCount, items);
        MCSLogger.log("****>", "getListAlbumsByGenre finished");

        return items;
    }

    private JSONArray getListSongsByPlaylist(String playlistID, int startItem,
            int itemsCount, String jsonData) {
        MCSLogger.log("****>", "getListSongsByPlaylist started");

        JSONArray items = new JSONArray();
        // An unparsable playlist id falls back to Integer.MAX_VALUE, as for albums and artists.
        int parentID = Integer.MAX_VALUE;

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        try {
            parentID = Integer.parseInt(playlistID);
        } catch (NumberFormatException ex) {
            MCSLogger.log(TAG, "getListSongsByAlbum", ex);
        }

        // Keyed on sort, seed and playlist id, as for the album and genre children.
        if (m_songsByPlaylist == null || m_songsByPlayistSortType != sort
                || m_songsByPlayistSeed != seed
                || m_songsByPlayistParentID != parentID) {
            m_songsByPlaylist = m_mediaDBWrapper.getListSongsByPlaylist(
                    parentID, sort, seed);

            m_songsByPlayistSortType = sort;
            m_songsByPlayistSeed = seed;
            m_songsByPlayistParentID = parentID;
        }

        prepareSongsResult(m_songsByPlaylist, startItem, itemsCount, items);

        MCSLogger.log("****>", "getListSongsByPlaylist finished");
        return items;
    }

    // Looks up songs by a single id with no caching; an unparsable id falls back to
    // Integer.MAX_VALUE.
    private JSONArray getListSongByID(String songID, int startItem,
            int itemsCount) {
        JSONArray items = new JSONArray();
        int parentID = Integer.MAX_VALUE;

        try {
            parentID = Integer.parseInt(songID);
        } catch (NumberFormatException ex) {
            MCSLogger.log(TAG, "getListSongByID", ex);
        }

        ArrayList<SongInfo> songList = m_mediaDBWrapper.getListSongs(parentID);

        prepareSongsResult(songList, startItem, itemsCount, items);

        return items;
    }

    @SuppressLint("DefaultLocale")
    private JSONArray getListAlbumsByArtist(String artistID, int startItem,
            int itemsCount, String jsonData) {
        MCSLogger.log("****>", "getListAlbumsByArtist started - done");

        JSONArray items = new JSONArray();
        // An unparsable artist id falls back to Integer.MAX_VALUE.
        int parentID = Integer.MAX_VALUE;
        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        try {
            parentID = Integer.parseInt(artistID);
        } catch (NumberFormatException ex) {
            MCSLogger.log(TAG, "NumberFormatException", ex);
        }

        if (m_albulmsByArtistList == null
                || m_albulmsByArtistSortType != sort
                || m_albulmsByArtistSeed != seed
                || m_albumsByArtistParentID != parentID) {
            m_albulmsByArtistList = m_mediaDBWrapper.getListAlbumsByArtist(
                    parentID, sort, seed);

            m_albulmsByArtistSortType = sort;
            m_albulmsByArtistSeed = seed;
            m_albumsByArtistParentID = parentID;
        }

        prepareResult(m_albulmsByArtistList, startItem, itemsCount, items);

        MCSLogger.log("****>", "getListAlbumsByArtist finished");

        return items;
    }

    // Builds album entries in which both album and name hold the album name, plus ID, artist and
    // image URL, using the same range and clipping rule as the song pages.
    private void prepareResult(ArrayList<AlbumInfo> albumList, int startItem,
            int itemsCount, JSONArray items) {
        if (startItem < albumList.size() && startItem >= 0) {
            try {
                int endItem = startItem + itemsCount - 1;

                if (endItem >= albumList.size()) {
                    endItem = albumList.size() - 1;
                }

                for (int i = startItem; i <= endItem; i++) {
                    AlbumInfo entry = albumList.get(i);

                    JSONObject obj = new JSONObject();
                    obj.put(ITEM_ID, entry.m_id);
                    obj.put(SONG_ARTIST, entry.getArtistName());
                    obj.put(SONG_ALBUM, entry.m_name);
                    obj.put(SONG_NAME, entry.m_name);

                    m_mediaDBWrapper.retrieveImage(entry);

                    String imageStr = entry.getImageUrl();

                    if (imageStr != null && imageStr.trim().length() != 0) {
                        obj.put(SONG_IMAGE_DATA, imageStr);
                    } else {
                        obj.put(SONG_IMAGE_DATA, "");
                    }

                    items.put(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // With no song and no type (null or "undefined") it replays from the existing queue at the
    // given position. Otherwise it clears the queue and loads the one song with that id; with any
    // other type the queue stays empty and nothing plays.
    public void playSongs(String songID, String itemType, int position) {
        if ((songID == null || songID.equals("undefined"))
                && (itemType == null || itemType.equals("undefined"))) {
            // An out-of-range position leaves the queue and the player unchanged.
            if (position >= 0 && position < m_selectedSongs.size()) {
                playSong(position);
            }

            return;
        }

        m_selectedSongs.clear();

        JSONArray items = null;

        if (ITEM_TYPE_SONG.equalsIgnoreCase(itemType)) {
            // TODO send first item for now
            items = getListSongByID(songID, 0, 1);
        }

        if (items != null) {
            // save the list of selected songs
            for (int i = 0; i < items.length(); ++i) {
                try {
                    JSONObject jsonObj = items.getJSONObject(i);
                    m_selectedSongs.add(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // play the selected song
            if (position >= 0 && position < m_selectedSongs.size()) {
                // playSong returns only after prepare and start, so a seek made by the caller
                // right after this applies to the new track.
                playSong(position);
            }
        }
    }

    public void playSongsFromPosition(String data, String dataType,
            int position, int milisecPosition) {
        // Plays first, then seeks, so the position applies to the newly loaded track; a position
        // of 0 or less starts from the beginning.
        playSongs(data, dataType, position);

        if (milisecPosition > 0) {
            try {
                m_mediaplayer.seekTo(milisecPosition);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public String searchVideoItems(String searchString, int maxlimit, String searchOptions) {
        HashMap<String, JSONArray> results = new HashMap<String, JSONArray>();
        JSONArray videosData = new JSONArray();
        ArrayList<VideoInfo> searchVideos = m_mediaDBWrapper.searchVideos(
                searchString, maxlimit);
        // The search results go through the same page builder, starting at 0 with maxlimit as the
        // page size.
        prepareVideoResult(searchVideos, 0, maxlimit, videosData);

        results.put("videos", videosData);

        return new JSONObject(results).toString();
    }

    public String getCameraVideos(int startItem, int numberOfItems, String jsonData) {
        // calls getVideos with a boolean which indicates that
        // videos shot on the camera should be returned
        return getVideos(startItem, numberOfItems, jsonData, true).toString();
    }

    public String getNonCameraVideos(int startItem, int numberOfItems, String jsonData) {
        // calls getVideos with a boolean which indicates that
        // videos not shot on the camera should be returned
        return getVideos(startItem, numberOfItems, jsonData, false).toString();
    }

    // Unlike the audio lists, the video list is read from the database on every call, and the
    // count and letters come from that full list.
    private JSONObject getVideos(int startItem, int numberOfItems, String jsonData, boolean isCameraVideo) {
        JSONArray items = new JSONArray();

        long seed = getSearchSeed(jsonData);
        SortType sort = getSortType(jsonData);

        // get videos depending on the state of the isCameraVideo parameter
        WLMediaArrayList<VideoInfo> videosList = m_mediaDBWrapper.getListVideos(sort, seed, isCameraVideo);

        prepareVideoResult(videosList, startItem, numberOfItems, items);
        JSONObject letters = mapLettersToJSONObject(videosList.getFirstLetters());

        JSONObject results = assembleResult(videosList.size(), letters, items);

        return results;
    }

    // Builds video entries with ID, name, length, videoURL, artist, album and image URL, using the
    // same range and clipping rule as the other pages; a blank image becomes "".
    private void prepareVideoResult(ArrayList<VideoInfo> videoList, int startItem, int numberOfItems, JSONArray items) {
        if (startItem < videoList.size() && startItem >= 0) {

            try {
                int endItem = startItem + numberOfItems - 1;

                if (endItem >= videoList.size()) {
                    endItem = videoList.size() - 1;
                }

                for (int i = startItem; i <= endItem; i++) {
                    VideoInfo entry = videoList.get(i);

                    JSONObject obj = new JSONObject();
                    obj.put(SONG_ID, entry.getVideoID());
                    obj.put(SONG_NAME, entry.getName());
                    obj.put(SONG_LENGTH, entry.getDuration());
                    obj.put(VIDEO_VIDEO_URL, entry.getVideoURL());

                    obj.put(SONG_ARTIST, entry.getArtist());
                    obj.put(SONG_ALBUM, entry.getAlbum());

                    String imageStr = entry.getImageUrl();
                    if (imageStr != null && imageStr.trim().length() != 0) {
                        obj.put(SONG_IMAGE_DATA, imageStr);
                    } else {
                        obj.put(SONG_IMAGE_DATA, "");
                    }
                    items.put(obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // Releases focus, stops the observer and clears the player field at once so later calls return
    // early; stop and release are posted to the Handler thread using the captured reference. A
    // second call finds the field null and does nothing.
    public void terminate() {
        final WLMediaPlayer mediaPlayer = m_mediaplayer;
        if (mediaPlayer != null) {
            m_audioManager.abandonAudioFocus(m_afChangeListener);
            if (m_observer != null) {
                m_observer.stop();
                m_observer = null;
            }

            m_mediaplayer = null;
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each step has its own catch, so a failing stop does not prevent release.
                        mediaPlayer.stop();
                    } catch (Throwable e) {
                        MCSLogger.log(TAG, "Error stopping mediaPlayer", e);
                    }

                    try {
                        mediaPlayer.release();
                    } catch (Throwable e) {
                        MCSLogger.log(TAG, "Error releasing mediaPlayer", e);
                    }
                }
            });

        }

    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        MCSLogger.log(TAG, "onError: what=" + what);
        if (m_webView != null && !m_onPlaybackErrorCallback.isEmpty()) {
            try {
                String description = WLMediaPlayer.ERROR_TEXTS[what];
                final String result = "javascript: "
                        + m_onPlaybackErrorCallback + "({code: " + what
                        + ", description: '" + description + "'});";

                sendCommandToJS(result);
            } catch (Throwable e) {
                MCSLogger.log(ELogType.eWarning, TAG,
                        "Error sending media player error event", e);
            }

        }
        return true;
    }

    // Only one listener is kept; a new registration replaces the previous one, and null removes
    // it.
    public void registerPlayerStateNotification(
            IPlayerStateNotification listener) {
        m_playerStateNotification = listener;
    }

    // Native playback events; sendPlayerState sends exactly one of the first four per state
    // change, and the focus listener sends onAudioFailedToPlay.
    public interface IPlayerStateNotification {
        void onAudioStarted();

        void onAudioEnded();

        void onAudioPaused();

        void onAudioInterrupted();

        void onAudioFailedToPlay(Exception ex);
    }

    /** The file at path if it lies in the phone's shared storage, where the media library is; null otherwise. */
    private static File inSharedStorage(String path) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the check, so
        // "/storage/emulated/0/../1/x" is compared as "/storage/emulated/1/x".
        File file = new File(path).getCanonicalFile();
        String storage = Environment.getExternalStorageDirectory().getCanonicalPath();
        // The separator after the root means the storage directory itself and siblings whose names
        // only start with the same text do not match.
        return file.getPath().startsWith(storage + File.separator) ? file : null;
    }

    // HACK: enable HTTP requests - streaming video
    private boolean initWebServer() {
        // initialize the media request handlers
        final ImageServer imageServer = ImageServer.getInstance();
        // Three handlers follow, one per URL prefix; each canProcess checks only the start of the
        // request URL.
        imageServer.init();
        imageServer.addRequestHandler(new IRequestHandler() {

            @Override
            public boolean canProcess(Request request) {
                if (request.getUrl().startsWith(MEDIA_IMAGE)) {
                    return true;
                }

                return false;
            }

            @Override
            public Response processRequest(Request request, int connectionID) {
                Response response = null;

                try {
                    String mediaPath = URLDecoder.decode(
                            HttpUtils.extractUrlPath(request.getUrl()),
                            "UTF-8");
                    // Removes the route prefix: "/mediaimage/storage/emulated/0/a.mp3" splits into
                    // "", "mediaimage", "storage" and so on, and removing "/mediaimage" leaves
                    // "/storage/emulated/0/a.mp3".
                    String[] splited = mediaPath.split("/");
                    mediaPath = mediaPath.replace("/" + splited[1], "");
                    // Paths outside shared storage get a null response and are not read.
                    if (inSharedStorage(mediaPath) == null) {
                        return null;
                    }

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    byte[] data;
                    try {
                        retriever.setDataSource(mediaPath);
                        // Reads the picture embedded in the media file; the retriever is released
                        // in finally even when setDataSource throws.
                        data = retriever.getEmbeddedPicture();
                    } finally {
                        retriever.release();
                    }

                    if (data != null) {
                        // The whole image goes out in one response, sent as image/png whatever
                        // format the embedded bytes are in. A file without a picture gets a null
                        // response.
                        response = new Response(
                                "OK", 200, null, data, true);
                        response.addHeaderField("Access-Control-Allow-Origin", "*");
                        response.addHeaderField("Content-Type", "image/png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            public void setHttpParams(IHttpLayer httpLayer) {
            }

            @Override
            public boolean interruptProcessing() {
                return false;
            }

            @Override
            public Response getAdditionalResponseData(int connectionID) {
                return null;
            }

        });

        imageServer.addRequestHandler(
                new IRequestHandler() {
                    // the files being sent, by connection
                    private final Map<Integer, FileInputStream> m_streams = new ConcurrentHashMap<Integer, FileInputStream>();

                    @Override
                    public boolean canProcess(Request request) {
                        if (request.getUrl().startsWith(MEDIA_VIDEO)) {
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public Response processRequest(Request request,
                            int connectionID) {
                        Response response = null;

                        FileInputStream fis = null;
                        try {
                            String videoPath = URLDecoder.decode(
                                    HttpUtils.extractUrlPath(request.getUrl()),
                                    "UTF-8");
                            String[] splited = videoPath.split("/");
                            videoPath = videoPath.replace("/" + splited[1], "");
                            // Same prefix removal and shared-storage check as the image handler.
                            File video = inSharedStorage(videoPath);
                            if (video == null) {
                                return null;
                            }

                            // This response carries only headers; its final flag is false, and the
                            // body is sent in parts by getAdditionalResponseData reading from the
                            // stream stored below.
                            fis = new FileInputStream(video);

                            // the file follows in parts from getAdditionalResponseData
                            response = new Response(
                                    "OK", 200,
                                    null, null, false);
                            response.addHeaderField(
                                    "Access-Control-Allow-Origin",
                                    "*");
                            // The MIME type is guessed from the file extension, with octet-stream
                            // when no type is known.
                            String contentType = URLConnection
                                    .guessContentTypeFromName(videoPath);
                            response.addHeaderField("Content-Type",
                                    contentType != null ? contentType
                                            : "application/octet-stream");
                            // Content-Length is the full file size, so the parts sent later must
                            // add up to the whole file.
                            response.addHeaderField("Content-Length", String.valueOf(video.length()));
                            m_streams.put(connectionID, fis);
                            // Ownership of the stream passes to the map; clearing the local stops
                            // the finally block from closing it. On any earlier failure the stream
                            // is still local and is closed there.
                            fis = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        return response;
                    }

                    @Override
                    public void setHttpParams(IHttpLayer httpLayer) {
                    }

                    @Override
                    public boolean interruptProcessing() {
                        return false;
                    }

                    @Override
                    public Response getAdditionalResponseData(int connectionID) {
                        // Each call sends the next chunk of up to 64 KiB; copyOf trims the buffer
                        // to the bytes actually read, so a final read of 1000 bytes sends 1000.
                        FileInputStream fis = m_streams.get(connectionID);
                        byte[] part = new byte[64 * 1024];
                        try {
                            int count = fis.read(part);
                            if (count > 0) {
                                return new Response("OK", 200, null, Arrays.copyOf(part, count), false);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // At end of file (read returns -1) or on a read error, the stream is
                        // removed and closed, and null tells the server the body is complete.
                        m_streams.remove(connectionID);
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                        return null;
                    }

                });

        imageServer.addRequestHandler(
                new IRequestHandler() {
                    @Override
                    public boolean canProcess(Request request) {
                        if (request.getUrl().startsWith(VIDEO_THUMBNAIL)) {
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public Response processRequest(Request request,
                            int connectionID) {
                        Response response = null;

                        try {
                            // Takes the MediaStore id from the video_id query parameter; a missing
                            // or non-numeric value throws, is caught below, and gives a null
                            // response.
                            String sVideoID = request
                                    .getRequestParamByName(VIDEO_ID_PARAM);

                            long videoID = Integer.parseInt(sVideoID);

                            // Asks MediaStore for the small MICRO_KIND thumbnail; a null bitmap
                            // makes the compress call throw, which also ends in a null response.
                            Bitmap thumbnail = MediaStore.Video.Thumbnails
                                    .getThumbnail(WEBLINK.getInstance()
                                            .getContext()
                                            .getContentResolver(), videoID,
                                            MediaStore.Images.Thumbnails.MICRO_KIND, null);

                            // Return the byte array
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            thumbnail.compress(
                                    Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] data = stream.toByteArray();

                            if (data != null) {
                                response = new Response(
                                        "OK", 200, null,
                                        data, true);
                                response.addHeaderField(
                                        "Access-Control-Allow-Origin", "*");
                                response.addHeaderField("Content-Type", "image/png");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return response;
                    }

                    @Override
                    public void setHttpParams(IHttpLayer httpLayer) {
                    }

                    @Override
                    public boolean interruptProcessing() {
                        return false;
                    }

                    @Override
                    public Response getAdditionalResponseData(int connectionID) {
                        return null;
                    }

                });

        // Always returns true; failures inside the handlers only show up as null responses.
        return true;
    }
}

package com.solrelio.wlmediamanager.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.utils.WLUrlUtils;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Wrapper around Android's MediaPlayer that decodes media with
 * MediaExtractor / MediaCodec. Audio is played through a WLAudioStream,
 * video is rendered to the configured surface.
 */
public class WLMediaPlayer extends MediaPlayer
{
    private static final String TAG = "WLMediaPlayer";
    private final static boolean CALC = false;

    /**
     * Error codes passed as the what argument of OnErrorListener.onError; each value equals the
     * index of its message in ERROR_TEXTS, so a new code needs its text appended at the same
     * position.
     */
    public final static int ERROR_UNKNOWN = 0;
    public final static int ERROR_UNSUPPORTED_MEDIA = 1;
    public final static int ERROR_FILE_PLAYBACK = 2;
    public final static int ERROR_AUDIO_STREAM_PLAYBACK = 3;
    public final static int ERROR_CANNOT_START_PLAYBACK = 4;
    public final static int ERROR_INTERNET_LOST = 5;

    /**
     * Messages indexed by the ERROR_ constants above, from ERROR_UNKNOWN at 0 to
     * ERROR_INTERNET_LOST at 5.
     */
    public final static String ERROR_TEXTS[] =
        {
            "Unknown Error",
            "Playback error. Unsupported media file.",
            "File playback error.",
            "Audio stream playback error. Check your internet connection or try again later.",
            "Audio cannot start playback.",
            "Internet connection has been lost.",
        };

    /**
     * Unit factors: MICROSEC_TO_MILLISEC serves both directions (ms times 1000 gives us, us
     * divided by 1000 gives ms), NANOSEC_TO_MICROSEC turns the sub-millisecond remainder of a wait
     * into nanoseconds, and ONE_SECOND_IN_MICROSEC divided by a frame rate gives a frame duration.
     */
    private static final long NANOSEC_TO_MICROSEC = 1000;
    private static final long MICROSEC_TO_MILLISEC = 1000;
    private static final long ONE_SECOND_IN_MICROSEC = 1000000;
    /**
     * Timeout for each MediaCodec dequeue call, 10 ms, so the video loops return regularly to
     * check m_enableVideoThread.
     */
    private static final long TIMEOUT_USEC = 10000;

    /**
     * Fallback frame rate when the video track format has no KEY_FRAME_RATE; static, so shared by
     * all instances.
     */
    private static int m_videoFrameRate = 30;

    /**
     * Per-instance number taken from the static m_registerID counter in the constructor and handed
     * to the connectivity receiver.
     */
    private int m_id = 0;
    private static int m_registerID;
    /**
     * Static, so one audio/video offset applies to every player; updateMuxOffset splits it into
     * the two microsecond fields below, of which at most one is nonzero. A positive value delays
     * video, zero or negative delays audio.
     */
    private static int m_muxOffset = 0; // ms
    private static long m_videoOffsetUs = 0;
    private static long m_audioOffsetUs = 0;

    // === video ===
    MediaExtractor m_videoExtractor;

    /**
     * Player started from the finishing stream thread after a natural end and then cleared, so it
     * is chained once.
     */
    private WLMediaPlayer m_nextPlayer = null;

    /**
     * Static counter that numbers the names of audio threads across all players.
     */
    private static int s_streamThreadID = 0;

    /**
     * Decoder created by startVideo; the video thread captures it when it starts and releases it
     * in its finally block.
     */
    private MediaCodec m_videoMediaCodec;
    private MediaCodec.BufferInfo m_videoBufferInfo;

    /**
     * Set to true when no decoder runs, or when input or output has reached end of stream; the
     * video thread loops while m_videoOutputDone is false.
     */
    private boolean m_videoInputDone;
    private boolean m_videoOutputDone;
    /**
     * Codec buffer arrays from the array-based MediaCodec API; input buffers are indexed by the
     * value dequeueInputBuffer returns.
     */
    private ByteBuffer[] m_videoInputBuffers;
    private ByteBuffer[] m_videoOutputBuffers;

    /**
     * Render targets for the decoder; startVideo prefers the holder's surface and reads them when
     * it creates the codec.
     */
    private Surface m_surface;
    private SurfaceHolder m_surfaceHolder;

    private VideoStreamThread m_videoStreamThread;

    /**
     * Cleared by stop and reset; the decode loops, the EOS retry loop and both pacing waits check
     * it and return, and the video thread reports completion or chains the next player only while
     * it is still set.
     */
    private volatile boolean m_enableVideoThread = true;

    /**
     * Lock notified whenever m_videoInputDone or m_videoOutputDone is set to true.
     */
    private final Object m_sync = new Object();

    /**
     * True until the video thread has released its first output buffer; that buffer is rendered
     * even when empty, and its release triggers onPlaybackStarted.
     */
    private boolean m_isFirstRender = true;
    /**
     * Set by seekTo and cleared by the video thread; while set, the pacing waits return at once so
     * the next frame is not held back against a timestamp from before the seek.
     */
    private boolean m_isVideoSeeked;

    /**
     * Callback pair posted on m_handler: started when the first video frame is out or the audio
     * thread begins, paused when pause is called.
     */
    public interface OnPlaybackStateChangedListener
    {
        public void onPlaybackStarted();

        public void onPlaybackPaused();
    }

    private OnPlaybackStateChangedListener m_onPlaybackStateChangedListener = null;

    // Context
    private final Context m_context;

    // === stream members ===
    MediaExtractor m_audioExtractor;

    Thread m_calcThread;

    /**
     * Audio focus notification bridge from WLAndroidAudioManager; the current stream is registered
     * with it via addStream and removed with removeStream before the bridge is replaced or the
     * stream closed.
     */
    private WLAudioFocusNotificationBridge m_bridge;

    /**
     * Output stream opened by start and cleared by stop and reset; prepare refuses to run while it
     * is set.
     */
    WLAudioStream m_stream;
    private int m_streamType = 0;
    /**
     * Stream format derived by prepare; start needs it for an audio-only source and passes it to
     * startAudioStream.
     */
    private WLAudioFormat m_format;

    /**
     * Indexes of the first audio and first video track found by setupAudioExtractor, or -1 when
     * there is none.
     */
    private int m_selectedAudioTrack = -1;
    private int m_selectedVideoTrack = -1;

    private boolean m_hasAudio = false;
    private boolean m_hasVideo = false;
    private boolean m_isWebMedia = false;
    private boolean m_isYTLiveStream = false;

    /**
     * The audio thread reads it and rewinds the audio extractor to 0 when its samples run out
     * instead of finishing.
     */
    private boolean m_isLooping = false;

    /**
     * True once the audio extractor has no more samples (readSampleData gave -1 or advance
     * failed); seekTo, stop and a rewind clear it, and a new audio thread rewinds first when it is
     * set.
     */
    private boolean m_extractorFinished = false;

    private MediaPlayer.OnPreparedListener m_preparedListener;
    private MediaPlayer.OnErrorListener m_errorListener;
    private MediaPlayer.OnSeekCompleteListener m_seekCompleteListener;
    private MediaPlayer.OnCompletionListener m_completeListener;
    private MediaPlayer.OnBufferingUpdateListener m_bufferListener;
    private AudioStreamThread m_audioStreamThread;

    private int m_videoWidth = 0;
    private int m_videoHeight = 0;

    /**
     * Looper-bound handler on which posted listener callbacks and the delayed thread starts run.
     */
    private Handler m_handler;
    /**
     * Chosen in prepare from the audio MIME type; when true positions come from the extractor
     * sample time, when false from the wall clock relative to m_startTime.
     */
    private boolean m_seekEnabled;

    /**
     * Written by the connectivity receiver; false until it reports a connection, which suppresses
     * completion callbacks for web media.
     */
    private volatile boolean m_hasInternet;
    private NetworkBroadcastReceiver m_connectivityChangeReceiver;

    /**
     * When false, decoded frames are released without being drawn but are still paced.
     */
    private boolean m_isVideoRenderingEnabled = true;
    private int m_renderCounter = 0;
    /**
     * Duration of one video frame, 33333 us at the default 30 fps; startVideo recomputes it, and
     * the audio thread also uses it as the timestamp step for silence padding.
     */
    private long m_videoFrameDurationUs = 33333;
    /**
     * 2048 zero bytes written as one silence chunk while padding audio to the media duration.
     */
    private byte m_zeroArray[] = new byte[2048];

    /**
     * Builds the handler for callbacks and registers the connectivity receiver, which stays
     * registered on the context until release unregisters it; a null context is rejected before
     * anything is registered.
     */
    public WLMediaPlayer(Context context)
    {
        super();

        if(context == null)
        {
            throw new IllegalArgumentException("context cannot be null");
        }

        // Get the handler for the current looper. If there's no current looper,
        // get the handler for the looper on the main thread. If there's no
        // looper on the main thread, then create a handler that is not
        // associated with any looper.
        Looper looper = Looper.myLooper();
        if(looper != null)
        {
            m_handler = new Handler(looper);
        }
        else
        {
            looper = Looper.getMainLooper();
            if(looper != null)
            {
                m_handler = new Handler(looper);
            }
            else
            {
                m_handler = new Handler();
            }
        }

        m_context = context;

        // Each instance takes the next number from the static counter.
        m_id = m_registerID++;

        m_connectivityChangeReceiver = new NetworkBroadcastReceiver(m_id);
        m_context.registerReceiver(m_connectivityChangeReceiver,
            new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Sets the desired offset between audio and video stream. The offset can be
     * positive or negative in milliseconds.
     * 
     * Please note that the method can be used to set audio/video delay while
     * the video is playing.
     * 
     * @param offsetMs offset in milliseconds
     */

    public static void setMuxOffset(int offsetMs)
    {
        // Stores the offset in the static field and converts it at once, so the change reaches
        // every player; running video threads pick it up at their next pacing step because the
        // waits read the static microsecond fields on each loop. start calls this with
        // WLAudioManager's value, replacing any value set earlier.
        MCSLogger.log(
            MCSLogger.ELogType.eDebug,
            TAG,
            String.format("Set mux-offset to %d ms.",
                offsetMs));

        m_muxOffset = offsetMs;

        updateMuxOffset();
    }

    /**
     * Opens uri, attaches the optional display and prepares synchronously; on an IOException,
     * IllegalArgumentException or SecurityException it logs, releases the partial player and
     * returns null. No listener is set yet, so prepare posts no onPrepared callback for players
     * made here.
     */
    public static WLMediaPlayer create(Context context, Uri uri,
        SurfaceHolder holder)
    {
        WLMediaPlayer mp = null;
        try
        {
            mp = new WLMediaPlayer(context);
            mp.setDataSource(context, uri);
            if(holder != null)
            {
                mp.setDisplay(holder);
            }
            mp.prepare();
        }
        catch(IOException ex)
        {
            MCSLogger.log("WLMediaPlayer", "create: ", ex);
            if(mp != null)
            {
                mp.release();
            }
            return null;
        }
        catch(IllegalArgumentException ex)
        {
            MCSLogger.log("WLMediaPlayer", "create: ", ex);
            if(mp != null)
            {
                mp.release();
            }
            return null;
        }
        catch(SecurityException ex)
        {
            MCSLogger.log("WLMediaPlayer", "create: ", ex);
            if(mp != null)
            {
                mp.release();
            }
            return null;
        }

        return mp;
    }

    /**
     * Plays a raw resource through its asset file descriptor, using the descriptor's start offset
     * and length so only the resource's bytes are read. Returns null when the resource opens to
     * null, or on the same exceptions as the Uri variant, releasing any player already created.
     */
    public static WLMediaPlayer create(Context context, int resId)
    {
        WLMediaPlayer mp = null;
        try
        {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(
                resId);
            if(afd == null)
            {
                return null;
            }

            mp = new WLMediaPlayer(context);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());

            // The descriptor is closed after both extractors have been given it and before
            // prepare.
            afd.close();
            mp.prepare();
            return mp;
        }
        catch(IOException ex)
        {
            MCSLogger.log("WLMediaPlayer", "create: ", ex);
            if(mp != null)
            {
                mp.release();
            }
            return null;
        }
        catch(IllegalArgumentException ex)
        {
            MCSLogger.log("WLMediaPlayer", "create: ", ex);
            if(mp != null)
            {
                mp.release();
            }
            return null;
        }
        catch(SecurityException ex)
        {
            MCSLogger.log("WLMediaPlayer", "create: ", ex);
            if(mp != null)
            {
                mp.release();
            }
            return null;
        }
    }

    // ================ Extractor stuff ===================
    private void setupVideoExtractor(MediaExtractor extractor)
        throws IllegalStateException, IOException, IllegalArgumentException
    {

        // Must run after setupAudioExtractor, whose scan fills m_selectedVideoTrack. Takes
        // ownership of the second extractor: with a video track it selects that track on it, keeps
        // it in m_videoExtractor and reads the frame size from the track format; without one it
        // releases it and marks the source as having no video.
        if(extractor == null)
        {
            throw new IllegalStateException("extractor null");
        }
        if(m_selectedVideoTrack != -1)
        {
            MCSLogger.log(TAG, "setupVideoExtractor"
                + " index="
                + extractor);

            synchronized(extractor)
            {
                m_videoExtractor = extractor;
                extractor.selectTrack(m_selectedVideoTrack);
                MediaFormat format = extractor
                    .getTrackFormat(m_selectedVideoTrack);
                m_videoWidth = format
                    .getInteger(MediaFormat.KEY_WIDTH);
                m_videoHeight = format
                    .getInteger(MediaFormat.KEY_HEIGHT);
            }
        }
        else
        {
            synchronized(extractor)
            {
                m_hasVideo = false;
                m_videoExtractor = null;
                extractor.release();
            }
        }
    }

    private void setupAudioExtractor(MediaExtractor extractor)
        throws IllegalStateException, IOException, IllegalArgumentException
    {

        // Scans every track of a freshly opened extractor, selecting the first audio track on it
        // and only noting the index of the first video track, which setupVideoExtractor selects on
        // its own extractor. The loop stops once both are found: for tracks [video/avc,
        // audio/mp4a-latm] it records video 0, selects audio 1 and ends. The extractor is kept as
        // m_audioExtractor when audio was found and released otherwise; with neither kind the
        // error listener gets ERROR_UNSUPPORTED_MEDIA before IllegalArgumentException is thrown.
        if(extractor == null)
        {
            throw new IllegalStateException("extractor null");
        }

        m_selectedAudioTrack = -1;
        m_selectedVideoTrack = -1;
        m_hasVideo = false;
        m_hasAudio = false;
        m_videoWidth = 0;
        m_videoHeight = 0;
        // Clears the saved pause position so a new source starts at 0 in wall-clock position mode.
        m_currentTimeBeforePauseMillis=0;

        int numTracks = extractor.getTrackCount();

        for(int i = 0; i < numTracks && !(m_hasAudio && m_hasVideo); i++)
        {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // audio
            if(!m_hasAudio && mime != null && (mime.indexOf("audio/") == 0))
            {
                //only select first audio stream
                extractor.selectTrack(i);
                this.m_selectedAudioTrack = i;
                m_hasAudio = true;
            }
            else if(!m_hasVideo && mime != null
                && (mime.indexOf("video/") == 0))
            {
                m_selectedVideoTrack = i;
                m_hasVideo = true;
            }
        }

        if(m_hasAudio)
        {
            // A previous source's audio extractor is released before the new one replaces it.
            if(m_audioExtractor != null)
            {
                m_audioExtractor.release();
                m_audioExtractor = null;
            }
            m_audioExtractor = extractor;
        }
        else
        {
            extractor.release();
        }

        if(!m_hasAudio && !m_hasVideo)
        {
            if(m_errorListener != null)
            {
                m_errorListener.onError(this, ERROR_UNSUPPORTED_MEDIA, -1);
            }

            throw new IllegalArgumentException(
                "WLMediaPlayer: unsupported MIME input");
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IllegalStateException,
        IOException, IllegalArgumentException {
        // Opens the audio extractor first because its scan decides whether the same descriptor is
        // opened a second time for video.
        m_isWebMedia = false;
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(fd);
        setupAudioExtractor(extractor);
        if(m_hasVideo){
            MediaExtractor v_extractor = new MediaExtractor();
            v_extractor.setDataSource(fd);
            setupVideoExtractor(v_extractor);
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length)
        throws IllegalStateException, IOException, IllegalArgumentException {
        // Same two-extractor sequence as the descriptor overload, limited to length bytes starting
        // at offset.
        m_isWebMedia = false;
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(fd, offset, length);
        setupAudioExtractor(extractor);
        if(m_hasVideo){
            MediaExtractor v_extractor = new MediaExtractor();
            v_extractor.setDataSource(fd, offset, length);
            setupVideoExtractor(v_extractor);
        }
    }

    @Override
    public void setDataSource(String path) throws IllegalStateException,
        IOException, IllegalArgumentException, SecurityException {
        // Normalises the path (null becomes empty, whitespace is trimmed), records whether it is
        // web media and a live stream, then opens it. When MediaExtractor rejects the path with
        // IOException it is retried as a local file through a FileInputStream descriptor; if that
        // fails too, the extractor is released, the error listener gets
        // ERROR_AUDIO_STREAM_PLAYBACK for non-live web media or ERROR_FILE_PLAYBACK otherwise, and
        // the second exception is thrown.
        MediaExtractor extractor = null;

        if(path == null)
        {
            path = "";
        }
        else
        {
            path = path.trim();
        }

        if (path != null) {
            if (path.startsWith("file://")) //need to remove any file encoding
            {
                path = path.replace("%20", " "); //only support space for now
            }
        }

        m_isWebMedia = isWebSource(path);

        Uri uri = Uri.parse(path);
        m_isYTLiveStream = isYoutubeLiveStream(uri);

        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {

            // fall back to opening the path as a local file
            try {
                File file = new File(path);
                // The stream is closed right after its descriptor has been handed to the
                // extractor.
                FileInputStream fileStream = new FileInputStream(file);
                try {
                    extractor.setDataSource(fileStream.getFD());
                } finally {
                    fileStream.close();
                }
            } catch (IOException e1) {
                extractor.release();

                if (m_errorListener != null) {
                    m_errorListener.onError(this, m_isWebMedia && !m_isYTLiveStream ?
                        ERROR_AUDIO_STREAM_PLAYBACK : ERROR_FILE_PLAYBACK, -1);
                }
                throw e1;
            }
        }


        if (extractor != null) {
            setupAudioExtractor(extractor);
            if(m_hasVideo){
                MediaExtractor v_extractor = new MediaExtractor();
                v_extractor.setDataSource(path);
                setupVideoExtractor(v_extractor);
            }
        }
    }



    /**
     * Check is source is a url / http uri
     * @param src the source string
     * @return true if the source starts with http:, https: or www.
     */
    public static boolean isWebSource(String src) {
        if (src == null) {
            src = "";
        } else {
            src = src.trim().toLowerCase();
        }

        return src.startsWith("http:") ||  src.startsWith("https:") || src.startsWith("www.");
    }

    /**
     * Is the provided Uri a youtube live stream
     *
     * @param uri the uri to check
     * @return true if the uri points to a youtube live broadcast
     */
    public static boolean isYoutubeLiveStream(Uri uri) {

        // True only when the authority contains youtu or googlevideo and one value of the source
        // query parameter contains yt_live_broadcast. Any exception while building the URL,
        // parsing the query or iterating the values, including one from a missing source entry,
        // leaves the result false.
        String authority = null;
        if (uri != null) {
            authority = uri.getAuthority();
        }

        boolean result = false;
        if (authority != null && (authority.contains("youtu") || authority.contains("googlevideo"))) {
            Map<String, List<String>> queryParams = new HashMap<String, List<String>>();

            try {
                URL userURL = new URL(uri.toString());
                queryParams = WLUrlUtils.parseURL(userURL);

                List<String> params = queryParams.get("source");

                for (String p : params) {
                    //we have a youtube live stream url when we have following query string key / value
                    // source: yt_live_broadcast
                    if (p.contains("yt_live_broadcast")) {
                        result = true;
                        break;
                    }

                }
            } catch (Exception e) {
            }

        }

        return result;
    }

    @Override
    public void setDataSource(
        Context context, Uri uri, Map<String, String> headers)
        throws IllegalStateException, IOException, IllegalArgumentException,
        SecurityException {
        // Passes the headers to both extractors; web and live-stream detection use the full uri
        // string.
        m_isWebMedia = isWebSource(uri.toString());

        m_isYTLiveStream = isYoutubeLiveStream(uri);

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, headers);
        setupAudioExtractor(extractor);
        if(m_hasVideo){
            MediaExtractor v_extractor = new MediaExtractor();
            v_extractor.setDataSource(context, uri, headers);
            setupVideoExtractor(v_extractor);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri)
        throws IllegalStateException, IOException, IllegalArgumentException,
        SecurityException {

        String scheme = uri.getScheme();
        AssetFileDescriptor fileDescriptor = null;

        // These schemes are opened by path, web schemes by the full uri. All others go through the
        // content resolver.
        if( //Add other supported schemes if needed
            scheme == null
            || scheme.equals("file")
            || scheme.equals("http")
            || scheme.equals("https")) {
            // https also starts with http, so both web schemes pass the whole string including its
            // query.
            setDataSource(scheme != null && scheme.startsWith("http")
                ? uri.toString() : uri.getPath());
        }
        else
        {
            try {
                fileDescriptor = context.getContentResolver().
                    openAssetFileDescriptor(uri, "r");

                if(fileDescriptor!=null){
                    // A negative declared length means the length is unknown, so the whole
                    // descriptor is used; otherwise only the declared range from the start offset.
                    if(fileDescriptor.getDeclaredLength() < 0)
                    {
                        setDataSource(fileDescriptor.getFileDescriptor());
                    }
                    else
                    {
                        setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getDeclaredLength());
                    }
                }else{
                    throw new IllegalArgumentException("data source null!");
                }
            } catch (SecurityException e) {
                // SecurityException and IOException from the resolver or the extractors surface as
                // IllegalArgumentException; the descriptor is closed in finally either way, after
                // the extractors were given it.
                e.printStackTrace();
                throw new IllegalArgumentException("could not set data source!");
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("could not set data source!");
            } finally {
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
            }
        }
    }

    @Override
    public void setLooping(boolean looping) {
        // The setter just stores the flag; the audio thread reads it when its samples run out.
        this.m_isLooping = looping;
    }

    @Override
    public void setNextMediaPlayer(MediaPlayer next) {
        // Only another WLMediaPlayer can be chained; null is not an instance either and is
        // rejected too. The next player is started from this player's stream thread after a
        // natural end.
        if(!(next instanceof WLMediaPlayer)){
            throw new UnsupportedOperationException
                ("not supported by WLMediaPlayer!");
        }
        m_nextPlayer = (WLMediaPlayer) next;
    }

    @Override
    public int getAudioSessionId(){
        // MediaPlayer's own constructor asks for it (Android 12 and later), so it cannot throw
        return super.getAudioSessionId();
    }

    @Override
    public void attachAuxEffect(int effectId) {
        // Base-player features such as effects, track info and timed text throw, because the base
        // MediaPlayer in this class never receives a data source.
        throw new UnsupportedOperationException
            ("not supported by WLMediaPlayer!");
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        throw new UnsupportedOperationException
            ("not supported by WLMediaPlayer!");
    }

    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        throw new UnsupportedOperationException
                ("not supported by WLMediaPlayer!");
    }

    @Override
    public void addTimedTextSource(String path, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException
                ("not supported by WLMediaPlayer!");
    }

    @Override
    public void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException
                ("not supported by WLMediaPlayer!");
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, String mimeType)
            throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException
                ("not supported by WLMediaPlayer!");
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, long offset, long length,
            String mimeType) throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException
                ("not supported by WLMediaPlayer!");
    }

    // ======= Playback functions ======
    @Override
    public int getCurrentPosition()
    {
        // Truncates the millisecond position; 1234.9 becomes 1234.
        return (int) getCurrentPositionDouble();
    }

    public double getCurrentPositionDouble()
    {
        // Audio takes precedence over video. In wall-clock mode (m_seekEnabled false) the position
        // is the time since m_startTime, the saved value while paused (audio branch), and the full
        // duration once within 300 ms of the end: for duration 10000 and 9800 ms elapsed it
        // returns 10000. Otherwise it is the extractor's sample time in ms, the read position the
        // stream thread has reached, or the full duration once the extractor is exhausted (-1).
        if(m_audioExtractor != null )
        {
            synchronized(m_audioExtractor)
            {
                if(m_audioExtractor != null) //field may have been cleared meanwhile
                {
                    if(!m_seekEnabled)
                    {
                        if (!isPlaying())
                        {
                            return m_currentTimeBeforePauseMillis;
                        }
                        double current = (double)(System.currentTimeMillis() - m_startTime);
                        if(current > getDurationDouble() - 300.0)
                        {
                            return getDurationDouble();
                        }
                        return current;
                    }

                    long sampleTime = m_audioExtractor.getSampleTime();
                    return (sampleTime != -1) ? (sampleTime / 1000.0) : getDurationDouble();
                }
            }
        }
        else if(m_videoExtractor != null)
        {
            synchronized(m_videoExtractor)
            {
                if(m_videoExtractor != null) //field may have been cleared meanwhile
                {
                    if(!m_seekEnabled)
                    {
                        double current = (double)(System.currentTimeMillis() - m_startTime);
                        if(current > getDurationDouble() - 300.0)
                        {
                            return getDurationDouble();
                        }
                        return current;

                    }

                    long sampleTime = m_videoExtractor.getSampleTime();
                    return (sampleTime != -1) ? (sampleTime / 1000.0) : getDurationDouble();
                }
            }
        }

        return 0;
    }

    @Override
    public int getDuration()
    {
        return (int) getDurationDouble();
    }

    public double getDurationDouble()
    {
        // Reads KEY_DURATION, stored in microseconds, from the selected track of the preferred
        // extractor and returns milliseconds: 12345678 us gives 12345.678. A missing duration in
        // the audio track makes getLong throw NullPointerException, which maps to 0; without any
        // extractor the result is 0.
        MediaFormat format = null;
        if(m_audioExtractor != null )
        {
            synchronized(m_audioExtractor)
            {
                if(m_audioExtractor != null) //field may have been cleared meanwhile
                {
                    format = m_audioExtractor
                        .getTrackFormat(m_selectedAudioTrack);
                }
                if(format != null)
                {
                    try
                    {
                        return format.getLong(MediaFormat.KEY_DURATION) / 1000.0;
                    }
                    catch(NullPointerException e)
                    {
                        return 0.0;
                    }
                }
                MCSLogger.log(TAG, "getDuration: no track format!");
            }
        }
        else if(m_videoExtractor != null)
        {
            synchronized(m_videoExtractor)
            {
                if(m_videoExtractor != null) //field may have been cleared meanwhile
                {
                    format = m_videoExtractor
                        .getTrackFormat(m_selectedVideoTrack);
                }
                if(format != null)
                {
                    return  format.getLong(MediaFormat.KEY_DURATION) / 1000.0;
                }
                MCSLogger.log(TAG, "getDuration: no track format!");
            }
        }

        return 0;
    }

    public boolean isLooping()
    {
        return m_isLooping;
    }

    public boolean isPlaying()
    {
        // With a video track the video thread alone decides, otherwise the audio thread; no thread
        // means not playing, so a prepared but unstarted player reports false.
        if(m_hasVideo)
        {
            return m_videoStreamThread != null && !m_videoStreamThread.getPaused();
        }
        else
        {
            return m_audioStreamThread != null && !m_audioStreamThread.getPaused();
        }
    }

    public void pause() throws IllegalStateException
    {
        // Pauses audio then video; each thread saves the current position so a later resume can
        // rebase m_startTime. The video thread reference is read under m_videoSync because the
        // thread clears the field from its own finally block. onPlaybackPaused is posted even when
        // nothing was playing.
        stopCalc();
        if(m_audioStreamThread != null)
        {
            m_audioStreamThread.setPaused(true);
        }
        VideoStreamThread st;
        synchronized(m_videoSync)
        {
            st = m_videoStreamThread;
        }
        if(st != null)
        {
            st.setPaused(true);
        }
        notifyPlaybackPaused();
    }

    @Override
    public void setWakeMode(Context context, int mode)
    {
        throw new UnsupportedOperationException("NYI");
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        throw new UnsupportedOperationException("NYI");
    }

    @Override
    public int getVideoWidth() {

        // Frame size read from the video track format in setupVideoExtractor; 0 when there is no
        // video.
        return m_videoWidth;
    }

    @Override
    public int getVideoHeight() {

        return m_videoHeight;
    }

    @Override
    public void prepare() throws IllegalStateException, IOException
    {
        // Precondition: no thread and no stream from an earlier start. For audio it converts the
        // track format into a WLAudioFormat and rejects the source with ERROR_UNSUPPORTED_MEDIA
        // when that yields null; a video-only source always uses extractor positions. onPrepared
        // is posted on m_handler, so even when called from prepareAsync's worker thread the
        // listener runs on the handler's looper.
        if(m_audioStreamThread != null || m_videoStreamThread != null ||m_stream != null)
        {
            throw new IllegalStateException("WLMediaPlayer: already prepared");
        }

        if(m_audioExtractor != null)
        {
            synchronized(m_audioExtractor)
            {
                final MediaFormat format = m_audioExtractor
                    .getTrackFormat(m_selectedAudioTrack);

                final WLAudioFormat audioFormat = WLAudioFormat
                    .convertMediaFormat(format);

                // if we could not extract a valid streaming format (could be
                // other type of extractor)
                if( audioFormat == null)
                {
                    MCSLogger.log("====>",
                        "WLMediaPlayer: could not open stream!");
                    if(m_errorListener != null)
                    {
                        m_errorListener.onError(this, ERROR_UNSUPPORTED_MEDIA, -1);
                    }
                    throw new IllegalStateException(
                        "WLMediaPlayer: could not open stream!");
                }

                m_format = audioFormat;

                try{
                    // Extractor-based seeking and positions are used for audio/mpeg,
                    // audio/mp4a-latm, audio/vorbis and audio/3gpp; any other MIME type, or an
                    // exception such as one from a missing MIME string, falls back to wall-clock
                    // positions.
                    if(format.getString(MediaFormat.KEY_MIME).equals("audio/mpeg") ||
                       format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm") ||
                       format.getString(MediaFormat.KEY_MIME).equals("audio/vorbis") ||
                       format.getString(MediaFormat.KEY_MIME).equals("audio/3gpp")){
                        m_seekEnabled = true;
                    }
                    else {
                        m_seekEnabled = false;
                    }
                }
                catch(Exception e){
                    m_seekEnabled = false;
                }

                final OnPreparedListener preparedListener = m_preparedListener;
                if(preparedListener != null)
                {
                    m_handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            preparedListener.onPrepared(WLMediaPlayer.this);
                        }
                    });
                }
            }
        }
        else if(m_videoExtractor != null)
        {
            m_seekEnabled = true;
            final OnPreparedListener preparedListener = m_preparedListener;
            if(preparedListener != null)
            {
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        preparedListener.onPrepared(WLMediaPlayer.this);
                    }
                });
            }
        }
        else
        {
            // Neither extractor exists, as after reset or a failed setDataSource; the error code
            // distinguishes non-live web media from other sources.
            MCSLogger.log("====>", "cannot prepare invalid track!");
            if (m_errorListener != null) {
                m_errorListener.onError(this, m_isWebMedia && !m_isYTLiveStream ?
                    ERROR_AUDIO_STREAM_PLAYBACK :
                    ERROR_UNSUPPORTED_MEDIA, -1);
            }

            throw new IllegalStateException("cannot prepare invalid track!");
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException
    {
        // we do not explicitly have the ability to do that, so we need to spawn
        // a thread and call the prepare() function
        if(m_audioExtractor != null || m_videoExtractor != null)
        {
            (new Thread(){
                @Override
                public void run(){
                    try {
                        prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else
        {
            throw new IllegalStateException("cannot prepare invalid track!");
        }
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException
    {
        // Precondition: a video extractor, or an audio extractor with an open stream.
        if((m_audioExtractor == null || m_stream == null) &&
            m_videoExtractor == null)
        {
            throw new IllegalStateException("WLMediaPlayer: stream not initialized");
        }

        // msec is widened to long by the long factor, so 5000 ms becomes 5000000 us without int
        // overflow.
        long microsec = msec * MICROSEC_TO_MILLISEC;
        long oldtime = microsec;
        MCSLogger.log(TAG, "seekTo:" + microsec
            + " microseconds , begin...");

        // Video seeks first, and its actual sync-sample time replaces the target, so audio is then
        // sought to the same keyframe: a request for 5000 ms with a keyframe at 4000000 us seeks
        // audio to 4000000 too. Without audio, m_startTime is rebased to that keyframe for
        // wall-clock pacing.
        if(m_videoExtractor != null)
        {
            synchronized(m_videoExtractor)
            {
                oldtime = m_videoExtractor.getSampleTime();
                m_videoExtractor.seekTo(microsec,
                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                microsec = m_videoExtractor.getSampleTime();
            }
            synchronized(m_videoSync)
            {
                if(!m_hasAudio)
                {
                    m_startTime = System.currentTimeMillis() - (microsec / MICROSEC_TO_MILLISEC);
                    m_isVideoSeeked = true;
                }
                // Wakes a video thread blocked in a pacing wait on m_videoSync so it sees
                // m_isVideoSeeked.
                m_videoSync.notifyAll();
            }
        }

        long audioSeekStartMillis = System.currentTimeMillis();
        if(m_audioExtractor != null)
        {
            synchronized(m_audioExtractor)
            {
                oldtime = m_audioExtractor.getSampleTime();
                m_audioExtractor.seekTo(microsec,
                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                microsec = m_audioExtractor.getSampleTime();
                // Cleared so an audio thread that had reached the end continues reading from the
                // new position.
                m_extractorFinished = false;
                if(m_stream != null)
                {
                    // Drops audio already written to the stream so playback continues from the new
                    // position without the old samples.
                    m_stream.flush(); // Flush the stream
                }
            }

            MCSLogger.log(TAG, "seekTo audio == deltaAfterSeek: " + (msec * MICROSEC_TO_MILLISEC - microsec));

            // m_startTime follows the audio extractor's actual position, and m_isVideoSeeked lets
            // the video thread's next pacing wait return at once.
            synchronized(m_audioSync)
            {
                m_startTime = System.currentTimeMillis() - (microsec / MICROSEC_TO_MILLISEC);
                m_isVideoSeeked = true;
            }
        }

        // In wall-clock mode the clock is rebased to the requested time rather than the keyframe
        // time.
        if(!m_seekEnabled){
            m_startTime = System.currentTimeMillis() - msec;
        }

        MCSLogger.log(TAG,
            "seekTo: " + oldtime + "->" + microsec + " complete! took="
                + (System.currentTimeMillis() - audioSeekStartMillis));

        // The seek-complete callback is posted on m_handler and reads the listener when it runs.
        m_handler.post(new Runnable(){
            @Override
            public void run() {
                if(m_seekCompleteListener != null){
                    m_seekCompleteListener.onSeekComplete(WLMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void selectTrack(int index) throws IllegalStateException {
        // Adds a track to those selected on the audio extractor, which the audio thread reads;
        // deselecting is not supported.
        if(m_audioExtractor == null){
            throw new IllegalStateException("null state");
        }
        synchronized(m_audioExtractor){
            m_audioExtractor.selectTrack(index);
        }
    }

    @Override
    public void deselectTrack(int index) throws IllegalStateException {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    protected void finalize()
    {
        super.finalize();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        // Listener setters just store; the listeners are invoked either directly on the thread
        // that detects an event or through runnables posted on m_handler.
        m_preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        m_completeListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
        m_bufferListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        m_seekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
        throw new UnsupportedOperationException("not supported by WLMediaPlayer");
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener)
    {
        throw new UnsupportedOperationException("not supported by WLMediaPlayer");
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener)
    {
        m_errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener)
    {
        throw new UnsupportedOperationException("not supported by WLMediaPlayer");
    }

    @Override
    public void start() throws IllegalStateException
    {
        // Applies the shared mux offset from WLAudioManager each time, so the offset in effect is
        // the one current at start.
        MCSLogger.log(TAG, "starting...");
        setMuxOffset(WLAudioManager.getInstance().getMuxOffset());

        // Needs a video extractor, or an audio extractor together with the format from prepare.
        if(m_videoExtractor ==null && (m_audioExtractor == null || m_format == null))
        {
            throw new IllegalStateException("WLMediaPlayer: cannot start.");
        }

        if(m_audioExtractor != null)
        {
            // An existing audio thread is resumed, which re-requests focus in setPaused and throws
            // if that fails; otherwise a new stream and thread are created.
            if(m_audioStreamThread != null)
            {
                m_audioStreamThread.setPaused(false);
                MCSLogger.log(TAG, "resumed!");
            }
            else
            {
                try
                {
                    WLAudioFocusNotificationBridge bridge;
                    bridge = WLAndroidAudioManager
                        .getInstance()
                        .getCurrentAudioStreamNotification();

                    // Starting a new stream requires a current bridge that has a dummy stream and
                    // holds audio focus; the stream's audio type, focus and notification all come
                    // from that bridge.
                    if(bridge == null || bridge.getDummyStream() == null)
                    {
                        throw new IllegalStateException(
                            "WLMediaPlayer: no current audio focus!");
                    }

                    if(!bridge.hasCurrentAudioFocus())
                    {
                        throw new IllegalStateException(
                            "WLMediaPlayer: audio bridge has no focus!");
                    }

                    WLAudioStream stream = WLAudioManager.getInstance()
                        .startAudioStream(
                            bridge.getAudioType(), m_format,
                            bridge.getOriginalAudioFocus(),
                            bridge.getNotification());

                    if(stream == null)
                    {
                        throw new IllegalStateException(
                            "WLMediaPlayer: could not start!");
                    }

                    m_stream = stream;
                    m_bridge = bridge;
                    m_bridge.addStream(stream);

                    m_audioStreamThread = new AudioStreamThread(stream);
                    m_audioStreamThread.setName("AudioStreamThread.");

                    // Drops any earlier pending start so the same thread is never started twice,
                    // which Thread.start rejects with IllegalThreadStateException. A mux offset of
                    // -200 ms gives m_audioOffsetUs 200000, so the audio thread starts 200 ms
                    // later.
                    m_handler.removeCallbacks(m_delayAudio);
                    if(m_audioOffsetUs > 0)
                    {
                        m_handler.postDelayed(m_delayAudio,
                            m_audioOffsetUs / MICROSEC_TO_MILLISEC);
                    }
                    else
                    {
                        m_delayAudio.run();
                    }
                }
                catch(IllegalArgumentException e)
                {
                    // Errors from opening the stream are reported as IllegalStateException, with
                    // m_stream cleared again.
                    m_stream = null;
                    throw new IllegalStateException(
                        "WLMediaPlayer: could not start!");
                }
            }
        }
        VideoStreamThread st;
        synchronized(m_videoSync)
        {
            st = m_videoStreamThread;
        }

        // A video thread that exists and is still enabled is resumed; in every other case,
        // including after stop, startVideo runs again, immediately or after the video offset. For
        // an audio-only source startVideo starts nothing.
        if(st != null && m_enableVideoThread)
        {
            st.setPaused(false);
        }
        else
        {
            m_handler.removeCallbacks(m_delayVideo);
            if(m_videoOffsetUs > 0)
            {
                m_handler.postDelayed(m_delayVideo,
                    m_videoOffsetUs / MICROSEC_TO_MILLISEC);
            }
            else
            {
                m_delayVideo.run();
            }
        }
        startCalc();
    }

    /**
     * Starts the audio stream thread; posted with a delay when an audio
     * offset is set.
     */
    private final Runnable m_delayAudio = new Runnable()
    {
        // Runs on m_handler's looper when delayed; stop and reset remove it before it can fire.
        public void run()
        {
            m_audioStreamThread.start();
            MCSLogger.log(TAG, "Audio thread started!");
        };
    };

    private final Runnable m_delayVideo = new Runnable()
    {
        @Override
        public void run()
        {
            startVideo();
        };
    };

    private MediaCodec startVideo()
    {
        // Both done flags start true so that when no decoder is created (no video track, no
        // surface yet, or decoder creation failing with IOException) no thread runs and the loops
        // stay idle. With a track and a surface it creates a decoder for the track's MIME type,
        // configures it to render onto the surface, starts it and then a new VideoStreamThread.
        MediaCodec videoCodec = null;
        m_videoInputDone = true;
        m_videoOutputDone = true;
        VideoStreamThread videoThread = null;

        if(m_selectedVideoTrack >= 0)
        {
            // configure video decoder
            MediaFormat format = m_videoExtractor
                .getTrackFormat(m_selectedVideoTrack);
            String mime = format.getString(MediaFormat.KEY_MIME);
            int rate = m_videoFrameRate;
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                rate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            // Frame duration in microseconds: 25 fps gives 40000, 30 fps gives 33333.
            m_videoFrameDurationUs = ONE_SECOND_IN_MICROSEC / rate;

            try
            {

                // The holder's surface takes precedence over one set by setSurface.
                Surface target = m_surfaceHolder != null
                    ? m_surfaceHolder.getSurface() : m_surface;
                if(target != null)
                {
                    videoCodec = MediaCodec.createDecoderByType(mime);
                    videoCodec.configure(format,
                        target, null, 0 /* Decoder */);
                    videoCodec.start();

                    m_videoOutputDone = false;
                    m_videoInputDone = false;

                    videoThread = new VideoStreamThread();
                    videoThread.setName("VideoStreamThread");
                }
                MCSLogger.log(
                    MCSLogger.eDebug,
                    TAG,
                    "startVideo: codec started");
            }
            catch(IOException e)
            {
                MCSLogger.log(
                    MCSLogger.eError,
                    TAG,
                    "Error in startVideo()",
                    e);
            }
        }

        if(videoCodec != null)
        {
            m_videoMediaCodec = videoCodec;
            m_videoBufferInfo = new MediaCodec.BufferInfo();
            m_videoInputBuffers = videoCodec.getInputBuffers();
            m_videoOutputBuffers = videoCodec.getOutputBuffers();
        }
        // Replaces the previous thread reference even when no new thread was created.
        m_videoStreamThread = videoThread;
        if(m_videoStreamThread != null)
        {
            // The enable flag must be set before the thread starts, since stop or reset may have
            // cleared it and the loop exits at once while it is false.
            m_enableVideoThread = true;
            m_videoStreamThread.start();
        }
        return videoCodec;
    }

    @Override
    public void stop() throws IllegalStateException
    {
        MCSLogger.log(TAG, "stopping...");
        // Pending delayed starts are dropped first so no thread is started after stop.
        m_handler.removeCallbacks(m_delayAudio);
        m_handler.removeCallbacks(m_delayVideo);

        // The audio thread field is cleared before the thread ends, so the thread's catch block
        // sees it is no longer current and posts no error.
        Thread audioThread = m_audioStreamThread;
        m_audioStreamThread = null;
        if((m_audioExtractor == null || m_stream == null) &&
            m_videoExtractor ==null)
        {
            throw new IllegalStateException("WLMediaPlayer: cannot start.");
        }
        // Clearing this ends the video decode loop and any pacing wait, before the stream closes.
        m_enableVideoThread = false;
        // The stream and audio thread are closed here when there is an audio track.
        if(m_hasAudio)
        {
            // The stream is deregistered from the focus bridge and closed before the audio thread
            // is interrupted and joined; the join blocks until the thread's finally block has run.
            if(m_bridge != null)
            {
                m_bridge.removeStream(m_stream);
            }

            if(m_stream != null)
            {
                m_stream.closeStream();
                m_stream = null;
            }
            if(audioThread != null)
            {
                try
                {
                    audioThread.interrupt();
                    audioThread.join();
                }
                catch(InterruptedException e)
                {
                    MCSLogger.log(TAG, "stop():", e);
                }
            }
        }

        // Both extractors are rewound to 0 so the next start plays from the beginning; the video
        // thread is not joined here and releases its decoder when its loop ends.
        if(m_audioExtractor != null){
            synchronized(m_audioExtractor)
            {
                m_audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                m_extractorFinished = false;
            }
        }

        if(m_videoExtractor != null){
            synchronized(m_videoExtractor)
            {
                m_videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }

        // calculation thread
        stopCalc();

        MCSLogger.log(TAG, "stop complete.");
    }

    @Override
    public void reset()
    {
        // Takes the fields into locals, clears the audio thread field and the enable flag first so
        // both threads see the shutdown, then closes the stream, ends and joins each thread,
        // releases the extractors and decoder and clears the playback fields. Afterwards a new
        // setDataSource is needed before prepare, because both extractors are gone.
        MediaExtractor extractor = m_audioExtractor;
        MediaExtractor v_extractor = m_videoExtractor;
        m_handler.removeCallbacks(m_delayAudio);
        m_handler.removeCallbacks(m_delayVideo);
        WLAudioStream audioStream = m_stream;
        Thread audioThread = m_audioStreamThread;
        m_audioStreamThread = null;
        m_enableVideoThread = false;

        if(m_bridge != null)
        {
            m_bridge.removeStream(m_stream);
        }

        if(audioStream != null)
        {
            try
            {
                audioStream.closeStream();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if(audioThread != null)
        {
            try
            {
                ((AudioStreamThread)audioThread).setPaused(true);
                // Pausing first parks the loop at its wait on m_flag, where the interrupt then
                // ends it with InterruptedException.
                Thread.sleep(20);
                audioThread.interrupt();
                audioThread.join();
            }
            catch(InterruptedException e)
            {
                MCSLogger.log(TAG, "reset():", e);
            }
        }

        VideoStreamThread st = null;
        // Taken and cleared under m_videoSync, so the thread's own finally no longer finds itself
        // in the field.
        synchronized(m_videoSync)
        {
            st = m_videoStreamThread;
            m_videoStreamThread = null;
        }

        if(st != null)
        {
            try
            {
                m_enableVideoThread = false;
                st.setPaused(true);
                Thread.sleep(20);
                st.interrupt();
                st.join();
            }
            catch(InterruptedException e)
            {
                MCSLogger.log(TAG, "reset():", e);
            }
        }

        if(extractor != null)
        {
            // Each extractor is released under its own lock and the field cleared there; readers
            // check the field, lock it and check again.
            synchronized(extractor)
            {
                extractor.release();
                m_audioExtractor = null;
            }
        }
        if(v_extractor != null){
            synchronized(v_extractor){
                v_extractor.release();
                m_videoExtractor = null;
            }
        }
        MediaCodec videoCodec = null;
        // Once the video thread has been joined, its finally has already nulled the field if it
        // still held that thread's decoder, so this releases a decoder the field still records.
        synchronized(m_videoSync)
        {
            videoCodec = m_videoMediaCodec;
        }
        if(videoCodec != null)
        {
            videoCodec.release();
        }

        m_bridge = null;
        m_stream = null;
        m_format = null;

        stopCalc();

        m_enableVideoThread = false;
        m_videoBufferInfo = null;
        m_videoOutputBuffers = null;
        m_videoInputBuffers = null;
        m_videoMediaCodec = null;
    }

    @Override
    public void setAudioStreamType(int streamtype)
    {
        m_streamType = streamtype;
    }

    @Override
    public void release()
    {
        // Resets, unregisters the connectivity receiver (an IllegalArgumentException, such as from
        // a second release, is ignored), drops all listeners and releases the base player.
        reset();
        try
        {
            m_context.unregisterReceiver(m_connectivityChangeReceiver);
        }
        catch(IllegalArgumentException e)
        {
        }

        m_errorListener = null;
        m_completeListener = null;
        m_preparedListener = null;
        m_seekCompleteListener = null;
        m_bufferListener = null;
        m_onPlaybackStateChangedListener = null;
        stopCalc();
        super.release();

    }

    @Override
    public void setVolume(float leftVolume, float rightVolume)
    {
        throw new UnsupportedOperationException
            ("not supported by WLMediaPlayer");
    }

    @Override
    public void setAudioSessionId(int sessionId) throws
        IllegalArgumentException,
        IllegalStateException
    {
        throw new UnsupportedOperationException
            ("not supported by WLMediaPlayer");
    }

    @Override
    public void setDisplay(SurfaceHolder sh)
    {
        // Read by startVideo, so a new display takes effect at the next video start.
        m_surfaceHolder = sh;
    }

    @Override
    public void setSurface(Surface surface)
    {
        m_surface = surface;
    }

    @Override
    public void setVideoScalingMode(int mode)
    {
        throw new UnsupportedOperationException
            ("not supported by WLMediaPlayer");
    }

    private void handleOutputVideo() throws IllegalStateException
    {
        // Drains decoder output until none is ready (INFO_TRY_AGAIN_LATER), end of stream, or
        // shutdown. Each buffer is released first, rendered when rendering is enabled and it has
        // data or is the very first one, and only then paced, so the thread waits after showing a
        // frame. The pacing time is the video extractor's current sample time minus
        // m_videoDelayUs, measured against the audio stream when there is audio and against the
        // wall clock otherwise.
        while(m_enableVideoThread && !m_videoOutputDone)
        {
            MediaFormat newFormat;

            MediaCodec.BufferInfo info = m_videoBufferInfo;

            int res = m_videoMediaCodec.dequeueOutputBuffer(info,
                TIMEOUT_USEC);

            if(res >= 0)
            {
                boolean shouldRender = info.size > 0;
                m_videoMediaCodec.releaseOutputBuffer(res,
                    m_isVideoRenderingEnabled &&
                        (shouldRender || m_isFirstRender));
                if(shouldRender)
                {
                    long presentationTime = m_videoExtractor
                        .getSampleTime();
                    long delayedPresentationTimeUs = presentationTime - m_videoDelayUs;

                    if(m_hasAudio)
                    {
                        waitForPresentationTime(m_videoSync, delayedPresentationTimeUs,
                            m_stream);
                    }
                    else
                    {
                        waitForPresentationTimeNoAudio(
                            m_videoSync, m_startTime, delayedPresentationTimeUs);
                    }
                    // Cleared after the wait, so a seek cuts short the wait in progress or the
                    // next one.
                    synchronized(m_videoSync)
                    {
                        m_isVideoSeeked = false;
                    }
                }
                if(m_isFirstRender)
                {
                    m_isFirstRender = false;
                    notifyPlaybackStarted();
                }

                // The EOS buffer ends the video thread's outer loop through m_videoOutputDone.
                if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    MCSLogger.log(MCSLogger.eDebug,
                        TAG,
                        "video:output EOS");

                    synchronized(m_sync)
                    {
                        m_videoOutputDone = true;
                        m_sync.notifyAll();
                    }
                }
            }
            else if(res == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                // no output available yet
                break;
            }
            else if(res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                // Buffers-changed and format-changed results refresh or log, and the loop then
                // dequeues again.
                m_videoOutputBuffers = m_videoMediaCodec
                    .getOutputBuffers();
                MCSLogger.log(MCSLogger.eDebug,
                    TAG,
                    "INFO_OUTPUT_BUFFERS_CHANGED:");
            }
            else if(res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                newFormat = m_videoMediaCodec.getOutputFormat();
                MCSLogger.log(MCSLogger.eDebug,
                    TAG,
                    "video decoder output format changed: "
                        + newFormat);
            }
            else
            {
                // Any other negative result is thrown and ends the video thread through its catch
                // block.
                throw new RuntimeException(
                    "unexpected result from video decoder.dequeueOutputBuffer: "
                        + res);
            }
        }
    }

    private void notifyPlaybackStarted()
    {
        // The listener is read under the same lock the synchronized setter uses, then called on
        // m_handler; notifyPlaybackPaused follows the same pattern.
        final OnPlaybackStateChangedListener listener;
        synchronized(this)
        {
            listener = m_onPlaybackStateChangedListener;
        }
        if(listener != null)
        {
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onPlaybackStarted();
                }
            });
        }
    }

    private void notifyPlaybackPaused()
    {
        final OnPlaybackStateChangedListener listener;
        synchronized(this)
        {
            listener = m_onPlaybackStateChangedListener;
        }
        if(listener != null)
        {
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onPlaybackPaused();
                }
            });
        }
    }

    private static void updateMuxOffset()
    {
        // A positive offset delays video: 150 ms gives m_videoOffsetUs 150000 and m_audioOffsetUs
        // 0. Zero or negative delays audio by its magnitude: -200 ms gives m_audioOffsetUs 200000.
        if(m_muxOffset > 0)
        {
            m_videoOffsetUs = m_muxOffset * MICROSEC_TO_MILLISEC; // ms convert to microseconds
            m_audioOffsetUs = 0;
        }
        else
        {
            m_videoOffsetUs = 0;
            m_audioOffsetUs = Math.abs(m_muxOffset * MICROSEC_TO_MILLISEC); // ms convert to
            // microseconds
        }
    }

    protected void waitForPresentationTime(Object sync,
        long presentationTimeUs, WLAudioStream stream)
        throws IllegalStateException
    {

        // Blocks until the stream's playback position, shifted by the mux offsets, reaches the
        // frame time, waking at least every 33 ms to re-read it. Example: stream at 1000000 us
        // with a 150000 us video offset counts as 850000, so a frame at 900000 waits 33000 us,
        // then the remaining time. It returns early when a seek is flagged or the thread is
        // disabled; an interrupt ends the current wait and the loop goes on.
        long playbackPositionUs = stream.getPlaybackPositionUs()
            - m_videoOffsetUs + m_audioOffsetUs;

        while(presentationTimeUs > playbackPositionUs)
        {
            long diffUs = Math.min(presentationTimeUs - playbackPositionUs,
                33000L);

            synchronized(sync)
            {
                try
                {
                    // Splits microseconds into millis and nanos: 1500 us becomes wait(1, 500000).
                    sync.wait(diffUs / MICROSEC_TO_MILLISEC, (int) ((diffUs % MICROSEC_TO_MILLISEC) * NANOSEC_TO_MICROSEC));
                }
                catch(InterruptedException ex)
                {
                }

                if(m_isVideoSeeked || !m_enableVideoThread)
                {
                    return;
                }

            }

            playbackPositionUs = stream.getPlaybackPositionUs()
                - m_videoOffsetUs + m_audioOffsetUs;
        }
    }

    protected void waitForPresentationTimeNoAudio(Object sync,
        long startTime, long presentationTimeUs)
        throws IllegalStateException
    {

        // Wall-clock variant: the shifted frame time in ms is compared with the time elapsed since
        // startTime. With no offsets a frame at 2000000 us is due at 2000 ms; with 1950 ms elapsed
        // the difference 50 is capped at 33, so the wait is 33 ms and the check repeats. Inside
        // the loop the difference is at least 1 ms, so wait never receives 0, which would block
        // until notified.
        long now = System.currentTimeMillis();

        while((presentationTimeUs - m_videoOffsetUs + m_audioOffsetUs) / MICROSEC_TO_MILLISEC > now - startTime)
        {
            long diff = (presentationTimeUs - m_videoOffsetUs + m_audioOffsetUs) / MICROSEC_TO_MILLISEC - (now - startTime);
            diff = Math.min(diff, (long) ((1.0f / 30) * 1000));

            if(diff / 100 > 1)
            {
                MCSLogger.log(
                    MCSLogger.eDebug,
                    TAG,
                    "Waiting for " + diff / 100 + "seconds");
            }
            synchronized(sync)
            {
                try
                {
                    sync.wait(diff);
                }
                catch(InterruptedException ex)
                {
                }

                if(m_isVideoSeeked || !m_enableVideoThread)
                {
                    return;
                }

            }
            now = System.currentTimeMillis();
        }
    }

    private void handleInputVideo()
    {
        // Feeds at most one sample; the timestamp is read before the sample so it belongs to the
        // data queued. When the extractor has no more samples, an empty buffer flagged
        // END_OF_STREAM is queued, retrying until the decoder has a free input buffer or the
        // thread is disabled, and m_videoInputDone is set.
        MediaExtractor extractor = m_videoExtractor;

        long lastPresentationTime = extractor.getSampleTime();
        boolean ended = !internalProcessInput(m_videoMediaCodec,
            extractor,
            m_videoInputBuffers,
            lastPresentationTime);

        if(ended)
        {
            MCSLogger.log(MCSLogger.eInfo,
                TAG,
                "video track input reached EOS");

            while(m_enableVideoThread)
            {
                int index = m_videoMediaCodec
                    .dequeueInputBuffer(TIMEOUT_USEC);

                if(index >= 0)
                {
                    m_videoMediaCodec.queueInputBuffer(index, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    MCSLogger.log(MCSLogger.eDebug,
                        TAG,
                        "sent input EOS:" + m_videoMediaCodec);
                    break;
                }
            }

            synchronized(m_sync)
            {
                // From here the thread stops feeding input, while output keeps draining until the
                // decoder emits its EOS buffer.
                m_videoInputDone = true;
                m_sync.notifyAll();
            }
        }
    }

    private boolean internalProcessInput(MediaCodec videoCodec,
        MediaExtractor extractor,
        ByteBuffer[] videoInputBuffers,
        long lastPresentationTimeUs)
    {
        // Waits in TIMEOUT_USEC steps for a free input buffer, copies the next sample into it and
        // queues it with the given timestamp, then advances the extractor. Returns false only when
        // advance reports no more samples; a timeout or shutdown returns true, meaning more input
        // remains.
        while(m_enableVideoThread)
        {
            // try to get read samples from the extractor
            int index = videoCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if(index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                break;
            }

            if(index >= 0)
            {
                ByteBuffer buffer = videoInputBuffers[index];
                int size = extractor.readSampleData(buffer, 0);
                if(size > 0)
                {
                    videoCodec.queueInputBuffer(index, 0, size,
                        lastPresentationTimeUs, 0);
                }

                return extractor.advance();
            }
        }
        return true;
    }

    /**
     * Synchronized so the notify methods, which read the field under the same lock, see the latest
     * listener.
     */
    public synchronized void setOnPlaybackStartedListener(
        OnPlaybackStateChangedListener listener)
    {
        m_onPlaybackStateChangedListener = listener;
    }

    private synchronized boolean hasInternet()
    {
        return m_hasInternet;
    }

    private void onNetworkConnected()
    {
        synchronized(this)
        {
            m_hasInternet = true;
        }
    }

    private void onNetworkLost()
    {
        // Only a playing web source is paused and reported with ERROR_INTERNET_LOST; local
        // playback continues. The error listener is called directly on the thread that delivers
        // the broadcast.
        synchronized(this)
        {
            m_hasInternet = false;
        }
        if(isPlaying() && m_isWebMedia)
        {
            pause();
            if (m_errorListener != null) {
                m_errorListener.onError(this, ERROR_INTERNET_LOST, -1);
            }
        }
    }

    private final class NetworkBroadcastReceiver extends
        BroadcastReceiver
    {
        private final int m_id;

        NetworkBroadcastReceiver(int id)
        {
            m_id = id;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Connected when either the primary or the other network in the broadcast reports
            // connected; anything else, including both extras missing, counts as lost. The action
            // is compared case-insensitively with CONNECTIVITY_ACTION, the same string the
            // constructor registers.
            String action = intent.getAction();
            if(action.equalsIgnoreCase(
                ConnectivityManager
                    .CONNECTIVITY_ACTION))
            {
                NetworkInfo networkInfo = intent
                    .getParcelableExtra(
                        ConnectivityManager
                            .EXTRA_NETWORK_INFO);
                NetworkInfo otherNetworkInfo = intent
                    .getParcelableExtra(ConnectivityManager
                        .EXTRA_OTHER_NETWORK_INFO);
                if((networkInfo != null && networkInfo
                    .isConnected()) ||
                    (otherNetworkInfo != null && otherNetworkInfo
                        .isConnected()))
                {
                    onNetworkConnected();
                }
                else
                {
                    onNetworkLost();
                }
            }
        }
    }

    public void enableVideoRender(boolean enable)
    {
        // Takes effect on the next output buffer: frames keep being decoded and paced but are not
        // drawn, including the first one.
        m_isVideoRenderingEnabled = enable;

    }

    /**
     * Drives decoding: alternates feeding input and draining paced output until the output side
     * reaches end of stream or the thread is disabled, then reports completion for video-only
     * sources, chains the next player and releases its decoder.
     */
    private class VideoStreamThread extends Thread
    {
        /**
         * Pause gate for the decode loop: the loop waits on m_flag while m_pausedFlag is set, and
         * setPaused notifies it.
         */
        private final Object m_flag = new Object();
        private volatile boolean m_pausedFlag = false;

        @Override
        public void run()
        {
            MCSLogger.log(MCSLogger.eDebug,
                TAG,
                "VideoTask:start");
            // Captures the decoder it was started with, so its finally releases that decoder even
            // if startVideo has stored a newer one meanwhile.
            final MediaCodec ownCodec = m_videoMediaCodec;
            m_isFirstRender = true;
            m_frameTimes.clear();

            synchronized(m_videoSync)
            {
                m_isVideoSeeked = false;
            }

            try
            {
                // With audio, the video extractor is first moved to the audio stream's position
                // shifted by the offsets: a stream at 3000000 us with a 200000 us audio offset
                // seeks video to the sync sample before 3200000. Without audio, m_startTime
                // becomes now and is the clock for wall-clock pacing.
                if(m_stream != null && m_audioExtractor != null)
                {
                    // resync playback with audio offset
                    long pos = m_stream.getPlaybackPositionUs();
                    long newPos;
                    synchronized(m_videoExtractor){
                        m_videoExtractor
                            .seekTo(pos - m_videoOffsetUs + m_audioOffsetUs,
                                MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                        newPos = m_videoExtractor.getSampleTime();

                        m_videoInputDone = false;
                        m_videoOutputDone = false;
                    }
                    MCSLogger.log(TAG, "WLMediaPlayer: start: rewinding video tape to match audio pos="
                        + pos
                        + " result="
                        + newPos);
                }
                else
                {
                    m_startTime = System.currentTimeMillis();
                }

                // The loop stops once the output side reports done, or when m_enableVideoThread
                // is cleared by stop() or reset().
                while(m_enableVideoThread && !m_videoOutputDone)
                {
                    // An interrupt while paused here throws InterruptedException, which ends the
                    // thread through the outer catch.
                    synchronized(m_flag)
                    {
                        while(m_pausedFlag)
                        {
                            m_flag.wait();
                        }
                    }
                    try
                    {
                        // feed input
                        if(!m_videoInputDone)
                        {
                            handleInputVideo();
                        }
                        // get data from output
                        if(!m_videoOutputDone)
                        {
                            handleOutputVideo();
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception from the decoder, such as the RuntimeException for an
                        // unexpected output result, ends the loop.
                        MCSLogger.log(
                            MCSLogger.eError,
                            TAG,
                            "VideoTask:",
                            e);
                        break;
                    }
                }

            }
            catch(InterruptedException e)
            {
                MCSLogger.log(TAG, "interruption: ", e);
            }
            catch(IllegalStateException e)
            {
                MCSLogger.log(TAG, "illegalstate: ", e);
            }
            finally
            {
                MCSLogger.log(MCSLogger.eDebug,
                    TAG,
                    "VideoTask:finished");

                synchronized(m_sync)
                {
                    // Marks both sides done and wakes anything waiting on m_sync.
                    m_videoInputDone = m_videoOutputDone = true;
                    m_sync.notifyAll();
                    // We only post this if we don't have an audio stream
                    if(!m_hasAudio && m_enableVideoThread)
                    {
                        m_handler.post(new Runnable()
                        {
                            @Override
                            @SuppressWarnings("deprecation")
                            public void run()
                            {
                                if(m_completeListener != null &&
                                    (!m_isWebMedia || hasInternet()))
                                {
                                    MCSLogger.log(
                                        TAG,
                                        "Sending 'ended'");
                                    m_completeListener.onCompletion(WLMediaPlayer.this);

                                }
                            }
                        });
                    }

                    // The next player starts only after a natural end. An interrupted thread from
                    // reset() or a thread ended by stop() skips it. m_nextPlayer is cleared in every case.
                    if(m_nextPlayer != null && !isInterrupted() && m_enableVideoThread)
                    {
                        try
                        {
                            m_nextPlayer.start();
                        }
                        catch(IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            m_nextPlayer = null;
                        }
                    }
                }

                MediaCodec videoCodec = null;
                // The fields are cleared under m_videoSync, the lock reset() uses to read them, and
                // only while they still belong to this thread. The codec is released outside the lock.
                synchronized(m_videoSync)
                {
                    if(m_videoStreamThread == this)
                    {
                        m_videoStreamThread = null;
                    }
                    if(m_videoMediaCodec == ownCodec)
                    {
                        m_videoMediaCodec = null;
                    }
                    videoCodec = ownCodec;
                }

                if(videoCodec!= null)
                {
                    videoCodec.release();
                }
            }

        }

        void setPaused(boolean pause) throws IllegalStateException
        {
            // Resuming rebases m_startTime so the wall clock continues from the saved position:
            // paused at 4200 ms and resumed at time T gives m_startTime T minus 4200. Any other
            // call, including pausing twice, saves the current position again.
            if(getPaused() && !pause) //is already paused and resume is requested
            {
                m_startTime = System.currentTimeMillis() - (long)(m_currentTimeBeforePauseMillis);
                MCSLogger.log(TAG, "Video stream target resumed");
            }
            else //is already playing and pause is requested
            {
                m_currentTimeBeforePauseMillis = getCurrentPositionDouble();

                MCSLogger.log(TAG, "Video stream target paused");
            }
            synchronized(m_flag)
            {
                m_pausedFlag = pause;
                m_flag.notifyAll();
            }

            MCSLogger.log(TAG, "Video stream target paused");
        }

        boolean getPaused()
        {
            synchronized(m_flag)
            {
                return m_pausedFlag;
            }
        }
    }

    /**
     * Reads raw samples from the audio extractor and writes them to the stream until the samples
     * run out, then pads with silence and either loops or completes; pausing is gated on m_flag as
     * in the video thread.
     */
    private class AudioStreamThread extends Thread
    {
        private final WLAudioStream m_streamInterface;
        private final Object m_flag = new Object();
        private volatile boolean m_pausedFlag = false;

        AudioStreamThread(WLAudioStream stream) throws IllegalStateException
        {
            // Names the thread with a number from the static counter, which advances even when a
            // null stream is then rejected.
            m_streamInterface = stream;

            this.setName("WLAudioThread[" + s_streamThreadID + "]");
            s_streamThreadID++;

            if(m_streamInterface == null)
            {
                throw new IllegalStateException(
                    "WLMediaPlayer: starting stream with null!");
            }
        }

        boolean requestFocus()
        {
            // Moves the stream registration to the current bridge, then fails when there is no
            // bridge, no dummy stream or no focus, or when WLAudioManager answers
            // AF_Blocked_Permission; any other answer counts as granted. Used when resuming.
            if(m_bridge != null)
            {
                m_bridge.removeStream(m_stream);
            }
            m_bridge = WLAndroidAudioManager
                .getInstance()
                .getCurrentAudioStreamNotification();
            if(m_bridge != null)
            {
                m_bridge.addStream(m_streamInterface);
            }

            if(m_bridge == null ||
                m_bridge.getDummyStream() == null ||
                !m_bridge.hasCurrentAudioFocus())
            {
                MCSLogger.log(
                    TAG,
                    "audio bridge has no focus!");
                return false;
            }

            if(WLAudioManager.getInstance().requestAudioFocus(
                m_streamInterface) == EAudioFocusState.AF_Blocked_Permission)
            {
                MCSLogger.log(TAG,
                    "WLMediaPlayer: could not get audio focus!");
                return false;
            }

            return true;
        }

        void setPaused(boolean pause) throws IllegalStateException
        {
            // Resume needs focus; without it IllegalStateException is thrown and the thread stays
            // paused. The stream is paused or resumed under m_flag before the flag changes and the
            // loop is woken.
            if(getPaused() && !pause) //is already paused and resume is requested
            {
                if (!requestFocus()){
                    throw new IllegalStateException("WLMediaPlayer: could not get focus.");
                }

                // Same wall-clock rebasing as in the video thread, done only after focus is
                // granted.
                m_startTime = System.currentTimeMillis() - (long)(m_currentTimeBeforePauseMillis);
            }
            else //is already playing and pause is requested
            {
                m_currentTimeBeforePauseMillis = getCurrentPositionDouble();
            }
            synchronized(m_flag)
            {
                m_streamInterface.pauseStream(pause);
                m_pausedFlag = pause;
                m_flag.notifyAll();
            }

            MCSLogger.log(TAG, "Audio stream target paused");
        }

        boolean getPaused()
        {
            synchronized(m_flag)
            {
                return m_pausedFlag;
            }
        }

        private final Runnable m_errorRunnable = new Runnable()
        {
            @Override
            @SuppressWarnings("deprecation")
            public void run()
            {
                boolean trySendComplete = true;
                // The error listener's return value decides whether completion follows: true means
                // it handled the error and no completion is sent, false lets onCompletion run as
                // well, for web media only while a connection is known.
                if(m_errorListener != null)
                {
                    trySendComplete = !m_errorListener.onError(
                        WLMediaPlayer.this,
                        m_isWebMedia ?
                            ERROR_AUDIO_STREAM_PLAYBACK :
                            ERROR_FILE_PLAYBACK,
                        -1);
                }

                if(trySendComplete && m_completeListener != null && (!m_isWebMedia || hasInternet()))
                {
                    MCSLogger.log(
                        TAG,
                        "Sending 'ended'");
                    m_completeListener.onCompletion(WLMediaPlayer.this);
                }
            }
        };

        @Override
        public void run()
        {
            // ===== setup=====

            try
            {
                // Setup repeats the focus steps of requestFocus but throws, which the catch below
                // turns into an error callback.
                if(m_bridge != null)
                {
                    m_bridge.removeStream(m_stream);
                }

                m_bridge = WLAndroidAudioManager
                    .getInstance()
                    .getCurrentAudioStreamNotification();
                if(m_bridge != null)
                {
                    m_bridge.addStream(m_streamInterface);
                }

                if(m_bridge == null ||
                    m_bridge.getDummyStream() == null ||
                    !m_bridge.hasCurrentAudioFocus())
                {
                    throw new IllegalStateException(
                        "WLMediaPlayer: audio bridge has no focus!");
                }

                MCSLogger.log(TAG, "WLMediaPlayer: stream starting");

                if(WLAudioManager.getInstance().requestAudioFocus(
                    m_streamInterface) == EAudioFocusState.AF_Blocked_Permission)
                {
                    throw new IllegalStateException(
                        "WLMediaPlayer: could not get audio focus!");
                }

                // rewind if extractor has finished
                if(m_extractorFinished && m_audioExtractor != null)
                {
                    // A thread started after an earlier run finished rewinds the audio extractor
                    // to 0 first.
                    MCSLogger.log(TAG, "WLMediaPlayer: start: rewinding audio tape.");
                    synchronized(m_audioExtractor)
                    {
                        m_audioExtractor.seekTo(0,
                            MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        m_extractorFinished = false;
                    }
                }

                m_streamInterface.pauseStream(false);

                // One 64 KiB buffer is reused for every sample; the byte array grows to the
                // largest sample read so far and is never shrunk.
                ByteBuffer audioBuffer = ByteBuffer.allocate(65536);
                byte[] byteBuffer = null;
                // Wall-clock origin for positions in non-seek mode.
                m_startTime = System.currentTimeMillis();

                long mediaDurationMs;
                try
                {
                    mediaDurationMs = m_audioExtractor
                        .getTrackFormat(WLMediaPlayer.this.m_selectedAudioTrack)
                        .getLong(MediaFormat.KEY_DURATION) / MICROSEC_TO_MILLISEC;
                }
                catch(Exception ignored)
                {
                    // A missing duration gives -1 ms, so m_mediaDurationUs becomes -1000 and, with
                    // no offsets, silence padding stops after one chunk.
                    mediaDurationMs = -1;
                }
                m_mediaDurationUs = mediaDurationMs * MICROSEC_TO_MILLISEC;
                notifyPlaybackStarted();
                // ===== play ======
                while(true)
                {
                    if(!isInterrupted())
                    {
                        while(!isInterrupted() && m_audioExtractor != null)
                        {

                            synchronized(m_flag)
                            {
                                while(m_pausedFlag)
                                {
                                    m_flag.wait();
                                }
                            }

                            // try to get read samples from the extractor
                            int inputSize;
                            synchronized(m_audioExtractor){
                                inputSize = m_audioExtractor
                                    .readSampleData(audioBuffer, 0);
                            }
                            // readSampleData returns -1 once no sample remains, which marks the
                            // extractor finished before anything is written.
                            m_extractorFinished = inputSize == -1;
                            if(inputSize > 0)
                            {

                                audioBuffer.limit(inputSize);
                                audioBuffer.position(0);

                                if(byteBuffer == null || byteBuffer.length < inputSize)
                                {
                                    byteBuffer = new byte[inputSize];
                                }

                                audioBuffer.get(byteBuffer, 0, inputSize);
                                audioBuffer.clear();
                            }
                            // write to the stream
                            if(inputSize > 0)
                            {
                                // Each sample is written with its own timestamp, which also seeds
                                // the silence padding.
                                long presentationTimeUs = m_audioExtractor
                                    .getSampleTime();
                                m_lastAudioPresentationTimeUs = presentationTimeUs;
                                m_streamInterface.writeData(byteBuffer, 0,
                                    inputSize, presentationTimeUs);

                                synchronized(m_audioExtractor)
                                {
                                    // advance returning false marks the end right after the last
                                    // sample has been written.
                                    m_extractorFinished = !m_audioExtractor.advance();
                                }
                            }
                            // Pads with 2048-byte silence chunks, each stamped one frame duration
                            // after the last, writing at least one: last sample at 9950000 us with
                            // duration 10000000 and no offsets writes at 9983333 and 10016666,
                            // then stops. A positive video offset extends the padding by that
                            // amount. writeData(null, -1) then follows and the inner loop ends.
                            if(m_extractorFinished)
                            {
                                // pad with silence until the media duration (shifted by the mux offset) is reached
                                do
                                {
                                    m_lastAudioPresentationTimeUs += m_videoFrameDurationUs;
                                    MCSLogger.log(MCSLogger.ELogType.eDebug, TAG,
                                            String.format("audioThread continue with silent audio. PTS %d", m_lastAudioPresentationTimeUs));
                                    m_streamInterface.writeData(m_zeroArray, 0, m_zeroArray.length, m_lastAudioPresentationTimeUs);
                                } while (m_extractorFinished && m_lastAudioPresentationTimeUs < m_mediaDurationUs +(m_videoOffsetUs - m_audioOffsetUs));

                                MCSLogger.log(TAG, "WLMediaPlayer: stream completed");
                                m_streamInterface.writeData(null, -1);
                                break;
                            }
                        }

                        // loop code
                        if(m_isLooping && m_audioExtractor != null)
                        {
                            // With looping, the extractor is rewound and reading restarts; no
                            // completion is sent and the next player is not started.
                            MCSLogger.log(TAG, "WLMediaPlayer: looping stream");
                            synchronized(m_audioExtractor)
                            {
                                m_audioExtractor.seekTo(0,
                                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                m_extractorFinished = false;
                            }
                            continue;
                        }
                    }

                    // Completion is posted only when the extractor finished and the thread was not
                    // interrupted; stop and reset interrupt the thread first, so they suppress it.
                    if(m_extractorFinished && !isInterrupted())
                    {
                        m_handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(m_completeListener != null &&
                                    (!m_isWebMedia || hasInternet()))
                                {
                                    MCSLogger.log(
                                        TAG,
                                        "Sending 'ended'");
                                    m_completeListener.onCompletion(WLMediaPlayer.this);
                                }
                            }
                        });
                    }

                    // The next player is started from this thread and cleared whether or not its
                    // start succeeds.
                    if(m_nextPlayer != null && !isInterrupted())
                    {
                        try
                        {
                            m_nextPlayer.start();
                        }
                        catch(IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            m_nextPlayer = null;
                        }
                    }
                    break;
                }
            }
            catch(InterruptedException e)
            {
                MCSLogger.log(TAG, "interruption: ", e);
            }
            catch(Throwable t)
            {
                // Errors are reported only while this thread is still the current one; stop and
                // reset clear m_audioStreamThread before interrupting, so failures during shutdown
                // stay silent.
                if (m_audioStreamThread == this) {
                    MCSLogger.log(TAG, "error: ", t);
                    m_handler.post(m_errorRunnable);
                } else {
                    MCSLogger.log(TAG, "error: Not sending, we have stopped!");
                }
            }
            finally
            {
                try
                {
                    // The stream is closed on every exit path; stop and reset may already have
                    // closed it.
                    m_streamInterface.closeStream();
                }
                catch(IllegalStateException e)
                {
                    MCSLogger.log(TAG, "exception pausing stream:", e);
                }
                // Cleared on exit, so an audio-only player reports not playing once the thread
                // ends.
                m_audioStreamThread = null;
                MCSLogger.log(TAG, "WLMediaPlayer: stream done");
            }
        }
    }

    // ===== Time display stuff (only for development) ========

    void stopCalc()
    {
        if(m_calcThread != null)
        {
            m_calcThread.interrupt();
            m_calcThread = null;
        }
    }

    public void setVideoDelay(long delay)
    {
        // Delay in microseconds subtracted from each frame's pacing time, so frames are shown
        // earlier: 50000 makes a frame paced at 2000000 wait only until 1950000.
        m_videoDelayUs = delay;
    }

    void startCalc()
    {
    }

    // Calculation variables

    private long m_startTime;
    /**
     * Position saved by the threads' setPaused; returned while paused in wall-clock mode and used
     * to rebase m_startTime on resume.
     */
    private double m_currentTimeBeforePauseMillis=0;
    /**
     * Timestamp of the last audio sample written, advanced during silence padding.
     */
    private long m_lastAudioPresentationTimeUs;
    private long m_mediaDurationUs;

    private final Object m_audioSync = new Object();
    /**
     * Guards the video thread and decoder fields across threads and is the object the pacing waits
     * block on, so seekTo's notifyAll wakes them.
     */
    private final Object m_videoSync = new Object();

    long m_runningAverageVideoInput = 0;
    long m_runningAverageVideoOutput = 0;
    long m_frameRate = 0;

    Queue<Long> m_averageVideoInput = new ArrayBlockingQueue<Long>(64);
    Queue<Long> m_averageVideoOutput = new ArrayBlockingQueue<Long>(64);

    Queue<Long> m_frameTimes = new ArrayBlockingQueue<Long>(100);

    /**
     * Set by setVideoDelay; read by handleOutputVideo for each frame.
     */
    long m_videoDelayUs = 0;
}

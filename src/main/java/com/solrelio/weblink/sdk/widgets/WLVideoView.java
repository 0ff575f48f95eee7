/*
 * Plays a video from a path or a file descriptor inside a FrameLayout that hosts a TextureView,
 * and serves as the player control for an attached media controller. openMedia releases any
 * earlier player and builds a new WLMediaPlayer with this view as its prepared, completion,
 * playback and error listener. It then attaches the texture's surface, requests audio focus and
 * calls prepare(). onPrepared applies a pending seek, starts playback if start() was called
 * earlier, and resizes the view to the video's aspect ratio inside its parent. A current state and
 * a target state let start, pause and seekTo calls made before preparation take effect afterwards,
 * while an audio-focus listener pauses and resumes playback and a Choreographer frame callback
 * feeds the measured display delay back into the player.
 */
package com.solrelio.weblink.sdk.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.utils.RollingAverage;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;
import com.solrelio.wlmediamanager.wrapper.WLAndroidAudioManager;
import com.solrelio.wlmediamanager.wrapper.WLMediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * One instance receives callbacks from its own player, from surfaces and from the controller, and
 * forwards player events to the listeners that callers register on it.
 */
public class WLVideoView extends FrameLayout implements MediaController.MediaPlayerControl, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, WLMediaPlayer.OnPlaybackStateChangedListener, MediaPlayer.OnErrorListener
{

    private static final String TAG = "ContentValues";

    // all possible internal states
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private TextureView         m_textureView;

    private IMediaController    m_mediaController;

    /**
     * m_currentState is what the player has actually reached; m_targetState is what callers asked
     * for, so start() before preparation only sets the target and onPrepared calls start() again.
     */
    private int                 m_currentState = STATE_IDLE;
    private int                 m_targetState  = STATE_IDLE;

    private int                 mCurrentBufferPercentage;
    /**
     * These capability flags are returned unchanged by canPause, canSeekBackward and
     * canSeekForward, and no code in this class assigns them.
     */
    private boolean             m_canSeekBack = true;
    private boolean             m_canSeekForward = true;
    private boolean             m_canPause = true;

    /**
     * Zero means no session id has been fetched yet; getAudioSessionId fills it on first use and
     * caches it.
     */
    private int                 m_audioSession = 0;

    /**
     * Seek position in milliseconds requested while not in a playback state, where 0 means nothing
     * is pending; onPrepared applies it.
     */
    private int                 m_seekWhenPrepared;
    /**
     * Kept as well as the superclass copy because onTouchEvent calls it directly on ACTION_DOWN.
     */
    private View.OnClickListener m_onClickListener;

    private MediaPlayer.OnCompletionListener m_onCompletionListener;
    private WLMediaPlayer.OnPlaybackStateChangedListener m_onPlaybackStartedListener;
    private MediaPlayer.OnErrorListener    m_onErrorListener;

    // the audio manager
    private WLAndroidAudioManager m_audioManager;
    // the audiofocus callback
    private AudioManager.OnAudioFocusChangeListener m_afChangeListener;

    // the media player
    private WLMediaPlayer mMediaPlayer = null;

    // the video stream we're playing (path/descriptor)
    private MediaSource m_videoSource;
    // metadata retriever (to retrieve the video rotation)
    private MediaMetadataRetriever m_metadataRetriever;
    // the preview surface handed to the media player
    private Surface m_previewSurface;
    // the resume on focus gain flag
    private boolean m_resumeOnFocusGain;

    public WLVideoView(Context context) {
        super(context);
        initWLVideoView();
    }

    public WLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWLVideoView();
    }

    public WLVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWLVideoView();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API level 21, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    public WLVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWLVideoView();
    }

    /**
     * Adds a full-size TextureView child and builds the audio-focus listener; no player is created
     * here, as openMedia does that.
     */
    private void initWLVideoView()
    {
        m_textureView = new TextureView(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(m_textureView, layoutParams);
        m_textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The texture may become ready before or after openMedia; this covers the later
                // case, and openMedia attaches the surface itself when the texture already exists.
                if (mMediaPlayer != null)
                {
                    attachPreviewSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        m_resumeOnFocusGain = false;

        // Shared singleton, so focus requests and abandons made here affect the app-wide focus
        // state.
        m_audioManager = WLAndroidAudioManager.getInstance();
        m_afChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {

            public void onAudioFocusChange(int focusChange) {
                MCSLogger.log(TAG, "received focus change: " + focusChange);
                try
                {
                    
                    // A transient loss pauses and sets the resume flag, but only if playback was
                    // actually running.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    {
                        if( mMediaPlayer.isPlaying())
                        {
                            mMediaPlayer.pause();
                            MCSLogger.log(TAG, "focus change... paused!");
                            m_resumeOnFocusGain = true;
                        }
                    } 
                    else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                    {
                        // resume playback
                        if (m_resumeOnFocusGain)
                        {
                            // start() posts a Choreographer frame callback, and
                            // Choreographer.getInstance() is bound to the calling thread's looper,
                            // so the restart is posted to the main looper where the view lives.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    start();
                                    onPlaybackStarted();
                                }
                            });
                        }
                        // Cleared on every gain, so one pause is resumed at most once.
                        m_resumeOnFocusGain = false;
                    } 
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    {
                        // Lost focus for an unbounded amount of time: pause
                        m_audioManager.abandonAudioFocus(this);

                        // A permanent loss gives focus up, pauses and clears the resume flag, so
                        // playback never resumes automatically.
                        if( mMediaPlayer.isPlaying())
                        {
                            mMediaPlayer.pause();
                            MCSLogger.log(TAG, "focus change... paused!");
                        }
                        m_resumeOnFocusGain = false;
                    } 
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                    {
                        // Lost focus for a short time: pause and resume on focus gain
                        if( mMediaPlayer.isPlaying())
                        {
                            // A duck request is handled like a transient loss: playback is paused
                            // rather than lowered in volume.
                            mMediaPlayer.pause();
                            MCSLogger.log(TAG, "focus change... paused!");
                            m_resumeOnFocusGain = true;
                        }
                    }
                } 
                catch (IllegalStateException ex)
                {
                    // Player calls made in an illegal state are only logged, so a focus change
                    // never throws out of the listener.
                    MCSLogger.log(TAG, "m_afChangeListener... error!", ex);
                }
            }
        };
    }

    /**
     * Hides the old controller before swapping; binding happens only if a player exists, otherwise
     * openMedia binds it after focus is granted.
     */
    public void setMediaController(IMediaController controller)
    {
        if (m_mediaController != null)
        {
            m_mediaController.hide();
        }
        
        m_mediaController = controller;
        attachMediaController();
    }

    /**
     * The offset and length are passed to both the player and the metadata retriever.
     */
    public boolean openMedia(FileDescriptor descriptor, long offset, long length)
    {
        return openMedia(new MediaSource(null, descriptor, offset, length));
    }

    public boolean openMedia(String path)
    {
        // A path source carries zero offset and length, which openMedia ignores because it uses
        // the path.
        return openMedia(new MediaSource(path, null, 0, 0));
    }

    /**
     * Returns true only when focus is granted and prepare() returns without throwing; a missing
     * audio manager, an empty path with no descriptor, denied focus or any exception all give
     * false.
     */
    private boolean openMedia(MediaSource mediaSource)
    {
        // If a media player already exists, release it.
        try
        {
            if (mMediaPlayer != null)
            {

                // The old player is released and its focus abandoned even when the new source
                // later fails the check below.
                mMediaPlayer.release();
                mMediaPlayer = null;
                if (m_audioManager != null)
                {
                    m_audioManager.abandonAudioFocus(m_afChangeListener);
                }

            }
        } catch (IllegalStateException ex)
        {
            MCSLogger.log(TAG, "playMedia()... could not stop previous media.", ex);
        }

        boolean result = false;

        // A source needs a non-empty path or a non-null descriptor; openMedia("") with no
        // descriptor just logs and returns false.
        if (m_audioManager != null && m_afChangeListener != null && ((mediaSource.getPath() != null && mediaSource.getPath().length()>0) || mediaSource.getDescriptor()!=null) )
        {
            // create new media player instance each time we play a track.
            WLMediaPlayer mediaPlayer = new WLMediaPlayer(WEBLINK.getInstance().getContext().getApplicationContext());
            // Stored before setup so that the identity check further down can detect a newer
            // openMedia call that replaced this player meanwhile.
            mMediaPlayer = mediaPlayer;
            m_currentState = STATE_IDLE;
            m_videoSource = mediaSource;
            // Drops any focus still held so that the request made after the data source is set
            // starts fresh.
            m_audioManager.abandonAudioFocus(m_afChangeListener);

            MCSLogger.log(TAG, "playMedia()...");

            try
            {
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.stop();
                    MCSLogger.log(TAG, "playMedia()... stopped previous media.");
                }

            }
            catch (IllegalStateException ex)
            {
                MCSLogger.log(TAG, "playMedia()... could not stop previous media.", ex);
            }

            // configure the callbacks
            mMediaPlayer.reset();
            // Each callback points back at this view, which updates its states before forwarding
            // to caller-set listeners.
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPlaybackStartedListener(this);
            mMediaPlayer.setOnErrorListener(this);

            // determine error code for midia player errors (depending on whether the source is a web URL
            // or a local path/file descriptor)
            boolean isWebSource = WLMediaPlayer.isWebSource(mediaSource.getPath());
            boolean isYouTubeLiveVideo = mediaSource.getPath() != null && WLMediaPlayer.isYoutubeLiveStream(Uri.parse(mediaSource.getPath()));
            // Error code used only if a non-IO exception occurs below: a web source that is not a
            // YouTube live stream reports ERROR_AUDIO_STREAM_PLAYBACK, and everything else,
            // including descriptor sources with a null path, reports ERROR_FILE_PLAYBACK.
            int errorCode = isWebSource && !isYouTubeLiveVideo ? WLMediaPlayer.ERROR_AUDIO_STREAM_PLAYBACK : WLMediaPlayer.ERROR_FILE_PLAYBACK;

            try
            {
                // If the texture is not ready yet, the surface listener attaches it once it
                // becomes available.
                SurfaceTexture surfaceTexture = m_textureView.getSurfaceTexture();
                if(surfaceTexture != null)
                {
                    attachPreviewSurface(surfaceTexture);
                }

                // use metadata retriever to determine rotation angle
                releaseMetadataRetriever();
                // A fresh retriever is made for each source; onPrepared uses it only to read the
                // rotation.
                m_metadataRetriever = new MediaMetadataRetriever();

                if (mediaSource.getPath() != null)
                {
                    mMediaPlayer.setDataSource(mediaSource.getPath());

                    if(mediaSource.getPath()!=null && mediaSource.getPath().startsWith("file://"))
                    {
                        m_metadataRetriever.setDataSource(mediaSource.getPath().substring("file://".length()));
                    } else
                    {
                        releaseMetadataRetriever();
                    }

                }
                else
                {
                    // A descriptor source feeds the player and the retriever with the same offset
                    // and length.
                    mMediaPlayer.setDataSource(mediaSource.getDescriptor(), mediaSource.getStartOffset(), mediaSource.getLength());
                    m_metadataRetriever.setDataSource(mediaSource.getDescriptor(), mediaSource.getStartOffset(), mediaSource.getLength());
                }

                // if the player instance was replaced while we were in this method, don't request focus!
                if (mediaPlayer == mMediaPlayer)
                {
                    // request audio focus
                    int res = m_audioManager.requestAudioFocus(m_afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    // Preparation happens only after focus is granted. Without the grant,
                    // openMedia returns false and m_currentState stays STATE_IDLE.
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    {
                        // Bound while the state is still IDLE, so the controller starts disabled
                        // and onPrepared enables it.
                        attachMediaController();
                        m_currentState = STATE_PREPARING;
                        // PREPARING is set before prepare() so that a PREPARED written by
                        // onPrepared is not overwritten afterwards.
                        mediaPlayer.prepare();
                        result = true;
                        MCSLogger.log(TAG, "openMedia()... audio focus gained... preparing media!");
                    }
                    else
                    {
                        MCSLogger.log(TAG, "openMedia()... we could not audio focus...");
                    }
                }
                else
                {
                    MCSLogger.log(TAG, "openMedia()... we are no longer the active media player...");
                    // Only this local instance is released; mMediaPlayer keeps the newer player.
                    mediaPlayer.release();
                }
            }
            catch (IOException ex)
            {
                MCSLogger.log(TAG, "openMedia()... could not open new media.", ex);
                // An IOException marks the error state without notifying the error listener,
                // whereas other exceptions go through onError with the code chosen above.
                m_currentState = STATE_ERROR;
            }
            catch (Exception ex)
            {
                MCSLogger.log(TAG, "openMedia()... could not start new media.", ex);
                onError(null, errorCode, -1);
            }
            MCSLogger.log(TAG, "openMedia()... done.");
        }
        else
        {
            MCSLogger.log(TAG, "openMedia()... not initialized");
        }

        return result;
    }

    /**
     * Callers check that mMediaPlayer is non-null first; the previous Surface is released before
     * the new texture is wrapped and handed to the player.
     */
    private void attachPreviewSurface(SurfaceTexture surfaceTexture)
    {
        if (m_previewSurface != null)
        {
            m_previewSurface.release();
        }
        m_previewSurface = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(m_previewSurface);
    }

    /**
     * Release failures are only logged and the field is always cleared, so opening the next source
     * can continue.
     */
    private void releaseMetadataRetriever()
    {
        if (m_metadataRetriever != null)
        {
            try {
                m_metadataRetriever.release();
            } catch (Exception ex) {
                MCSLogger.log(TAG, "Error releasing metadata retriever", ex);
            }
            m_metadataRetriever = null;
        }
    }

    private void attachMediaController()
    {
        if (mMediaPlayer != null && m_mediaController != null)
        {
            m_mediaController.setMediaPlayer(this);
            m_mediaController.setAnchorView(this);
            // Enabled only in a playback state, so a controller bound during preparation stays
            // disabled until onPrepared.
            m_mediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states; only in these are
     * player queries and commands forwarded.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                m_currentState != STATE_ERROR &&
                m_currentState != STATE_IDLE &&
                m_currentState != STATE_PREPARING);
    }

    /**
     * Asks the driver-distraction manager for the video widget's restrictions and reports true
     * when restriction flag 1 is set.
     */
    public boolean shouldStopVideoPlayer()
    {
        if (DriverDistractionManager.getInstance().getWidgetRestrictions (EWidgetType.WT_VIDEO, null).hasRestrictionFlags(1))
        {
            return true;
        }
        return false;
    }
    
    // implementation of MediaController.MediaPlayerControl
    @Override
    public void start() {
        // When blocked, neither state changes, so a pending start request from before is left as
        // it was.
        if (shouldStopVideoPlayer()==true)
        {
            return;
        }
        
        if (isInPlaybackState())
        {
            // request audio focus
            int res = m_audioManager.requestAudioFocus(m_afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Focus is requested again on every start, because a permanent loss or a release may
            // have abandoned it.
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                try {
                    mMediaPlayer.start();
                    // The frame callback re-posts itself only while the player is playing, so a
                    // new start is needed to restart the delay tracking.
                    Choreographer.getInstance().postFrameCallback(m_frameCallback);
                }
                catch (Throwable ex)
                {
                    MCSLogger.log(MCSLogger.ELogType.eError, TAG,  "Exception", ex);
                    // A failing start marks both states as errors, so onPrepared will not try
                    // again.
                    m_currentState = STATE_ERROR;
                    m_targetState  = STATE_ERROR;
                    return;
                }

                m_currentState = STATE_PLAYING;
            }
            else
            {
                // Denied focus is reported through onError with ERROR_CANNOT_START_PLAYBACK.
                m_currentState = STATE_ERROR;
                m_targetState  = STATE_ERROR;
                onError(null, WLMediaPlayer.ERROR_CANNOT_START_PLAYBACK, -1);
            }
        }
        else if (m_currentState == STATE_ERROR)
        {
            // An earlier error is reported again through onError with code 2.
            onError(null, 2, -1);
        }
        else
        {
            // Not yet prepared: the request is remembered and onPrepared calls start() once
            // preparation completes.
            m_targetState = STATE_PLAYING;
        }
    }

    @Override
    public void pause() {
        // The player is paused only if it is actually playing, but the target is always set to
        // PAUSED so onPrepared will not start playback.
        if (isInPlaybackState() && mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
            m_currentState = STATE_PAUSED;
        }
        m_targetState = STATE_PAUSED;
    }

    public boolean isPaused()
    {
        // In a playback state the player decides; otherwise, for example after pause() during
        // preparation, a PAUSED current or target state gives true.
        return isInPlaybackState() ? !mMediaPlayer.isPlaying() : (m_currentState == STATE_PAUSED || m_targetState == STATE_PAUSED);
    }

    @Override
    public int getDuration() {
        // Outside a playback state the player may not know its duration yet, so 0 is returned.
        if (isInPlaybackState())
        {
            return mMediaPlayer.getDuration();
        }

        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState())
        {
            return mMediaPlayer.getCurrentPosition();
        }

        return 0;
    }
    
    /**
     * Same gating as getCurrentPosition, using the wrapper's double-precision position.
     */
    public double getCurrentPositionDouble()
    {
        if (isInPlaybackState())
        {
            return mMediaPlayer.getCurrentPositionDouble();
        }

        return 0;
    }
    
    public double getDurationDouble()
    {
        if (isInPlaybackState())
        {
            return mMediaPlayer.getDurationDouble();
        }

        return 0;
    }

    /**
     * Example: seekTo(5000) while PREPARING stores 5000; onPrepared then calls seekTo(5000) in
     * PREPARED, which seeks and resets the pending value to 0.
     */
    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState())
        {
            mMediaPlayer.seekTo(msec);
            m_seekWhenPrepared = 0;
        }
        else
        {
            m_seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports the stored percentage whenever a player exists, regardless of its state.
        if (mMediaPlayer != null)
        {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    @Override
    public boolean canPause() {
        return m_canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return m_canSeekBack;
    }

    @Override
    public boolean canSeekForward() {
        return m_canSeekForward;
    }

    @Override
    public int getAudioSessionId() {
        // A temporary MediaPlayer is created once only to obtain a session id, which is then
        // cached; this id is not taken from mMediaPlayer.
        if (m_audioSession == 0) 
        {
            MediaPlayer tempPlayer = new MediaPlayer();
            m_audioSession = tempPlayer.getAudioSessionId();
            tempPlayer.release();
        }
        return m_audioSession;
    }

    /**
     * Does nothing when no player exists; otherwise abandons focus, stops playback if running,
     * releases the player and the metadata retriever, and clears the player field.
     */
    public void release()
    {
        // Kept in a local so the stop check works on the same instance that is then released.
        WLMediaPlayer lastPlayer = mMediaPlayer;

        if (m_audioManager != null && lastPlayer != null)
        {
            m_audioManager.abandonAudioFocus(m_afChangeListener);

            try
            {
                if (lastPlayer.isPlaying())
                {
                    lastPlayer.stop();
                    MCSLogger.log(TAG, "release()... stopped track.");
                }

            }
            catch (IllegalStateException ex)
            {
                MCSLogger.log(TAG, "release()... could not stop track.", ex);
            }

            try {
                mMediaPlayer.release();
            } catch (Throwable ex) {
                MCSLogger.log(TAG, "Error releasing media player", ex);
            }

            mMediaPlayer = null;
            releaseMetadataRetriever();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The controller is toggled only in a playback state; the click listener is notified
            // on every press regardless of state.
            if( m_mediaController!=null && ev!=null && isInPlaybackState())
            {
                toggleMediaControlsVisibility();
            }

            if (m_onClickListener != null)
            {
                m_onClickListener.onClick(this);
            }
        }
        
        // Returning false leaves the gesture unconsumed, so this view receives no further MOVE or
        // UP events, and the superclass click handling never runs.
        return false;
    }
    
    private void toggleMediaControlsVisibility()
    {
        if( m_mediaController.isShowing())
            m_mediaController.hide();
        else
            m_mediaController.show();
    }

    /**
     * The superclass call also makes the view clickable; the field copy is what onTouchEvent
     * invokes.
     */
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        super.setOnClickListener(onClickListener);
        m_onClickListener = onClickListener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the player ready first, so the seekTo and start calls below pass the
        // playback-state checks.
        m_currentState = STATE_PREPARED;

        if (m_mediaController != null)
        {
            m_mediaController.setEnabled(true);
        }

        // seekTo() resets the field, so keep the requested position
        int seekWhenPrepared = m_seekWhenPrepared;
        // Zero means no seek is pending, so a requested seek to position 0 is never replayed.
        if (seekWhenPrepared != 0)
        {
            seekTo(seekWhenPrepared);
        }

        // A start requested during preparation is carried out here, and the controller is shown
        // with its default behavior.
        if (m_targetState == STATE_PLAYING)
        {
            start();
            if (m_mediaController != null)
            {
                try {
                    m_mediaController.show();
                }
                catch (Throwable ex)
                {
                    MCSLogger.log(MCSLogger.eError, TAG, "Error displaying video controls", ex);
                }
            }
        }
        else if (!isPlaying() && (seekWhenPrepared != 0 || getCurrentPosition() > 0))
        {
            if (m_mediaController != null) {
                try {
                    // Paused with a pending seek or a position past zero: the controller is shown
                    // with show(0) so the user sees where playback stopped.
                    m_mediaController.show(0);
                }
                catch (Throwable ex)
                {
                    MCSLogger.log(MCSLogger.eError, TAG, "Error displaying video controls", ex);
                }
            }

        }

        // From here the view is sized to fit the video inside the parent; without a parent no
        // resize happens.
        int vWidth = mp.getVideoWidth();
        int vHeight = mp.getVideoHeight();
        View parent = (View)this.getParent();
        if (parent == null)
            return;

        int pWidth = parent.getWidth();
        int pHeight = parent.getHeight();

        // determine video rotation
        if (m_metadataRetriever != null)
        {
            // Rotations of 90 or 270 swap the sides, so 1920x1080 at 90 degrees becomes 1080x1920;
            // other values, or an unparsable one, keep the reported size.
            String videoRotation = m_metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            try {
                if (videoRotation != null) {
                    int rotation = Integer.parseInt(videoRotation);
                    switch (rotation) {
                        case 90:
                        case 270:
                            vWidth = mp.getVideoHeight();
                            vHeight = mp.getVideoWidth();
                            break;
                        case 0:
                        case 180:
                        default:
                            vWidth = mp.getVideoWidth();
                            vHeight = mp.getVideoHeight();
                            break;
                    }
                }
            }
            catch (NumberFormatException ex)
            {
                // invalid rotation value: keep the unrotated video size
            }
        }

        // Fits the video inside the parent while keeping its ratio; example: 1920x1080 (1.78) in
        // 1000x1000 (1.0) gives width 1000 and height 562, and 1080x1920 (0.56) gives width 562
        // and height 1000.
        float widthRatio = (float) vWidth / vHeight;
        float pWidthRatio = (float) pWidth / pHeight;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (widthRatio > pWidthRatio) {
            params.width = pWidth;
            params.height = (int) ((float) pWidth / widthRatio);
        }
        else {
            params.width = (int) ((float) pHeight * widthRatio);
            params.height = pHeight;
        }
        setLayoutParams(params);
        requestLayout();
    }

    // implementation of MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        // only forward event if sender media player is current media player!
        if (mMediaPlayer == mp)
        {
            // Both states are set so that a later onPrepared or start() sees completion rather
            // than a stale target.
            m_targetState = STATE_PLAYBACK_COMPLETED;
            m_currentState = STATE_PLAYBACK_COMPLETED;

            if (m_onCompletionListener != null)
            {
                // Forwarded with null instead of the player, so listeners cannot reach the
                // internal player.
                m_onCompletionListener.onCompletion(null);
            }
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener)
    {
        m_onCompletionListener = onCompletionListener;
    }

    /**
     * These two setters are synchronized, while the listeners themselves are read without a lock.
     */
    public synchronized void setOnPlaybackStartedListener(WLMediaPlayer.OnPlaybackStateChangedListener onPlaybackStartedListener)
    {
        m_onPlaybackStartedListener = onPlaybackStartedListener;
    }

    public synchronized void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener)
    {
        m_onErrorListener = onErrorListener;
    }

    // implementation of WLMediaPlayer.OnPlaybackStateChangedListener
    @Override
    public void onPlaybackStarted()
    {
        // Also called by the focus-gain runnable after a resume, so listeners hear about restarts
        // that no caller initiated.
        if (m_onPlaybackStartedListener != null)
        {
            m_onPlaybackStartedListener.onPlaybackStarted();
        }
    }

    @Override
    public void onPlaybackPaused()
    {
        if (m_onPlaybackStartedListener != null)
        {
            m_onPlaybackStartedListener.onPlaybackPaused();
        }
    }


    // implementation of MediaPlayer.OnErrorListener
    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra)
    {
        // Sets the error state and a PAUSED target; without a listener the error counts as handled
        // (true), otherwise the listener's answer is returned and the player argument is replaced
        // by null.
        m_currentState = STATE_ERROR;
        m_targetState = STATE_PAUSED;
        boolean result = true;

        if( m_onErrorListener != null)
        {
            result = m_onErrorListener.onError(null, what, extra);
        }

        return result;
    }


    // implementation of SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Reopens the stored source, which builds a new player and a new MediaSource from the old
     * one's fields, and then requests playback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (m_videoSource != null) {
            if (m_videoSource.getPath() != null && m_videoSource.getPath().length() > 0) {
                // openMedia releases the current player first, so any playback position is lost
                // and playback restarts from the beginning.
                openMedia(m_videoSource.getPath());
                start();
            } else if (m_videoSource.getDescriptor() != null) {
                openMedia(m_videoSource.getDescriptor(), m_videoSource.getStartOffset(), m_videoSource.getLength());
                start();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    // the delays array
    final RollingAverage m_averageDelay = new RollingAverage(120);
    // the frame callback (called on each display frame while the media player is playing)
    final Choreographer.FrameCallback m_frameCallback = new Choreographer.FrameCallback() {
        // Runs once per display frame while playing and compares the texture's frame time with the
        // presentation time reported through WEBLINK.
        @Override
        public void doFrame(long frameTimeNanos) {
            // The loop stops once the player is gone, paused or the texture view is missing, and
            // resets the average so the next start measures fresh.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() && m_textureView != null)
            {
                // retrieve the timestamp reported by the texture view
                long timeStampUs = -1;
                // SurfaceTexture timestamps are in nanoseconds and are converted to microseconds;
                // -1 marks that no texture exists.
                if(m_textureView.getSurfaceTexture()!=null)
                    timeStampUs = m_textureView.getSurfaceTexture().getTimestamp() / 1000;

                // retrieve the timestamp reported by the video encoder
                WEBLINK.getInstanceInternal().markVideoTimestamp(timeStampUs);
                // Presentation time in microseconds, where a negative value means it is not
                // available and the sample is skipped.
                long videoTimeUs = WEBLINK.getInstanceInternal().getVideoPresentationTimeUs();

                // make sure that both timestamps are valid
                if(videoTimeUs>=0)
                {
                    // Example: 1,050,000 minus 1,000,000 gives 50,000 µs, which is kept; anything
                    // negative (including when the texture timestamp is -1) or above 333,333 µs is
                    // dropped.
                    long delay =  timeStampUs - videoTimeUs;
                    // filter potential outliers (timestamps that are more than 1/3 seconds apart)
                    if(delay>=0 && delay<=1000000/3)
                    {
                        // record the timestamp delay
                        m_averageDelay.putValue(delay);

                        // update the video delay with the rolling average
                        mMediaPlayer.setVideoDelay(m_averageDelay.getAverage());
                    }
                }

                // request the next frame callback
                Choreographer.getInstance().postFrameCallback(this);
            }else
            {
                MCSLogger.log(TAG, "fc: ending!");
                m_averageDelay.reset();
            }
        }
    };

    /**
     * Class representing a media source (path/file descriptor)
     */
    class MediaSource
    {
        /**
         * Holds either a path or a descriptor; openMedia uses the path whenever it is non-null and
         * falls back to the descriptor otherwise.
         */
        private String m_path;
        private FileDescriptor m_descriptor;
        /**
         * Offset and length are fixed at construction and only matter for descriptor sources,
         * while path and descriptor have setters.
         */
        private final long startOffset;
        private final long length;

        MediaSource(String path, FileDescriptor descriptor, long startOffset, long length)
        {
            m_path = path;
            m_descriptor = descriptor;
            this.startOffset = startOffset;
            this.length = length;
        }

        String getPath() { return m_path; }

        void setPath(String path) {
            m_path = path;
        }

        FileDescriptor getDescriptor() { return m_descriptor; }

        void setDescriptor(FileDescriptor descriptor) {
            m_descriptor = descriptor;
        }

        long getStartOffset() {
            return startOffset;
        }

        long getLength() {
            return length;
        }
    }
}

package com.solrelio.wlmediamanager.wrapper;

import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Handler;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/**
 * This class mirrors the android.media.AudioTrack API and handles audio output in MCS
 */
public class WLAudioTrack {
    /**
     * Debug tag
     */
    private static final String TAG = "WLAudioTrack";

    /**
     * Stream type. NOT USED
     */
    private int m_streamType;

    /**
     * Streaming mode (MODE_STATIC or MODE_STREAM).
     */
    private int m_mode;

    /**
     * Buffer size in bytes
     */
    private int m_bufferSizeInBytes;

    /**
     * Channel Configuration.
     */
    private int m_channelConfig;

    /**
     * Sample rate (Hz)
     */
    private int m_sampleRateInHz;

    /**
     * Audio format of the incoming stream. Used for StartAudioStreaming
     */
    private int m_audioFormat;

    /**
     * Current audio track state.
     */
    private int m_state = AudioTrack.STATE_UNINITIALIZED;

    /**
     * Audio session ID. NOT USED
     */
    private int m_sessionId;

    /**
     * Thread which writes input data in static mode.
     */
    private Thread m_staticThread;

    /**
     * Current play state of the audio track. Not all play states are supported.
     */
    private int m_playState = 0;

    /**
     * Audio stream used for writing audio data;
     */
    private WLAudioStream m_stream;

    /**
     * Audio focus bridge which affects the stream.
     */
    private WLAudioFocusNotificationBridge m_bridge;

    /**
     * WLAudioFormat used for initialize the audio stream.
     */
    private WLAudioFormat m_streamFormat;

    /**
     * @param streamType      ignored
     * @param sampleRateInHz  sample rate
     * @param channelConfig   channel configuration
     * @param audioFormat     supports 8 and 16 bit PCM streams
     * @param bufferSizeInBytes buffer size
     * @param mode       MODE_STATIC or MODE_STREAM
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.IllegalStateException
     */
    public WLAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
            throws IllegalArgumentException, IllegalStateException {
        setupTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode, -1);
    }

    /**
     * @param streamType      ignored
     * @param sampleRateInHz  sample rate
     * @param channelConfig   channel configuration
     * @param audioFormat     supports 8 and 16 bit PCM streams
     * @param bufferSizeInBytes buffer size
     * @param mode       MODE_STATIC or MODE_STREAM
     * @param sessionId       ignored
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.IllegalStateException
     */
    public WLAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int sessionId)
            throws IllegalArgumentException, IllegalStateException {
        setupTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode, sessionId);
    }

    /**
     * Stores the configuration, allocates the MODE_STATIC input buffers, then opens a paused
     * stream on the current focus bridge. A missing bridge throws IllegalStateException. If
     * startAudioStream returns null, nothing is thrown and m_state stays STATE_UNINITIALIZED, so
     * callers must check getState().
     */
    private void setupTrack(int streamType, int sampleRateInHz,  int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int sessionId)
            throws IllegalArgumentException, IllegalStateException {
        m_streamType = streamType;
        m_mode = mode;
        m_sampleRateInHz = sampleRateInHz;
        m_channelConfig = channelConfig;
        m_audioFormat = audioFormat;
        m_bufferSizeInBytes = bufferSizeInBytes;
        m_sessionId = sessionId;
        // Init the static input buffers for MODE_STATIC
        if(m_mode == AudioTrack.MODE_STATIC) {
            if(bufferSizeInBytes <= 0)
                throw new IllegalArgumentException("WLAudioTrack: no input buffer size for MODE_STATIC!");

            // The static data is split into 32 KiB chunks with a shorter last chunk. For example,
            // 100000 bytes gives 3 full buffers plus a remainder of 1696, so 4 buffers in all.
            int bufferCount = bufferSizeInBytes / STATIC_BUFFER_SIZE;
            int remainder = bufferSizeInBytes % STATIC_BUFFER_SIZE;

            if(remainder > 0) bufferCount++;

            m_staticInputBuffers = new byte[bufferCount][];

            // Only the first bufferCount - 1 entries are filled here; the last one is sized below
            // from the remainder.
            for(int i = 0; i < bufferCount - 1; i++) {
                m_staticInputBuffers[i] = new byte[STATIC_BUFFER_SIZE];
            }

            if(remainder > 0) {
                m_staticInputBuffers[bufferCount - 1] = new byte[remainder];
            } else {
                // An exact multiple, such as 65536 bytes, has no remainder, so the last buffer is
                // a full 32 KiB one.
                m_staticInputBuffers[bufferCount - 1] = new byte[STATIC_BUFFER_SIZE];
            }
        }

        // Start lightweight audio stream for write data
        WLAudioFormat format = convertFormat(sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

        WLAudioFocusNotificationBridge bridge = WLAndroidAudioManager
                .getInstance().getCurrentAudioStreamNotification();

        if(bridge == null) {
            throw new IllegalStateException("WLAudioTrack: no audio focus!");
        }

        // The focus state and audio type both come from the bridge that is current at construction
        // time, not from streamType.
        EAudioFocusState audioFocus = bridge.getOriginalAudioFocus();
        int audioType = bridge.getAudioType();
        WLAudioStream stream;
        {
            m_streamFormat = format;
            stream = WLAudioManager.getInstance().startAudioStream(audioType, format, audioFocus, bridge.getNotification());
        }

        if(stream != null) {
            m_stream = stream;
            m_bridge = bridge;
            // The stream stays paused until play()
            m_stream.pauseStream(true);

            // Add stream to the current focus bridge
            bridge.addStream(stream);

            // A static track reports STATE_NO_STATIC_DATA until write() has taken a call's whole
            // input into the buffers.
            m_state = m_mode == AudioTrack.MODE_STATIC ? AudioTrack.STATE_NO_STATIC_DATA : AudioTrack.STATE_INITIALIZED;
        }
    }

    /**
     * Maps the Android encoding to a PCM WLAudioFormat. The channel count is the number of bits
     * set in the channel mask, so a mask with two bits set gives 2 channels.
     */
    private WLAudioFormat convertFormat(int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        int bitsPerSample = 16;
        switch(audioFormat) {
            case AudioFormat.ENCODING_PCM_16BIT:
                bitsPerSample = 16;
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                bitsPerSample = 8;
                break;
            default:
                throw new UnsupportedOperationException("WLAudioFormat unsupported format:" + audioFormat);
        }

        WLAudioFormat retFormat = new WLAudioFormat(EAudioCodec.AC_PCM, Integer.bitCount(channelConfig), bitsPerSample, sampleRateInHz);
        retFormat.setBitsPerChannel(bitsPerSample);
        return retFormat;
    }

    /**
     * Returns the configured audio format.
     */
    public int getAudioFormat() {
        return m_audioFormat;
    }

    /**
     * Returns the configured audio session ID.
     */
    public int getAudioSessionId() {
        return m_sessionId;
    }

    /**
     * Not supported by WLAudioTrack
     */
    public boolean getTimestamp(AudioTimestamp timestamp) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener, Handler handler) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Returns configured channel configuration.
     *
     * @return channel config
     */
    public int getChannelConfiguration() {
        return m_channelConfig;
    }

    /**
     * Returns configured channel count
     */
    public int getChannelCount() {
        return Integer.bitCount(m_channelConfig);
    }

    public WLAudioFormat getFormat() {
        return m_streamFormat;
    }

    /**
     * Not supported by WLAudioTrack *
     */
    public float getMaxVolume() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    public int getPlayState() {
        return m_playState;
    }

    /**
     * not needed in Java API
     */
    protected int getNativeFrameCount() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int getNotificationMarkerPosition() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int getPositionNotificationPeriod() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int getPlaybackHeadPosition() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack.
     */
    public int getPlaybackRate() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Returns the configured sample rate.
     *
     * @return sample rate
     */
    public int getSampleRate() {
        return m_sampleRateInHz;
    }

    public int getState() {
        return m_state;
    }

    /**
     * Returns the configured stream type.
     *
     * @return stream type
     */
    public int getStreamType() {
        return m_streamType;
    }

    /**
     * Pauses the playback.
     */
    public void pause() throws IllegalStateException {
        // This is a no-op when no stream exists; the play state only changes if there is a stream.
        // Exceptions are logged and rethrown to the caller.
        try {
            if (m_stream != null) {
                m_playState = AudioTrack.PLAYSTATE_PAUSED;
                m_stream.pauseStream(true);
            }
        } catch(IllegalStateException ie) {
            MCSLogger.log(TAG, "pause:", ie);
            throw ie;
        }
    }

    /**
     * Start writing data to the stream.
     */
    public void play() throws IllegalStateException {
        // Static mode needs at least one byte written, not a full buffer set. The first play()
        // hands the focus work to StaticThread. While that thread is alive, play() redoes the
        // focus steps on the calling thread and unpauses the stream.
        if(m_mode == AudioTrack.MODE_STATIC) {
            if(m_staticBytesRead == 0) {
                throw new IllegalStateException("WLAudioTrack: did not prime MODE_STATIC data before play");
            }

            boolean started = false;
            synchronized (this) {
                if(m_staticThread == null) {
                    m_staticThread = new StaticThread(m_stream);
                    m_staticThread.start();
                    started = true;
                }
            }
            if(!started) {
                if(m_stream == null) {
                    throw new IllegalStateException("WLAudioTrack: no active audio stream.");
                }

                WLAudioFocusNotificationBridge bridge = moveToCurrentBridge();

                // These checks run after the stream has been added to the new bridge, so a failed
                // play() leaves it registered there.
                if(bridge == null || bridge.getDummyStream() == null) {
                    MCSLogger.log(TAG, "static playback failed due to no audio permission.");
                    throw new IllegalStateException("WLAudioTrack: could not get audio focus.");
                }

                if(bridge.hasCurrentAudioFocus() == false) {
                    throw new IllegalStateException("WLAudioTrack: does not have audio focus");
                }

                // Only AF_Blocked_Permission aborts playback; every other focus state goes on to
                // unpause the stream.
                EAudioFocusState focusState = WLAudioManager.getInstance().requestAudioFocus(m_stream);

                if(focusState == EAudioFocusState.AF_Blocked_Permission) {
                    MCSLogger.log(TAG, "static playback failed due to no audio permission.");
                    throw new IllegalStateException("WLAudioTrack: could not get audio focus.");
                }

                // The stream is unpaused only after focus has been granted. The play state is set
                // last, so any throw above leaves the previous state unchanged.
                m_stream.pauseStream(false);

                m_playState = AudioTrack.PLAYSTATE_PLAYING;
            }
        } else {
            // In stream mode, play() runs the same bridge and focus sequence as a running static
            // track.
            if(m_stream == null) {
                throw new IllegalStateException("WLAudioTrack: no active audio stream.");
            }

            WLAudioFocusNotificationBridge bridge = moveToCurrentBridge();

            if(bridge == null || bridge.getDummyStream() == null) {
                MCSLogger.log(TAG, "static playback failed due to no audio permission.");
                throw new IllegalStateException("WLAudioTrack: could not get audio focus.");
            }

            if(bridge.hasCurrentAudioFocus() == false) {
                throw new IllegalStateException("WLAudioTrack: does not have audio focus");
            }

            EAudioFocusState focusState = WLAudioManager.getInstance().requestAudioFocus(m_stream);

            if(focusState == EAudioFocusState.AF_Blocked_Permission) {
                MCSLogger.log(TAG, "static playback failed due to no audio permission.");
                throw new IllegalStateException("WLAudioTrack: could not get audio focus.");
            }

            m_stream.pauseStream(false);

            m_playState = AudioTrack.PLAYSTATE_PLAYING;
        }
    }

    /**
     * Moves the stream to the current focus bridge. The stream is detached from the old bridge
     * before m_bridge is overwritten; otherwise the old bridge would keep a reference to it. The
     * lock is not held during the focus calls that follow.
     */
    private synchronized WLAudioFocusNotificationBridge moveToCurrentBridge() {
        if(m_bridge != null) {
            m_bridge.removeStream(m_stream);
        }

        m_bridge = WLAndroidAudioManager.getInstance().getCurrentAudioStreamNotification();

        if(m_bridge != null) {
            m_bridge.addStream(m_stream);
        }
        return m_bridge;
    }

    /**
     * Not supported by WLAudioTrack yet
     */
    public void flush() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack yet");
    }

    /**
     * Releases the audio stream and stops the static thread.
     */
    public void release() {
        // The stream is removed from the bridge before it is closed. Each field is nulled, so a
        // second call only sets the play state again.
        if(m_bridge != null) {
            m_bridge.removeStream(m_stream);
            m_bridge = null;
        }

        if (m_stream != null) {
            m_stream.pauseStream(false);
            m_stream.closeStream();
            m_stream = null;
        }

        if (m_staticThread != null) {
            // Interrupting the thread stops its writes. Its finally block leaves the fields alone
            // once they no longer point at it, so they are cleared here.
            m_staticThread.interrupt();
            m_staticThread = null;
        }

        m_playState = AudioTrack.PLAYSTATE_STOPPED;
    }

    /**
     * Not supported by WLAudioTrack yet
     */
    public void stop() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack yet");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int write(float[] audioData, int offsetInFloats, int sizeInFloats, int writeMode) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int reloadStaticData() {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int attachAuxEffect(int effectId) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int setAuxEffectSendLevel(float level) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Write PCM data to the audio stream
     *
     * @param audioData data
     * @param offsetInBytes data offset.
     * @param sizeInBytes data size
     *
     * @return bytes written.
     */
    public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        // In static mode, data is accepted only while no StaticThread exists; otherwise the call
        // returns ERROR_INVALID_OPERATION. The return value is the number of bytes actually
        // copied, which can be less than sizeInBytes once the buffers are full.
        if(m_mode == AudioTrack.MODE_STATIC) {
            // The static thread is not running, so the data goes to the input buffers.
            synchronized (this) {
            if (m_staticThread == null) {
                int bytesWritten = 0;
                // The position comes from the running total. For example, 40000 bytes already read
                // means buffer 1, offset 7232.
                int bufferIndex = m_staticBytesRead / STATIC_BUFFER_SIZE;
                int bufferOffset = m_staticBytesRead % STATIC_BUFFER_SIZE;

                while (sizeInBytes > 0 && bufferIndex < m_staticInputBuffers.length) {
                    // if bytesToCopy is 0 we're out of static buffers!!
                    int bytesToCopy = Math.min(sizeInBytes, m_staticInputBuffers[bufferIndex].length - bufferOffset);

                    // Zero bytes to copy happens when the short last buffer is full: the offset
                    // equals its length and the index does not advance. With an exact multiple,
                    // the index reaches the buffer count instead and the loop condition ends the
                    // loop.
                    if(bytesToCopy == 0) {
                        MCSLogger.log(TAG, "write() hit static data limit on buffer" + bufferIndex);
                        break;
                    }

                    System.arraycopy(audioData, offsetInBytes, m_staticInputBuffers[bufferIndex], bufferOffset, bytesToCopy);
                    m_staticBytesRead += bytesToCopy;
                    bufferIndex = m_staticBytesRead / STATIC_BUFFER_SIZE;
                    bufferOffset = m_staticBytesRead % STATIC_BUFFER_SIZE;
                    bytesWritten += bytesToCopy;
                    offsetInBytes += bytesToCopy;
                    sizeInBytes -= bytesToCopy;
                }

                // All data has been copied to the static input buffers
                if (sizeInBytes <= 0) {
                    m_state = AudioTrack.STATE_INITIALIZED;
                }

                return bytesWritten;
            }
            }
        } else {
            // In stream mode, a positive offset is rejected.
            if(offsetInBytes > 0) {
                throw new UnsupportedOperationException("offsetInBytes>0 not supported by WLAudioTrack");
            }

            try {
                if(m_stream != null) {
                    // A full write is reported as sizeInBytes. An interrupt or
                    // IllegalStateException returns -1. A null stream falls through to
                    // ERROR_INVALID_OPERATION.
                    m_stream.writeData(audioData, offsetInBytes, sizeInBytes);
                    return sizeInBytes;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return -1;
            }
        }

        return AudioTrack.ERROR_INVALID_OPERATION;
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int setLoopPoints(int startInFrames, int endInFrames, int loopCount) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int setNotificationMarkerPosition(int markerInFrames) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int setPositionNotificationPeriod(int periodInFrames) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int setPlaybackHeadPosition(int positionInFrames) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int setPlaybackRate(int sampleRateHz) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not supported by WLAudioTrack
     */
    public int setStereoVolume(float leftGain, float rightGain) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * Not yet supported by WLAudioTrack
     */
    public int setVolume(float gain) {
        throw new UnsupportedOperationException("not supported by WLAudioTrack");
    }

    /**
     * @param sampleRateInHz
     * @param channelConfig
     * @param audioFormat
     *
     * @return returns same result as real AudioTrack.getMinBufferSize()
     */
    public static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
        // Sizes are taken from the platform AudioTrack, so buffer sizing matches a real track.
        return AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    }

    /**
     * Thread used to write input data in static mode
     */
    private class StaticThread extends Thread {
        final WLAudioStream m_streamInterface;

        StaticThread(WLAudioStream stream) throws IllegalStateException {
            // The counter is used only to give each thread a distinct name.
            setName("WLAudioTrack[" + (s_staticThreadCounter++) + "]");
            m_streamInterface = stream;
            // A track whose stream failed to start cannot be played; the check happens in the
            // constructor, so play() throws before any thread starts.
            if (m_streamInterface == null)
                throw new IllegalStateException("Static playback failed due to no stream.");
        }

        /**
         * This repeats the focus sequence from play() on the worker thread. Every buffer is then
         * written at its full length, whatever m_staticBytesRead reached.
         */
        public void run() {
            MCSLogger.log(TAG, "MODE_STATIC: starting write data...");
            try {
                WLAudioFocusNotificationBridge bridge = moveToCurrentBridge();

                if (bridge == null || bridge.getDummyStream() == null) {
                    throw new IllegalStateException("WLAudioTrack: does not focus bridge");
                }

                if (bridge.hasCurrentAudioFocus() == false) {
                    throw new IllegalStateException("WLAudioTrack: does not have audio focus");
                }

                EAudioFocusState focusState = WLAudioManager.getInstance()
                        .requestAudioFocus(m_streamInterface);

                if (focusState == EAudioFocusState.AF_Blocked_Permission) {
                    throw new IllegalStateException("WLAudioTrack: could not get audio focus");
                }

                m_streamInterface.pauseStream(false);

                m_playState = AudioTrack.PLAYSTATE_PLAYING;

                for(byte bytes[] : m_staticInputBuffers) {
                    m_streamInterface.writeData(bytes, bytes.length);
                }

                m_streamInterface.writeData(null, -1);
            } catch (InterruptedException e) {
                MCSLogger.log(TAG, "play() ", e);
            } catch(IllegalStateException e) {
                MCSLogger.log(TAG, "play() ", e);
                // When a focus check fails, the stream is paused again. An exception from that
                // pause is ignored so the finally block still runs.
                try {   m_streamInterface.pauseStream(true);    } catch (IllegalStateException ie) { }
            } finally {
                // Clearing m_staticThread lets a later play() start a new thread that replays the
                // buffers, and lets write() add more static data.
                synchronized (WLAudioTrack.this) {
                    if (m_staticThread == this) {
                        m_playState = AudioTrack.PLAYSTATE_STOPPED;
                        m_staticThread = null;
                    }
                }
            }

            MCSLogger.log(TAG, "MODE_STATIC: done write data...");
        }
    }

    /**
     * Internal buffer size used in static mode.
     */
    private static final int STATIC_BUFFER_SIZE = 32 * 1024;

    /**
     * Static input buffers
     */
    private byte[][] m_staticInputBuffers;

    /**
     * Bytes count which have been read
     */
    private int m_staticBytesRead = 0;

    /**
     * Static thread count
     */
    private static int s_staticThreadCounter = 0;
}

/*
 * Plays one audio stream directly on an Android AudioTrack rather than through the mixer's buffer:
 * init ignores the mixer, and getNextFrameData and discardNextFrameData always return 0. For PCM
 * sources, init picks the track encoding from the bit depth and may build the track itself; for
 * AAC and MP3, the track is built in outputFormatChanged once the decoder reports its format,
 * always as 16-bit PCM. Input frames go to the decoder, whose output arrives in decoderOutput and
 * is written to the track, converted first when the decoder's bit depth differs from the track's.
 * Mix mode only sets the track volume, and pausing pauses or plays the track.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblinkmultilaser.audio.WLAudioStreamImpl;
import com.solrelio.weblinkmultilaser.audio.WLAudioUtils;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

public class WLAudioStreamTarget_Phone implements IWLAudioStreamTarget, IWLDecoderOutput
{
    WLAudioStreamImpl m_impl;

    /**
     * Null until init or outputFormatChanged builds it; the methods that use it check for null, so
     * calls made before a format arrives skip the track.
     */
    private AudioTrack m_audioTrack;
    private static final String TAG = "WLAudioStreamTarget_Phone";
    private IWLAudioDecoder m_decoder;

    private EAudioCodec m_sourceCodec;
    private int m_sampleRate;
    private int m_minBuffer;
    WLAudioFormat m_decoderOutputFormat;
    EMixMode m_mixMode = EMixMode.eLoss;
    /**
     * Total of the decoder byte counts handed to decoderOutput, counted before any bit-depth
     * conversion.
     */
    private long m_bytesWritten = 0;
    /**
     * Bytes in one frame across all channels, set in init for PCM and again in
     * outputFormatChanged.
     */
    private long m_bytesPerFrame = 0;
    /**
     * Presentation time of the last chunk written to the track; flush resets it to 0.
     */
    private long m_playbackPositionUs = 0;
    private boolean m_isPaused = false;
    /**
     * Scratch buffer for bit-depth conversion, reused across decoderOutput calls and regrown when
     * too small.
     */
    private byte [] m_tempBuffer;
    private final int m_id;

    public WLAudioStreamTarget_Phone()
    {
        // Each construction takes the next value of the shared s_audioStreamTargetID counter, so
        // instances get distinct IDs.
        m_id = s_audioStreamTargetID.getAndIncrement();
    }

    @Override
    public int getID()
    {
        return m_id;
    }

    @Override
    public void init(
            WLAudioStreamImpl impl,
            WLAudioFormat outFormat,
            WLAudioMixer mixer)
    {
        try
        {
            m_impl = impl;


            // get the format
            WLAudioFormat format = impl.getFormat();

            m_sourceCodec = format.getAudioCodec();

            // get the format parameters
            m_sampleRate = format.getSampleRate();
            int sampleRate = m_sampleRate;
            int channelCount = format.getChannelCount();
            int bitsPerChannel = format.getBitsPerChannel();

            MCSLogger.log(TAG, "WLAudioStream: starting phone output for:" + format);
            switch(m_sourceCodec)
            {
                case AC_None:
                case AC_PCM:
                {
                    // Stays ENCODING_INVALID for any depth other than 8 or 16, and that value
                    // later skips building the track.
                    int encoding = AudioFormat.ENCODING_INVALID;
                    if(bitsPerChannel == 16)
                    {
                        encoding = AudioFormat.ENCODING_PCM_16BIT;
                    } else if(bitsPerChannel == 8) {
                        encoding = AudioFormat.ENCODING_PCM_8BIT;
                    } else {
                        // An unsupported bit depth is only logged, and no track is created for
                        // it here.
                        MCSLogger.log(TAG, "PCM format did not specify correct bitsPerChannel="+ bitsPerChannel);
                    }

                    int minSize = AudioTrack.getMinBufferSize(sampleRate, WLAudioUtils.convertChannels(channelCount), encoding);
                    MCSLogger.log(TAG, "android audio track minimum suggested buffer="+ minSize);
                    // Kept as m_minBuffer and used as the track's buffer size below. For 16-bit
                    // stereo the frame size computed next is 16 / 8 * 2 = 4 bytes; the division is
                    // integer, so 12 bits would count as 1 byte per sample.
                    m_minBuffer = minSize;

                    // each frame contains one sample for each channel. Each sample is the number of bits per samples/8 (to get the number of bytes)
                    m_bytesPerFrame = bitsPerChannel / 8 * channelCount;

                    MCSLogger.log(TAG, "init with buffer="+ m_minBuffer);

                    // The decoder gets no buffer here; it reports back through this target's
                    // decoderOutput and outputFormatChanged.
                    m_decoder = new WLAudioDecoder(true);
                    m_decoder.init(impl, null, outFormat, this);

                    // A pass-through decoder has already reported its format, and so made the
                    // track, during init.
                    if(encoding == AudioFormat.ENCODING_INVALID || m_audioTrack != null)
                        break;

                    // The PCM track uses minSize as its buffer and the music stream type, and it
                    // gets the current mix-mode volume before play starts.
                    m_audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            WLAudioUtils.convertChannels(channelCount),
                            encoding,
                            minSize,
                            AudioTrack.MODE_STREAM);

                    setMixMode(m_mixMode);

                    m_audioTrack.play();
                }
                break;


                case AC_AAC:
                case AC_MP3:
                {
                    // No track yet: it is created in outputFormatChanged when the decoder reports
                    // the decoded format.
                    m_decoder = new WLAudioDecoder(true);
                    m_decoder.init(impl, null, outFormat, this);
                }
                break;


                default:
                {
                    MCSLogger.log(TAG, "Unknown audio format =" + m_sourceCodec);
                }
                break;

            }
        } catch (RemoteException e)
        {
            // A RemoteException only prints a stack trace; fields already set keep their values.
            e.printStackTrace();
        }

    }

    // IWLAudioStreamTarget methods (start)
    @Override
    public void terminate()
    {

        // The decoder goes first, then the track is stopped and released; the references are
        // cleared, so a repeated terminate does nothing more.
        if(m_decoder != null)
        {
            m_decoder.terminate();
            m_decoder = null;
        }

        if(m_audioTrack != null)
        {
            m_audioTrack.stop();

            m_audioTrack.release();
        }

        if (m_audioTrack != null)
        {
            m_audioTrack = null;
        }
        m_impl = null;
    }

    @Override
    public boolean isPaused()
    {
        return m_isPaused;
    }

    @Override
    public void setPaused(boolean isPaused)
    {
        // Only a real change acts. With no track yet the flag is still stored, and
        // outputFormatChanged uses it to decide whether to start the new track.
        if(isPaused != m_isPaused)
        {
            if(m_audioTrack != null)
            {
                if(isPaused)
                    m_audioTrack.pause();
                else
                    m_audioTrack.play();
            }

            m_isPaused = isPaused;
        }
    }

    @Override
    public void flush()
    {
        // Flushes decoder input and queued track data, and reports position 0 until the next
        // decoderOutput sets it.
        if(m_decoder != null)
            m_decoder.flush();

        if(m_audioTrack != null)
        {
            m_audioTrack.flush();
        }

        m_playbackPositionUs = 0;
    }

    @Override
    public void setMixMode(EMixMode mode)
    {
        EMixMode oldMode  = m_mixMode;
        m_mixMode = mode;
        // Any mode other than ePrimary (1.0) or eDuck (0.5), such as the default eLoss, leaves the
        // volume at 0 and so mutes the track. No mixer lists change here.
        float volume = 0.0f;

        switch (mode)
        {
            case ePrimary:
                volume = 1.0f;
                break;

            case eDuck:
                volume = 0.5f;
                break;
        }

        if (m_audioTrack != null)
        {
            // setVolume exists from API 21; older devices set both channels through
            // setStereoVolume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                m_audioTrack.setVolume(volume);
            }
            else
            {
                m_audioTrack.setStereoVolume(volume, volume);
            }
        }
    }

    @Override
    public EMixMode getMixMode()
    {
        return m_mixMode;
    }

    @Override
    public WLAudioFormat getOutputBufferFormat()
    {
        // Always null, even after outputFormatChanged has set m_decoderOutputFormat.
        return null;
    }

    @Override
    public long getPlaybackPositionUs()
    {
        return m_playbackPositionUs;
    }

    @Override
    public void writeAudioFrame(byte[] buffer, int offset, int length)
    {
        // Frames pass to the decoder only when the array holds offset+length bytes; a null array
        // is ignored.
        if( (buffer != null) && (buffer.length >= offset + length) )
        {
            m_decoder.writeAudioFrame( buffer, offset, length );
        }
    }

    @Override
    public void writeAudioFrame(byte[] buffer, int offset, int length, long presentationTimeUs)
    {
        if( (buffer != null) && (buffer.length >= offset + length) )
        {
            m_decoder.writeAudioFrame( buffer, offset, length, presentationTimeUs );
        }
    }

    @Override
    public int getNextFrameData(byte[] buffer, int offset, int length)
    {
        // No data is held for a pulling reader, so reads and discards both report 0 bytes.
        return 0;
    }

    @Override
    public int discardNextFrameData(int maxBytes)
    {
        return 0;
    }
    // IWLAudioStreamTarget methods (end)

    // IWLDecoderOutput methods (start)
    @Override
    public void outputFormatChanged(MediaFormat format)
    {
        // Stored first because the bit depth used below is read from the converted format.
        m_decoderOutputFormat = WLAudioFormat.convertMediaFormat(format);

        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int bitsPerSample = m_decoderOutputFormat.getBitsPerChannel();

        // each frame contains one sample for each channel. Each sample is the number of bits per samples/8 (to get the number of bytes)
        m_bytesPerFrame = bitsPerSample/8 * channelCount;

        // The track encoding is fixed at 16-bit PCM whatever depth the decoder reports, and
        // decoderOutput converts when the two differ.
        int minSize = AudioTrack.getMinBufferSize(sampleRate, WLAudioUtils.convertChannels(channelCount), AudioFormat.ENCODING_PCM_16BIT);
        MCSLogger.log(TAG, "android audio track minimum suggested buffer="+ minSize);
        m_minBuffer = minSize;

        MCSLogger.log(TAG, "outputFormatChanged with buffer="+ m_minBuffer);

        m_minBuffer = minSize;

        // A new track is created each time the decoder reports a format; any previous one is
        // stopped and released first.
        if(m_audioTrack != null)
        {
            m_audioTrack.stop();
            m_audioTrack.release();
        }
        m_audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                WLAudioUtils.convertChannels(channelCount),
                AudioFormat.ENCODING_PCM_16BIT,
                minSize,
                AudioTrack.MODE_STREAM);

        // Reapplies the current mix-mode volume to the new track, which starts playing only if the
        // target is not paused.
        setMixMode(m_mixMode);

        if(!m_isPaused)
            m_audioTrack.play();
    }

    @Override
    public void decoderOutput(IWLAudioDecoder decoder, byte[] bytes, int offset, int size, long playbackPosition)
    {
        if(m_audioTrack != null)
        {
            int bitsPerSample;
            // Maps the track encoding to bits per sample: 16, 8, or 32 for float; any other
            // encoding is treated as 16.
            switch(m_audioTrack.getAudioFormat())
            {
                case AudioFormat.ENCODING_PCM_16BIT:
                {
                    bitsPerSample = 16;
                }
                break;

                case AudioFormat.ENCODING_PCM_8BIT:
                {
                    bitsPerSample = 8;
                }
                break;

                case AudioFormat.ENCODING_PCM_FLOAT:
                {
                    bitsPerSample = 32;
                }
                break;

                default:
                {
                    bitsPerSample = 16;
                }
                break;
            }

            // Conversion runs only when the decoder's format is known and its depth differs from
            // the track's; otherwise the bytes go straight to the track.
            if(m_decoderOutputFormat != null && m_decoderOutputFormat.getBitsPerChannel() != bitsPerSample)
            {
                int channels = m_decoderOutputFormat.getChannelCount();
                int rate = m_decoderOutputFormat.getSampleRate();
                int inBits = m_decoderOutputFormat.getBitsPerChannel();
                int outBits = bitsPerSample;
                // Sized as size * inBits / outBits plus 1024 bytes of slack, never below size; for
                // example, 4096 bytes of 32-bit input for a 16-bit track gives 8192 + 1024 = 9216.
                int outSize = (size * inBits / outBits) + 1024;
                outSize = Math.max(outSize, size);
                // Reallocated only when the current buffer is not strictly larger than the size
                // needed.
                if(m_tempBuffer == null || m_tempBuffer.length <= outSize)
                {
                    m_tempBuffer = new byte[outSize];
                }

                // convert the samples to the bit depth of the audio track
                int bytesFilled = WLAudioMixer.fixSampleRateAndChannel(
                        0,
                        0,
                        bytes, offset, size,
                        rate, channels, inBits,
                        m_tempBuffer, 0, m_tempBuffer.length,
                        rate, channels, outBits);

                // Only the converted byte count is written, not the scratch buffer's full length.
                m_audioTrack.write(m_tempBuffer, 0, bytesFilled);
            } else
            {
                m_audioTrack.write(bytes, offset, size);
            }

            // The counter adds the decoder's byte count even when converted data of a different
            // size was written; the position becomes this chunk's presentation time.
            m_bytesWritten += size;
            m_playbackPositionUs = playbackPosition;
        }
    }

    @Override
    public void onDecoderError(IWLAudioDecoder decoder)
    {
        MCSLogger.log(TAG, "decoder error! terminating.");
        // A decoder failure terminates the owning stream with code -1.
        m_impl.terminate(-1);
    }
    // IWLDecoderOutput methods (end)
}

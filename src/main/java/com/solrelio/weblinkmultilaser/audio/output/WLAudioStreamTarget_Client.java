/*
 * Feeds one audio stream into the shared mixer through a byte buffer. init builds a decoder for
 * PCM, AAC or MP3 sources; incoming frames go to that decoder, and its decoded output arrives
 * through decoderOutput and is queued in m_audioBuffer. The mixer then pulls bytes with
 * getNextFrameData or drops them with discardNextFrameData. Pausing is shared state guarded by
 * m_flag: while paused, reads return nothing and writeOutput blocks the decoder's output thread
 * until setPaused(false) wakes it. setMixMode moves the target between the mixer's primary,
 * secondary and loss lists, and terminate removes it from the mixer and shuts the decoder down.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import android.media.MediaFormat;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblinkmultilaser.audio.WLAudioStreamImpl;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

public class WLAudioStreamTarget_Client implements IWLAudioStreamTarget, IWLDecoderOutput
{
    WLAudioStreamImpl m_impl;
    private static final String TAG = "WLAudioStreamTarget_Client";

    private WLAudioMixer m_mixer;
    private WLAudioBuffer m_audioBuffer;
    private WLAudioDecoder m_decoder;
    private EAudioCodec m_sourceCodec;
    private WLAudioFormat m_decoderOutputFormat;
    private WLAudioFormat m_outFormat;
    /**
     * Starts as eLoss; setMixMode compares against this value to decide which mixer list to leave.
     */
    EMixMode m_mixMode = EMixMode.eLoss;
    /**
     * Lock and wait/notify monitor for m_pausedFlag; setPaused notifies on it so that a
     * writeOutput call blocked by a pause can resume.
     */
    private final Object m_flag = new Object();
    boolean m_pausedFlag = false;
    private final int m_id;

    public WLAudioStreamTarget_Client()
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
            m_mixer = mixer;
            m_outFormat = outFormat;
            // Created before the decoder so it can be passed to the decoder's init; it holds
            // decoded bytes until the mixer reads or discards them.
            m_audioBuffer = new WLAudioBuffer(16, 4096);

            // get the format
            WLAudioFormat format = impl.getFormat();

            m_sourceCodec = format.getAudioCodec();

            // get the format parameters
            int sampleRate = format.getSampleRate();
            int channelCount = format.getChannelCount();
            int bitsPerChannel = format.getBitsPerChannel();

            MCSLogger.log(TAG, "WLAudioStream: starting phone output for:" + format);
            switch(m_sourceCodec)
            {
                case AC_PCM:
                {
                    // An unexpected PCM bit depth is only logged; the case then falls through into
                    // the same decoder setup as AAC and MP3.
                    if (       bitsPerChannel != 16
                            && bitsPerChannel != 8)
                    {
                        MCSLogger.log(TAG, "PCM format did not specify correct bitsPerChannel="+ bitsPerChannel);
                    }
                }
                case AC_AAC:
                case AC_MP3:
                {
                    // This target is passed as the decoder's output, so decoded data and format
                    // changes come back through decoderOutput and outputFormatChanged.
                    m_decoder = new WLAudioDecoder(true);
                    m_decoder.init(impl, m_audioBuffer, outFormat, this);

                    if(m_sourceCodec == EAudioCodec.AC_PCM)
                        setMixMode(m_mixMode);
                }
                break;


                default:
                    // Other codecs leave m_decoder null, so writeAudioFrame ignores their input
                    // and only the end-of-stream wait still applies.
                    MCSLogger.log(TAG, "Unknown audio format =" + m_sourceCodec);
                    break;

            }
        } catch (RemoteException e)
        {
            // The buffer, mixer and output format are assigned before any call that can throw, so
            // they stay set even when init fails here.
            MCSLogger.log(TAG, "error:", e);
        }

    }

    // AudioStreamTarget inteface methods (start)
    @Override
    public int getNextFrameData(byte[] buffer, int offset, int length)
    {
        int readCount = 0;

        boolean paused;
        // The flag is copied under the lock and the buffer read happens outside it, so setPaused
        // never waits on a read.
        synchronized (m_flag)
        {
            paused = m_pausedFlag;
        }
        if (!paused)
        {
            int availBytes = m_audioBuffer.getSize();

            // Clamped to what is queued: with 1000 bytes buffered, a 4096-byte request reads at
            // most 1000. Returns 0 while paused.
            int maxBytes = Math.min(availBytes, length);

            readCount = m_audioBuffer.readData(buffer, offset, maxBytes);
        }

        return readCount;
    }

    @Override
    public int discardNextFrameData(int maxBytes)
    {
        int discarded = 0;
        // Unlike getNextFrameData this ignores the pause flag, so bytes are dropped even while
        // paused; with nothing queued it returns 0 without touching the buffer.
        int availBytes = m_audioBuffer.getSize();

        if(availBytes > 0)
        {
            maxBytes = Math.min(availBytes, maxBytes);
            discarded = m_audioBuffer.discardBytes(maxBytes);
        }

        return discarded;
    }

    // AudioStreamTarget inteface methods (end)

    // IWLAudioStreamTarget inteface methods (start)
    @Override
    public void writeAudioFrame(byte[] buffer, int offset, int length)
    {
        // Input reaches the decoder only when one exists and offset+length fits the array; a
        // negative length also passes this check, so the decoder sees the end-of-stream marker
        // too.
        if( (m_decoder != null) && (buffer != null) && (buffer.length >= offset + length) )
        {
            m_decoder.writeAudioFrame( buffer, offset, length );
        }

        // A negative length ends the stream: the caller blocks until the mixer has drained the
        // buffer. An interrupt ends the wait and keeps the thread's interrupt status.
        if(length < 0)
        {
            try
            {
                m_audioBuffer.waitUntilEmpty();
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
    // IWLAudioStreamTarget inteface methods (end)

    // IWLAudioStreamTarget inteface methods (start)
    @Override
    public void writeAudioFrame(byte[] buffer, int offset, int length, long presentationTimeUs)
    {
        // Same as the untimed overload, with the presentation time passed on to the decoder; a
        // negative length likewise waits for the buffer to drain.
        if( (m_decoder != null) && (buffer != null) && (buffer.length >= offset + length) )
        {
            m_decoder.writeAudioFrame( buffer, offset, length, presentationTimeUs );
        }

        if(length < 0)
        {
            try
            {
                m_audioBuffer.waitUntilEmpty();
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }


    @Override
    public void flush()
    {
        MCSLogger.log(TAG, "beginning flush...");

        // The buffer is cleared both before and after the decoder flush, so output that reached it
        // while the decoder was flushing is also dropped.
        m_audioBuffer.flush();
        if (m_decoder != null)
            m_decoder.flush();
        m_audioBuffer.flush();
        MCSLogger.log(TAG, "beginning flush complete.");
    }

    @Override
    public void terminate()
    {
        MCSLogger.log(TAG, "terminating.");

        // remove this stream from mixer
        m_mixer.removeStream(this);

        // m_decoder is nulled so later writeAudioFrame calls skip the decoder and a second
        // terminate does not terminate it again.
        if(m_decoder != null)
        {
            m_decoder.terminate();
            m_decoder = null;
        }
    }

    @Override
    public boolean isPaused()
    {
        return m_pausedFlag;
    }

    @Override
    public void setMixMode(EMixMode mode)
    {
        // m_mixMode is updated before the equality check, and an unchanged mode returns early so
        // the stream is not added to the same list twice.
        EMixMode oldMode = m_mixMode;
        m_mixMode = mode;

        if (oldMode == mode)
        {
            // no changes
            return;
        }

        // remove the stream from the mixer list of the old mode and add it
        // to the list of the new mode
        switch (oldMode)
        {
            case ePrimary:
                m_mixer.removePrimaryStream(this);
                break;
            case eDuck:
                m_mixer.removeSecondaryStream(this);
                break;
            case eLoss:
                m_mixer.removeLossStream(this);
                break;
        }

        switch (mode)
        {
            case ePrimary:
                m_mixer.addPrimaryStream(this);
                break;
            case eDuck:
                m_mixer.addSecondaryStream(this);
                break;
            case eLoss:
                m_mixer.addLossStream(this);
                break;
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
        // Null until the decoder reports a format through outputFormatChanged.
        return m_decoderOutputFormat;
    }

    @Override
    public long getPlaybackPositionUs()
    {
        // Comes from the buffer, which receives each chunk's presentation time through writeData
        // in writeOutput.
        return m_audioBuffer.getCurrentPresentationTime();
    }
    // IWLAudioStreamTarget inteface methods (end)


    // IWLDecoderOutput inteface methods (start)
    @Override
    public void outputFormatChanged(MediaFormat format)
    {
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // The converted format is what getOutputBufferFormat returns.
        m_decoderOutputFormat = WLAudioFormat.convertMediaFormat(format);
    }

    @Override
    public void decoderOutput(IWLAudioDecoder decoder, byte[] bytes, int offset, int size, long presentationTimeUs)
    {
        // Every decoded chunk goes through writeOutput, which may block while the target is
        // paused.
        writeOutput( bytes, offset, size, presentationTimeUs );
    }


    @Override
    public void onDecoderError(IWLAudioDecoder decoder)
    {
        MCSLogger.log(TAG, "decoder error! terminating.");
        // A decoder failure is reported to the owning stream impl, which is terminated with code
        // -1.
        m_impl.terminate(-1);
    }

    private void writeOutput(byte[] buffer, int offset, int length, long presentationTimeUs)
    {
        try
        {

            synchronized (m_flag)
            {
                // A loop instead of a single wait, so that a spurious wakeup, or a pause set again
                // before this thread runs, keeps it waiting.
                while(m_pausedFlag)
                {
                    m_flag.wait();
                }
            }

            // Written outside the lock so setPaused can take m_flag while the write runs.
            m_audioBuffer.writeData(buffer, offset, length, presentationTimeUs);

        } catch (InterruptedException e)
        {
            // An interrupt during the pause wait drops this chunk, which is only logged.
            MCSLogger.log(TAG, "writeOutput4:", e);
        }

    }
    // IWLDecoderOutput inteface methods (end)


    @Override
    public void setPaused(boolean isPaused)
    {
        synchronized (m_flag)
        {
            m_pausedFlag = isPaused;
            // notifyAll wakes every writeOutput call waiting in the pause loop; each one rechecks
            // the flag and continues only when unpaused.
            m_flag.notifyAll();
        }
        MCSLogger.log(TAG, "Stream target paused=" + isPaused);
    }
}

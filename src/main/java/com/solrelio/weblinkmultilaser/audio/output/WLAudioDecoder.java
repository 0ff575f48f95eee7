/*
 * Turns an incoming audio stream (AAC, MP3 or PCM) into PCM with an Android MediaCodec, or hands
 * PCM through untouched when it already matches the destination format. init builds a MediaFormat,
 * either from the stream's additional info or from its codec, sample rate and channel count, then
 * starts the codec and, if threaded, a drain thread. writeAudioFrame fills codec input buffers,
 * and the drain thread copies decoded output into a WLAudioBuffer or to the IWLDecoderOutput
 * listener. flush and terminate interrupt the drain thread and then flush, stop or release the
 * codec while holding the instance lock, which the drain thread also holds while copying out of a
 * codec buffer.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblinkmultilaser.audio.WLAudioStreamImpl;
import com.solrelio.weblinkmultilaser.audio.WLAudioUtils;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class WLAudioDecoder implements IWLAudioDecoder {

    private static final String TAG = "WLAudioDecoder";

    /**
     * Stays null in pass-through mode, for an unknown codec, or after terminate; writeAudioFrame
     * then throws unless m_passThrough is set.
     */
    private MediaCodec m_decoder;
    /**
     * Indexed by the IDs from dequeueInputBuffer; fetched once after the codec is started.
     */
    ByteBuffer[] m_decInputBuffers;
    /**
     * Indexed by the IDs from dequeueOutputBuffer; the drain thread replaces it on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    ByteBuffer[] m_decOutputBuffers;

    /**
     * Set only in the PCM case when the source format equals the destination format; flush then
     * does nothing.
     */
    boolean m_passThrough = false;

    /**
     * Filled by each dequeueOutputBuffer call in the drain thread, and read right after it for
     * size, offset, time and flags.
     */
    MediaCodec.BufferInfo m_bufferInfo;

    /**
     * Null when not threaded or after terminate; flush only restarts a thread if one exists.
     */
    Thread m_decodeThread;
    private final boolean m_threaded;
    /**
     * When null, decoded PCM goes to m_output.decoderOutput instead.
     */
    WLAudioBuffer m_outBuffer;

    IWLDecoderOutput m_output;

    WLAudioFormat m_destFormat;

    /**
     * Incremented for each drain thread created, so successive threads are named AudioDT:0,
     * AudioDT:1 and so on.
     */
    protected static int DECODER_THREAD_ID = 0;

    private class AudioDecodeThread extends Thread {
        final String m_name = "AudioDT:" + DECODER_THREAD_ID++;
        /**
         * Captured when the thread is constructed; flush passes the current outer field to each
         * new thread.
         */
        final WLAudioBuffer m_outBuffer;

        public AudioDecodeThread(final WLAudioBuffer outBuffer) {
            setName(m_name);
            m_outBuffer = outBuffer;
        }

        @Override
        public void run() {
            MCSLogger.log(TAG, m_name + ":  - START");
            // Holds a buffer taken from m_outBuffer until it is committed, or until it is handed
            // back by abortBuffer in the finally block.
            byte[] pcmBuffer = null;

            try {
                if(m_outBuffer != null) {
                    // The first buffer is requested with size 0 because no output size is known
                    // yet.
                    pcmBuffer = m_outBuffer.nextBuffer(0);
                }

                // Ends on interrupt, on a null decoder, on an end-of-stream flag or on an
                // exception.
                while (!isInterrupted() && m_decoder != null) {
                    // A timeout of -1 waits with no limit for an output buffer or an info code.
                    int decOutputID = m_decoder.dequeueOutputBuffer(m_bufferInfo, -1);

                    if (decOutputID >= 0) {
                        // Holding the instance lock keeps flush and terminate from flushing or
                        // stopping the codec while this buffer is read and released.
                        synchronized (WLAudioDecoder.this) {
                            final ByteBuffer outBuffer = m_decOutputBuffers[decOutputID];
                            // The limit is set before the position so that the position stays
                            // within range; for offset 4 and size 100 the limit is 104 and the
                            // position is 4.
                            outBuffer.limit(m_bufferInfo.size + m_bufferInfo.offset);
                            outBuffer.position(m_bufferInfo.offset);

                            // The array grows only when it is too small. Its size is taken from
                            // m_outBuffer's preference when one is present, otherwise it matches
                            // the output exactly.
                            if (pcmBuffer == null || pcmBuffer.length < m_bufferInfo.size)
                                pcmBuffer = new byte[m_outBuffer != null ? m_outBuffer.getPreferredBufferSize(m_bufferInfo.size) : m_bufferInfo.size];

                            // A zero-size output, such as an empty end-of-stream buffer, skips the
                            // copy but is still delivered with size 0.
                            if(m_bufferInfo.size > 0) {
                                outBuffer.get(pcmBuffer, 0, m_bufferInfo.size);
                            }
                            // Resets position and limit before the buffer is given back to the
                            // codec.
                            outBuffer.clear();

                            // false means nothing is rendered to a surface; the buffer simply
                            // returns to the codec.
                            m_decoder.releaseOutputBuffer(decOutputID, false);
                        }

                        if (m_outBuffer != null) {
                            m_outBuffer.commitBuffer(pcmBuffer, 0, m_bufferInfo.size, m_bufferInfo.presentationTimeUs);
                            // The next buffer is requested with the size just produced, as a hint
                            // for the following frame.
                            pcmBuffer = m_outBuffer.nextBuffer(m_bufferInfo.size);
                        } else {
                            // The same array is refilled on the next pass, so its contents hold
                            // only until this call returns unless the receiver copies them.
                            m_output.decoderOutput(WLAudioDecoder.this, pcmBuffer, 0, m_bufferInfo.size, m_bufferInfo.presentationTimeUs);
                        }

                        // Checked after delivery so that data in the final buffer is not lost.
                        if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            MCSLogger.log(TAG, m_name + ": reached end of stream! " + m_bufferInfo.size);
                            break;
                        }
                    } else if (decOutputID == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        m_decOutputBuffers = m_decoder.getOutputBuffers();
                    } else if (decOutputID == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat phoneFormat = m_decoder.getOutputFormat();
                        MCSLogger.log(TAG, m_name + ": starting phone output for:"
                                + phoneFormat);
                        // Lets the receiver set up playback for the codec's real output format,
                        // which may differ from the input format.
                        m_output.outputFormatChanged(phoneFormat);
                    }
                }

            } catch (InterruptedException e) {
                MCSLogger.log(TAG, m_name + ": interrupted exception: ", e);
            } catch (Exception e) {
                // Exceptions that follow an interrupt, as happens when flush or terminate
                // interrupt this thread and then flush or stop the codec, are only logged and not
                // reported as decoder errors.
                MCSLogger.log(TAG, m_name + ": exception: ", e);
                if (!isInterrupted())
                    m_output.onDecoderError(WLAudioDecoder.this);
            } finally {
                // After each commit, pcmBuffer already holds the next buffer from nextBuffer, so
                // on any exit there is usually an unused buffer to return here.
                if(m_outBuffer != null && pcmBuffer != null) {
                    MCSLogger.log(TAG, m_name + ": reached end of stream with buffer!");
                    m_outBuffer.abortBuffer(pcmBuffer);
                }
            }

            MCSLogger.log(TAG, m_name + ": -STOP");
        }
    }

    /**
     * With threaded false, init starts no drain thread.
     */
    public WLAudioDecoder(boolean threaded) {
        m_threaded = threaded;
    }

    /**
     * The three settings are stored before any codec setup, so the drain thread and the
     * pass-through path can use them. Each codec path repeats the same sequence: create,
     * configure, start, fetch buffer arrays, then optionally start the drain thread.
     */
    @Override
    public void init(final WLAudioStreamImpl stream, final WLAudioBuffer outBuffer, final WLAudioFormat destFormat, final IWLDecoderOutput output) {
        try {
            m_output = output;
            m_destFormat = destFormat;
            m_outBuffer = outBuffer;

            // Audio object type 2, which is AAC LC in the AAC standard; it is used both in the
            // format key and in the codec config bytes.
            final int AAC_PROFILE = 2;

            WLAudioFormat format = stream.getFormat();
            final EAudioCodec codec = format.getAudioCodec();
            int sampleRate = format.getSampleRate();
            int numChannels = format.getChannelCount();
            format.getBitsPerChannel();
            MediaFormat inputFormat = null;
            String mime;

            // A format converted from the additional info takes priority, and the codec switch
            // below is skipped.
            if (format.getAdditionalInfo() != null) {
            	inputFormat = format.convertToMediaFormat();
            	if (inputFormat != null) {
	                try {
	                	// getString throws when the key is absent, and the catch falls back to raw
	                	// PCM.
	                	mime = inputFormat.getString(MediaFormat.KEY_MIME);
	                } catch (Exception ex) {
	                	mime = MediaFormat.MIMETYPE_AUDIO_RAW; // In case we did not get the Mime type in the additionalInfo, assume PCM
	                }
		            // createDecoderByType throws IOException when no decoder exists for the type;
		            // that exception is caught and logged at the end of init.
		            m_decoder = MediaCodec.createDecoderByType(mime);

		            if(m_decoder != null) {
		                m_decoder.configure(inputFormat, null, null, 0); //TODO: pass Surface if needed
		                m_decoder.start();
		                m_decInputBuffers = m_decoder.getInputBuffers();
		                m_decOutputBuffers = m_decoder.getOutputBuffers();
		                m_bufferInfo = new MediaCodec.BufferInfo();
		                
		                if(m_threaded) {
		                    m_decodeThread = new AudioDecodeThread(m_outBuffer);
		                    m_decodeThread.start();
		                }
		            }
            	}
            }
            
            // Reached when there is no additional info or when the conversion returned null.
            if (inputFormat == null) {
                MCSLogger.log(TAG, "WLAudioStream: starting phone output for:" + format);
                switch (codec) {
                    case AC_AAC:
                        inputFormat = new MediaFormat();
                        inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, numChannels);
                        inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                        mime = MediaFormat.MIMETYPE_AUDIO_AAC;
                        inputFormat.setString(MediaFormat.KEY_MIME, mime);
                        inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, numChannels);
                        inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                        inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE);
                        //-- get the frequency index
                        final int freqIdx = WLAudioUtils.getAACFrequencyIndex(sampleRate);
                        
                        // Builds a two-byte AudioSpecificConfig: 5 bits of object type, 4 bits of
                        // frequency index, 4 bits of channel count and 3 zero bits. For profile 2,
                        // index 4 and 2 channels this gives 0x12 and 0x10.
                        final ByteBuffer  buffer = ByteBuffer.allocate(2);
                        buffer.put(0,(byte)((AAC_PROFILE << 3) | (freqIdx >> 1)));
                        buffer.put(1,(byte)(((freqIdx & 0x01) << 7) | (numChannels << 3)));
                        // csd-0 is the codec-specific data MediaCodec needs to configure an AAC
                        // decoder.
                        inputFormat.setByteBuffer("csd-0", buffer);
                        
                        m_decoder = MediaCodec.createDecoderByType(mime);
                        if(m_decoder != null) {
                            m_decoder.configure(inputFormat, null, null, 0); //TODO: pass Surface if needed
                            m_decoder.start();
                            m_decInputBuffers = m_decoder.getInputBuffers();
                            m_decOutputBuffers = m_decoder.getOutputBuffers();
                            m_bufferInfo = new MediaCodec.BufferInfo();
                            
                            if(m_threaded) {
                                m_decodeThread = new AudioDecodeThread(m_outBuffer);
                                m_decodeThread.start();
                            }
                        }
                        break;
                    case AC_MP3:
                        inputFormat = new MediaFormat();
                        mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
                        inputFormat.setString(MediaFormat.KEY_MIME, mime);
                        inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, numChannels);
                        inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                        m_decoder = MediaCodec.createDecoderByType(mime);

                        if(m_decoder != null) {
                            m_decoder.configure(inputFormat, null, null, 0); //TODO: pass Surface if needed
                            m_decoder.start();
                            m_decInputBuffers = m_decoder.getInputBuffers();
                            m_decOutputBuffers = m_decoder.getOutputBuffers();
                            m_bufferInfo = new MediaCodec.BufferInfo();
                            if(m_threaded) {
                                m_decodeThread = new AudioDecodeThread(m_outBuffer);
                                m_decodeThread.start();
                            }
                        }
                        break;
                    case AC_PCM:
                        // When source and destination match, no codec is created; the format is
                        // reported at once, and writeAudioFrame forwards frames unchanged.
                        if(format.compare(m_destFormat)) {
                            // no need for decoding
                            m_decoder = null;
                            m_passThrough = true;
                            inputFormat = new MediaFormat();
                            inputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
                            inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, numChannels);
                            inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                            output.outputFormatChanged(inputFormat);
                            break;
                        }

                        inputFormat = new MediaFormat();
                        mime = MediaFormat.MIMETYPE_AUDIO_RAW;
                        inputFormat.setString(MediaFormat.KEY_MIME, mime);
                        inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, numChannels);
                        inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                        // Widths other than 8, 16 or 32 leave KEY_PCM_ENCODING unset, while
                        // bit-width is still set.
                        if (format.getBitsPerChannel() == 8)
                            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_8BIT);
                        else if (format.getBitsPerChannel() == 16)
                            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                        else if (format.getBitsPerChannel() == 32)
                            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
                        inputFormat.setInteger("bit-width", format.getBitsPerChannel());
                        m_decoder = MediaCodec.createDecoderByType(mime);

                        if(m_decoder != null) {
                            m_decoder.configure(inputFormat, null, null, 0); //TODO: pass Surface if needed
                            m_decoder.start();
                            m_decInputBuffers = m_decoder.getInputBuffers();
                            m_decOutputBuffers = m_decoder.getOutputBuffers();
                            m_bufferInfo = new MediaCodec.BufferInfo();
                            
                            if(m_threaded) {
                                m_decodeThread = new AudioDecodeThread(m_outBuffer);
                                m_decodeThread.start();
                            }
                        }
                        break;

                    // With no codec created and m_passThrough false, later writeAudioFrame calls
                    // throw IllegalStateException.
                    default:
                        MCSLogger.log(TAG, "Unknown audio format =" + codec);
                        /*TODO: handle unknown coded*/
                }
            }
        } catch (RemoteException ex) {
            MCSLogger.log(TAG, "init exception: ", ex);
        } catch (IOException ex) {
            MCSLogger.log(TAG, "init exception: ", ex);
        }
    }

    /**
     * Feeds one frame to the codec with presentation time 0. A negative bufferSize marks end of
     * stream: an empty buffer flagged END_OF_STREAM is queued, and the call blocks until the drain
     * thread exits.
     */
    @Override
    public void writeAudioFrame(byte[] buffer, int offset, int bufferSize) {
        if (m_decoder != null) {
            try {
                boolean eof = (bufferSize < 0);
                final int decInputID;
                // Blocks with no limit until the codec frees an input buffer.
                decInputID = m_decoder.dequeueInputBuffer(-1);
                if (decInputID >= 0) {
                    final ByteBuffer inBuffer = m_decInputBuffers[decInputID];
                    // Clearing first makes position equal the number of bytes written, which is
                    // then passed to the codec as the input size.
                    inBuffer.clear();
                    if (buffer != null && !eof) {
                        inBuffer.put(buffer, offset, bufferSize);
                    }
                    // The size is 0 for end of stream or a null buffer.
                    m_decoder.queueInputBuffer(decInputID, 0, inBuffer.position(), 0, eof ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }

                if(eof) {
                    MCSLogger.log(TAG, "writeAudioFrame: start waiting for thread to finish");
                    // Waits until the drain thread has delivered the end-of-stream buffer and left
                    // its loop.
                    m_decodeThread.join();
                    MCSLogger.log(TAG, "writeAudioFrame: stop waiting for thread to finish");
                }
            } catch (IllegalStateException ex) {
                MCSLogger.log(TAG, "writeAudioFrame:", ex);
            } catch (InterruptedException ex) {
                MCSLogger.log(TAG, "writeAudioFrame:", ex);
            }
        } else {
            // no decoding needed
            if( !m_passThrough) {
                throw new IllegalStateException("no decoder!");
            }

            // Forwards the caller's bytes unchanged, with time 0, on the caller's thread.
            m_output.decoderOutput(this, buffer, offset, bufferSize, 0);
        }
    }

    /**
     * Same as the overload above, except the given presentation time goes to the codec or, in
     * pass-through mode, to the output.
     */
    @Override
    public void writeAudioFrame(final byte[] buffer, final int offset, final int bufferSize, final long presentationTimeUS) {
        if (m_decoder != null) {
            try {
                boolean eof = (bufferSize < 0);
                final int decInputID;
                decInputID = m_decoder.dequeueInputBuffer(-1);
                if (decInputID >= 0) {
                    final ByteBuffer inBuffer = m_decInputBuffers[decInputID];
                    inBuffer.clear();
                    if (buffer != null && !eof) {
                        inBuffer.put(buffer, offset, bufferSize);
                    }
                    m_decoder.queueInputBuffer(decInputID, 0, inBuffer.position(), presentationTimeUS, eof ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }

                if(eof) {
                    MCSLogger.log(TAG, "writeAudioFrame: start waiting for thread to finish");
                    m_decodeThread.join();
                    MCSLogger.log(TAG, "writeAudioFrame: stop waiting for thread to finish");
                }
            } catch (IllegalStateException ex) {
                MCSLogger.log(TAG, "writeAudioFrame:", ex);
            } catch (InterruptedException ex) {
                MCSLogger.log(TAG, "writeAudioFrame:", ex);
            }
        } else {
            // no decoding needed
            if( !m_passThrough) {
                throw new IllegalStateException("no decoder!");
            }

            m_output.decoderOutput(this, buffer, offset, bufferSize, presentationTimeUS);
        }
    }

    @Override
    public void flush() {
        // Interrupts the drain thread, flushes the codec under the lock, waits for the thread to
        // end, then starts a fresh one, because a Java Thread cannot be restarted.
        if(!m_passThrough) {
            if(m_decodeThread != null) {
                m_decodeThread.interrupt();
            }

            synchronized (this) {
                if (m_decoder != null) {
                    m_decoder.flush();
                    MCSLogger.log(TAG, "flush()");
                }
            }

            if(m_decodeThread != null) {
                try {
                    // An interrupt during the wait is ignored, and a new thread is started anyway.
                    m_decodeThread.join();
                } catch (InterruptedException e) {
                }

                m_decodeThread = new AudioDecodeThread(m_outBuffer);
                m_decodeThread.start();
            }
        }
        else {
            MCSLogger.log(TAG, "flush() called on pass through decoder");
        }
    }

    /**
     * Interrupts the drain thread, stops the codec, flushes m_outBuffer, waits for the thread,
     * then releases the codec. The release comes after the wait so that the thread is no longer
     * using the codec.
     */
    @Override
    public void terminate() {
        if(m_decodeThread != null) {
            m_decodeThread.interrupt();
        }

        synchronized (this) {
            try {
                if(m_decoder != null)
                    m_decoder.stop();
            } catch (IllegalStateException ex) {
                MCSLogger.log(TAG, "terminate exception: ", ex);
            }
        }

        if(m_outBuffer != null) {
            m_outBuffer.flush();
        }

        if(m_decodeThread != null) {
            try {
                m_decodeThread.join();
            } catch (InterruptedException e) {
            }

            // Cleared so that a later flush does not start a new drain thread.
            m_decodeThread = null;
        }

        synchronized (this) {
            try {
                if (m_decoder != null)
                    m_decoder.release();
            } catch (IllegalStateException ex) {

            }
            finally {
                // Cleared even if release throws, so later writes take the no-decoder path.
                m_decoder = null;
            }
        }
    }
}

/*
 * Encodes raw audio frames to MP3 or AAC with Android MediaCodec, or passes PCM through with an
 * optional byte swap. init chooses the mode from the output codec and, for MP3 and AAC, starts the
 * codec and a drain thread. writeAudioFrame fills codec input buffers on the caller's thread,
 * while AudioEncodeThread drains output buffers and hands each chunk to the IWLEncoderOutput.
 * terminate stops the codec under the object lock, then interrupts and joins the thread, whose
 * finally block releases the codec and nulls m_encoder under the same lock.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblink.core.audioconfig.EEndianness;
import com.solrelio.weblinkmultilaser.audio.WLAudioUtils;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class WLAudioEncoder implements IWLAudioEncoder {
	WLAudioFormat m_inFormat;
	WLAudioFormat m_outFormat;
	
	/**
	 * Set only for AC_None and AC_PCM; when there is no codec, writeAudioFrame throws unless this
	 * is true.
	 */
	boolean m_passThrough = false;
	/**
	 * True only for little-endian input with big-endian output, and applied only in passthrough
	 * when the output is 16-bit.
	 */
	boolean m_convertToBigEndian = false;
	
	private MediaCodec m_encoder;
	IWLEncoderOutput m_output;
	AudioEncodeThread m_thread;

	ByteBuffer[] m_encInputBuffers;
	ByteBuffer[] m_encOutputBuffers;
	MediaCodec.BufferInfo m_bufferInfo;

	private static final String TAG = "WLAudioEncoder";
	
	private class AudioEncodeThread extends Thread {
		public AudioEncodeThread() {
			setName("WLAudioChannel::AudioDecodeThread");
		}
		
		public void run () {
			MCSLogger.log(TAG, "AudioDecodeThread - START");
			
			byte[] tempBuffer = null;
			
			try {
				// The -1 timeout blocks until a buffer or status code arrives, so the loop
				// condition is checked only between dequeues; an IllegalStateException from the
				// codec also ends the loop through the catch.
				while (!isInterrupted() && m_encoder != null) {
					int outBufIndex = m_encoder.dequeueOutputBuffer(m_bufferInfo, -1);

					if (outBufIndex >= 0) {
						ByteBuffer buffer = m_encOutputBuffers[outBufIndex];
						// Limit first, then position, so the readable window is exactly [offset,
						// offset+size); with offset 0 and size 417, exactly 417 bytes are copied.
						buffer.limit(m_bufferInfo.size + m_bufferInfo.offset);					
						buffer.position(m_bufferInfo.offset);					
						// The array only grows and is reused, so the listener gets an explicit
						// length and must consume or copy the bytes before the next chunk
						// overwrites them.
						if (tempBuffer == null || tempBuffer.length < m_bufferInfo.size) {
							tempBuffer = new byte[m_bufferInfo.size];
						}
						buffer.get(tempBuffer, 0, m_bufferInfo.size);
						buffer.clear();
						
						m_output.encoderOutput(WLAudioEncoder.this, tempBuffer, 0, m_bufferInfo.size);
						// The buffer goes back to the codec only after the listener returns, so a
						// slow listener stalls encoding.
						m_encoder.releaseOutputBuffer(outBufIndex, false);
					} else if (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						// Earlier buffer arrays are invalid after this status and must be fetched
						// again.
						m_encOutputBuffers = m_encoder.getOutputBuffers();
					} else if (outBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// Subsequent data will conform to new format.
						MediaFormat format = m_encoder.getOutputFormat();
						MCSLogger.log(TAG, "AudioDecodeThread: starting phone output for:" + format);
					}
				}
			} catch (IllegalStateException ise) {
				MCSLogger.log(TAG, "AudioDecodeThread: ", ise);
			} finally {
				MCSLogger.log(TAG, "AudioDecodeThread - releasing encoder.");
				
				// Shares the lock with terminate so the two stop calls never interleave; nulling
				// m_encoder makes later writeAudioFrame calls take the non-codec branch.
				synchronized (WLAudioEncoder.this) {
					try {
						// stop and release the encoder
						if (m_encoder != null) {
							try {
								m_encoder.stop();
							} catch (IllegalStateException ise) {
								ise.printStackTrace();
							}
							m_encoder.release();
						}
					} catch (IllegalStateException ise) {
						ise.printStackTrace();
					} finally {
						m_encoder = null;
					}
				}
			}
			
			MCSLogger.log(TAG, "AudioDecodeThread - STOP");
		}
	};
	
	@Override
	public void init(WLAudioFormat inFormat, WLAudioFormat outFormat, IWLEncoderOutput output) {
		m_output = output;
		
		try {
			m_inFormat = inFormat;
			m_outFormat = outFormat;
			
			EAudioCodec codec = outFormat.getAudioCodec();
			int sampleRate = outFormat.getSampleRate();
			int channels = outFormat.getChannelCount();
			outFormat.getBitsPerChannel();
			
			// Any other pairing of byte orders leaves the samples unchanged.
			if (m_inFormat.getByteOrder() == EEndianness.E_LittleEndian && m_outFormat.getByteOrder() == EEndianness.E_BigEndian) {
				m_convertToBigEndian = true;
			} else {
				m_convertToBigEndian = false;
			}
			
			switch(codec) {
			case AC_MP3: {
				MediaFormat format = new MediaFormat();
		
				format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
				format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		
				m_encoder = MediaCodec.createEncoderByType("audio/mpeg");
				
				if (m_encoder != null) {
					m_encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		
					m_encoder.start();
					
					// Buffer arrays and m_bufferInfo are set before the thread starts because run
					// reads them at once.
					m_encInputBuffers = m_encoder.getInputBuffers();
					m_encOutputBuffers = m_encoder.getOutputBuffers();
					
					m_bufferInfo = new MediaCodec.BufferInfo();
					
					m_thread = new AudioEncodeThread();
					m_thread.start();
				}
				} break;
			case AC_AAC: {
				MediaFormat format = new MediaFormat();
				
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
				format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
				format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
				format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE,
					    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				
				int idx_freq = WLAudioUtils.getAACFrequencyIndex(sampleRate);
				
				// AudioSpecificConfig: object type, frequency index, channel configuration
				int csd_size = 2;
                ByteBuffer csd = ByteBuffer.allocate(csd_size);
                // Packs the bits by shifting: the frequency index's top three bits fill the low
                // bits of byte 0, its lowest bit becomes bit 7 of byte 1, and channels sit at bits
                // 3 and up; idx_freq 4 with 2 channels gives 0x12, 0x10.
                csd.put(0, (byte)(0x10 | (idx_freq >> 1)));
                csd.put(1, (byte)(((idx_freq << 7) & 0xFF) | (channels << 3) & 0xFF));

                format.setByteBuffer("csd-0", csd);
				
				m_encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				
				if (m_encoder != null) {
					m_encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		
					m_encoder.start();
					
					m_encInputBuffers = m_encoder.getInputBuffers();
					m_encOutputBuffers = m_encoder.getOutputBuffers();
					
					m_bufferInfo = new MediaCodec.BufferInfo();
					
					m_thread = new AudioEncodeThread();
					m_thread.start();
				}
				} break;
			case AC_None:
			case AC_PCM:
				// No codec and no thread; frames go straight to the output in writeAudioFrame.
				m_passThrough = true;
				m_encoder = null;
				break;
			
			default:
				MCSLogger.log(TAG, "Unknown audio format =" + codec);
				break;
			}
		} catch (IOException ioex) {
			// m_encoder stays null here, so writeAudioFrame throws for an encoded output format.
			ioex.printStackTrace();
		}
	}

	@Override
	public void writeAudioFrame(byte[] data, int offset, int size) {
		if (m_encoder != null) {

			// Blocks until an input buffer is free; a frame larger than the buffer's capacity
			// makes put throw.
			int inBufIndex = m_encoder.dequeueInputBuffer(-1);
			
			if (inBufIndex >= 0) {
				ByteBuffer buffer = m_encInputBuffers[inBufIndex];
				buffer.clear();
				buffer.put(data, offset, size);
				// Every frame is queued with timestamp 0 and no flags, so end of stream is never
				// signalled.
				m_encoder.queueInputBuffer(inBufIndex, 0, buffer.position(), 0, 0);
			}
			
		} else if (!m_passThrough) {
			throw new IllegalStateException("no decoder!");
		} else {
			// convert to big endian, if needed
			byte[] buff = data;
			
			if (m_convertToBigEndian && m_outFormat.getBitsPerChannel() == 16) {
				buff = WLAudioUtils.convert16BitPCMArrayToBigEndian(data, offset, size);
			}
			
			m_output.encoderOutput(this, buff, offset, size);
		}
	}

	@Override
	public void terminate() {
		synchronized (this) {
			try {
				if (m_encoder != null) {
					m_encoder.stop();
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
		
		if (m_thread != null) {
			m_thread.interrupt();
			try {
				// Waits for the thread's finally block, which releases the codec and nulls
				// m_encoder.
				m_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_thread = null;
		}
	}
}

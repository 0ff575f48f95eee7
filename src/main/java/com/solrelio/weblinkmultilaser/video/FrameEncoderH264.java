/*
 * Sets up an H.264 MediaCodec and hands its input Surface to initGL, so each frame the base class
 * draws between lockFrame and unlockFrame goes straight into the codec. unlockFrame then drains
 * the encoded output to the handler. stopEncoding clears the handler, releases GL and then stops
 * and releases the codec. Both are synchronized on the encoder, so a stop cannot release the codec
 * while a frame's output is being drained.
 */
package com.solrelio.weblinkmultilaser.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.frameencoding.EncoderUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Frame encoder that draws into the input Surface of an H.264 MediaCodec and sends what it puts
 * out, codec config included. Its frames depend on each other, so none may be discarded.
 */
public class FrameEncoderH264 extends FrameEncoderBase {
    private static final String TAG = "FrameEncoderH264";

    public static final int TYPE = 0x2;

    private static final String MIME_TYPE = "video/avc";
    private static final int BIT_RATE_DEFAULT = 4000000;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_SECONDS = 1;

    private MediaCodec m_codec = null;
    private IFrameEncodedHandler m_handler = null;
    private final MediaCodec.BufferInfo m_bufferInfo = new MediaCodec.BufferInfo();

    @Override
    public boolean startEncoding(int width, int height, String settings, IFrameEncodedHandler handler) {
        if (handler == null) {
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bitrate is the settings' "bitrate" entry as read by EncoderUtils, with
        // BIT_RATE_DEFAULT (4,000,000) passed as the fallback.
        format.setInteger(MediaFormat.KEY_BIT_RATE,
                EncoderUtils.getParam(EncoderUtils.parseEncoderParams(settings), "bitrate", BIT_RATE_DEFAULT));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);

        Surface surface;
        try {
            // MediaCodec requires this order: createInputSurface only after configure and before
            // start.
            m_codec = MediaCodec.createEncoderByType(MIME_TYPE);
            m_codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = m_codec.createInputSurface();
            m_codec.start();
        } catch (IOException | RuntimeException ex) {
            MCSLogger.log(MCSLogger.eError, TAG, "startEncoding failed", ex);
            // Releases a codec that was created but failed later, leaving m_codec null.
            if (m_codec != null) {
                m_codec.release();
                m_codec = null;
            }
            return false;
        }
        m_handler = handler;
        return initGL(surface, width, height);
    }

    @Override
    public synchronized void stopEncoding() {
        m_handler = null;
        terminateGL();
        if (m_codec != null) {
            // The codec must be stopped before it is released.
            m_codec.stop();
            m_codec.release();
            m_codec = null;
        }
    }

    /** Posts the frame to the codec, then hands on every output buffer ready so far. */
    @Override
    public synchronized void unlockFrame() {
        if (m_blitter != null) {
            super.unlockFrame();
            int index;
            // A timeout of 0 never blocks; any negative result (try again later, or a format
            // change) ends the drain until the next frame.
            while ((index = m_codec.dequeueOutputBuffer(m_bufferInfo, 0)) >= 0) {
                ByteBuffer output = m_codec.getOutputBuffer(index);
                // Empty buffers are skipped but still released.
                if (m_bufferInfo.size > 0) {
                    // Narrows the buffer to the payload, e.g. offset 0 and size 1200 give position
                    // 0 and limit 1200.
                    output.position(m_bufferInfo.offset);
                    output.limit(m_bufferInfo.offset + m_bufferInfo.size);
                    m_handler.onFrameEncoded(m_width, m_height, TYPE, m_bufferInfo.presentationTimeUs, output);
                }
                // Each dequeued buffer goes back to the codec, or it runs out of output buffers.
                m_codec.releaseOutputBuffer(index, false);
            }
        }
    }

    @Override
    public boolean canDiscardFrames() {
        return false;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public int getPriority() {
        // Above the I420 (5) and RGB (1) priorities, so getBestEncoder picks H.264 when its bit is
        // in the mask.
        return 20;
    }
}

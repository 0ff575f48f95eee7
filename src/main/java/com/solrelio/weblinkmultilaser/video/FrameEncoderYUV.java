package com.solrelio.weblinkmultilaser.video;

import com.solrelio.weblink.utils.WLSettingsUtils;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Frame encoder that produces YUV frames
 */
public class FrameEncoderYUV extends FrameEncoderBase
{

    public static final int TYPE = 0x10;

    private static final int FORMAT_I420 = 0;
    private static final int FORMAT_I422 = 1;
    private static final int FORMAT_I444 = 2;
    private static final int FORMAT_I411 = 3;

    private static final String FORMAT_TEXT_I420 = "i420";
    private static final String FORMAT_TEXT_I422 = "i422";
    private static final String FORMAT_TEXT_I444 = "i444";
    private static final String FORMAT_TEXT_I411 = "i411";

    private static final String FORMAT_DEFAULT = FORMAT_TEXT_I422;
    private static final int BIT_RATE_DEFAULT = -1;

    private int m_format;

    private IFrameEncodedHandler m_handler = null;
    private ByteBuffer m_outBuffer = null;
    private final BitRateManager m_bitRateManager = new BitRateManager();

    @Override
    public boolean startEncoding(int width, int height, String settings, IFrameEncodedHandler handler) {

        Map<String, String> pairs = WLSettingsUtils.parseSettings(settings);
        String format = WLSettingsUtils.getSetting(pairs, "format", FORMAT_DEFAULT);
        int bitRate = WLSettingsUtils.getSetting(pairs, "bitrate", BIT_RATE_DEFAULT);

        m_format = getFormat(format);
        // Settings give bits per second and the manager takes bytes: 8000000 becomes 1000000. The
        // default -1 becomes 0 through integer division.
        m_bitRateManager.init(bitRate / 8);

        m_handler = handler;
        // A null handler fails the start before any buffer or GL setup.
        boolean result = m_handler != null;

        if (result) {
            // four bytes per pixel plus some headroom
            int bufferSize = width*height*4 + 4096;

            // At 1280x720 this is 3686400 + 4096 = 3690496 bytes.
            m_outBuffer = ByteBuffer.allocateDirect(bufferSize);
            result = m_outBuffer != null;

            if (result)
                result = initGL(null, width, height);
        }

        return result;
    }

    @Override
    public synchronized void stopEncoding() {
        m_handler = null;
        m_outBuffer = null;
        terminateGL();
    }

    @Override
    public synchronized void unlockFrame() {
        if (m_blitter != null) {
            super.unlockFrame();
            // Source and destination sizes are both the current frame size.
            int size = encodeFrame(m_surfaceBuffer, m_width, m_height, m_width, m_height, m_format, m_outBuffer);
            // Frames with no output, or refused by the bit rate manager, are dropped, which
            // canDiscardFrames permits.
            if (size > 0 && m_bitRateManager.canSend(size)) {
                // Expose exactly the encoded bytes; the same buffer is refilled on the next frame.
                m_outBuffer.position(0);
                m_outBuffer.limit(size);
                m_handler.onFrameEncoded(m_width, m_height, TYPE, -1, m_outBuffer);
            }
        }
    }

    /**
     * Matching is case-sensitive; null or unknown text falls back to i422 through one recursive
     * call.
     */
    private static int getFormat(String format) {
        int result;
        if (FORMAT_TEXT_I420.equals(format)) {
            result = FORMAT_I420;
        } else if (FORMAT_TEXT_I422.equals(format)) {
            result = FORMAT_I422;
        } else if (FORMAT_TEXT_I444.equals(format)) {
            result = FORMAT_I444;
        } else if (FORMAT_TEXT_I411.equals(format)) {
            result = FORMAT_I411;
        } else
            result = getFormat(FORMAT_DEFAULT);

        return result;
    }

    private static native int encodeFrame(
            ByteBuffer srcBuffer, int srcWidth, int srcHeight,
            int dstWidth, int dstHeight, int format, ByteBuffer outBuffer);

    @Override
    public boolean canDiscardFrames() {
        return true;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public int getPriority() {
        return 10;
    }
}

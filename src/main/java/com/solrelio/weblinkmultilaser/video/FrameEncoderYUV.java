/*
 * Turns each rendered RGBA frame into planar YUV and hands it to a handler. startEncoding reads
 * the format and bitrate from the settings string, sizes a direct output buffer and sets up GL.
 * unlockFrame then converts the surface pixels at full size, asks the bit-rate manager whether the
 * frame may go out, and passes the bytes on. stopEncoding and unlockFrame are synchronized on the
 * encoder, so a frame is not encoded while the handler and buffer are being cleared.
 */
package com.solrelio.weblinkmultilaser.video;

import com.solrelio.weblink.core.frameencoding.EncoderUtils;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Frame encoder that produces YUV frames
 */
public class FrameEncoderYUV extends FrameEncoderBase
{

    /**
     * Passed to the handler as the format code of every frame.
     */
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

    /**
     * One of the FORMAT_ codes from getFormat; it fixes the chroma block shape used by
     * encodeFrame.
     */
    private int m_format;

    private IFrameEncodedHandler m_handler = null;
    private ByteBuffer m_outBuffer = null;
    private final BitRateManager m_bitRateManager = new BitRateManager();

    @Override
    public boolean startEncoding(int width, int height, String settings, IFrameEncodedHandler handler) {

        Map<String, String> pairs = EncoderUtils.parseEncoderParams(settings);
        String format = EncoderUtils.getParam(pairs, "format", FORMAT_DEFAULT);
        int bitRate = EncoderUtils.getParam(pairs, "bitrate", BIT_RATE_DEFAULT);

        m_format = getFormat(format);
        // Bits per second become bytes; with the -1 default, integer division gives -1 / 8 = 0.
        m_bitRateManager.init(bitRate / 8);

        m_handler = handler;
        boolean result = m_handler != null;

        if (result) {
            // four bytes per pixel plus some headroom
            int bufferSize = width*height*4 + 4096;

            // Output needs at most three bytes per pixel (I444), so this fits any width x height
            // frame; for example, 640x480 I420 needs 460800 of the 1232896 bytes.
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
            // Source and destination share one size, so the nearest-pixel mapping is the identity.
            int size = encodeFrame(m_surfaceBuffer, m_width, m_height, m_width, m_height, m_format, m_outBuffer);
            if (size > 0 && m_bitRateManager.canSend(size)) {
                // encodeFrame writes only with absolute puts, which leave position and limit
                // unchanged, so they are set here to expose exactly the frame's bytes; -1 goes as
                // the sample time.
                m_outBuffer.position(0);
                m_outBuffer.limit(size);
                m_handler.onFrameEncoded(m_width, m_height, TYPE, -1, m_outBuffer);
            }
        }
    }

    /**
     * Unknown or null text falls back to the default by recursing once on a known string, which
     * ends the recursion.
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

    /**
     * Converts RGBA pixels to planar YUV (BT.601, video range): the Y plane, then the U and V
     * planes at the format's chroma resolution, each chroma sample the mean of its pixel block.
     * The source is scaled to the destination size by picking the nearest pixel.
     *
     * @return the number of bytes written, 0 when they don't fit in outBuffer
     */
    private static int encodeFrame(
            ByteBuffer srcBuffer, int srcWidth, int srcHeight,
            int dstWidth, int dstHeight, int format, ByteBuffer outBuffer) {
        // Chroma block per format: I420 is 2x2, I422 is 2x1, I411 is 4x1 and I444 is 1x1 pixels.
        int blockWidth = format == FORMAT_I444 ? 1 : (format == FORMAT_I411 ? 4 : 2);
        int blockHeight = format == FORMAT_I420 ? 2 : 1;
        // Ceiling division keeps partial blocks at the right and bottom edges; for example, width
        // 639 in I411 gives 160 columns, and the last covers three pixels.
        int chromaWidth = (dstWidth + blockWidth - 1) / blockWidth;
        int chromaSize = chromaWidth * ((dstHeight + blockHeight - 1) / blockHeight);
        int lumaSize = dstWidth * dstHeight;
        if (lumaSize + 2 * chromaSize > outBuffer.capacity()) {
            return 0;
        }

        // One pass per chroma block: its pixels' Y values are written and their colours summed.
        for (int i = 0; i < chromaSize; i++) {
            // x0 and y0 always lie inside the frame, so count is at least one and the averages
            // below never divide by zero.
            int x0 = i % chromaWidth * blockWidth;
            int y0 = i / chromaWidth * blockHeight;
            int rSum = 0, gSum = 0, bSum = 0, count = 0;
            for (int y = y0; y < Math.min(y0 + blockHeight, dstHeight); y++) {
                for (int x = x0; x < Math.min(x0 + blockWidth, dstWidth); x++) {
                    // Floor-scaled nearest source pixel at four bytes per pixel; the fourth byte
                    // is never read.
                    int src = 4 * ((y * srcHeight / dstHeight) * srcWidth + x * srcWidth / dstWidth);
                    int r = srcBuffer.get(src) & 0xFF;
                    int g = srcBuffer.get(src + 1) & 0xFF;
                    int b = srcBuffer.get(src + 2) & 0xFF;
                    // Black maps to 16, and white to (220*255+128)>>8 = 219, plus 16, which is
                    // 235.
                    outBuffer.put(y * dstWidth + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    rSum += r;
                    gSum += g;
                    bSum += b;
                    count++;
                }
            }
            int r = rSum / count;
            int g = gSum / count;
            int b = bSum / count;
            // For grey, the U and V coefficients each sum to zero, so both come out at 128.
            outBuffer.put(lumaSize + i, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
            outBuffer.put(lumaSize + chromaSize + i, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
        }
        return lumaSize + 2 * chromaSize;
    }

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

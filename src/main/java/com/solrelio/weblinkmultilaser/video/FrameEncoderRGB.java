/*
 * Draws each frame offscreen and hands the handler the full width*height*4 RGBA buffer read back
 * by the base class, with -1 as the timestamp.
 */
package com.solrelio.weblinkmultilaser.video;

/**
 * Frame encoder that sends the raw RGBA pixels, top row first.
 */
public class FrameEncoderRGB extends FrameEncoderBase {

    public static final int TYPE = 0x8;

    private IFrameEncodedHandler m_handler = null;

    @Override
    public boolean startEncoding(int width, int height, String settings, IFrameEncodedHandler handler) {
        m_handler = handler;
        // A null handler fails at once, before any GL setup.
        return m_handler != null && initGL(null, width, height);
    }

    @Override
    public synchronized void stopEncoding() {
        m_handler = null;
        terminateGL();
    }

    @Override
    public synchronized void unlockFrame() {
        if (m_blitter != null) {
            super.unlockFrame();
            // Rewinds the buffer so the handler reads from the first pixel.
            m_surfaceBuffer.position(0);
            m_handler.onFrameEncoded(m_width, m_height, TYPE, -1, m_surfaceBuffer);
        }
    }

    @Override
    public boolean canDiscardFrames() {
        // Each frame is a whole picture, so dropping one loses nothing later frames need.
        return true;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public int getPriority() {
        return 1;
    }
}

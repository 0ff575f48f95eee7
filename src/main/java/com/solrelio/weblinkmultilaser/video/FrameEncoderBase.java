package com.solrelio.weblinkmultilaser.video;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.utils.WLTextureBlit;

import java.nio.ByteBuffer;

/**
 * Draws each frame's textures with a WLTextureBlit, either into a Surface that an encoder
 * consumes or offscreen. Offscreen, unlockFrame leaves the frame's RGBA pixels in m_surfaceBuffer
 * for the subclass to encode.
 */
public abstract class FrameEncoderBase implements IFrameEncoder {
    private static final String TAG = "FrameEncoderBase";

    /** Non-null while drawing is set up. */
    protected WLTextureBlit m_blitter;
    protected ByteBuffer m_surfaceBuffer;
    protected int m_width;
    protected int m_height;

    /**
     * @param surface the Surface to draw into, or null to draw offscreen
     */
    protected boolean initGL(Surface surface, int width, int height) {
        m_width = width;
        m_height = height;
        m_surfaceBuffer = surface == null ? ByteBuffer.allocateDirect(width * height * 4) : null;
        try {
            m_blitter = new WLTextureBlit(surface, width, height);
        } catch (RuntimeException ex) {
            MCSLogger.log(MCSLogger.eError, TAG, "initGL failed", ex);
        }
        return m_blitter != null;
    }

    protected void terminateGL() {
        if (m_blitter != null) {
            m_blitter.release();
            m_blitter = null;
        }
    }

    @Override
    public boolean lockFrame() {
        WLTextureBlit blitter = m_blitter;
        return blitter != null && blitter.beginDraw();
    }

    @Override
    public void unlockFrame() {
        WLTextureBlit blitter = m_blitter;
        if (blitter != null) {
            if (m_surfaceBuffer != null) {
                blitter.readPixels(m_surfaceBuffer);
            }
            blitter.endDraw();
        }
    }

    @Override
    public void drawTexture(SurfaceTexture texture, Rect srcRect) {
        WLTextureBlit blitter = m_blitter;
        // An overlay without bounds (a hidden loading overlay) has nothing to draw.
        if (blitter != null && srcRect != null) {
            blitter.drawTexture(texture, srcRect);
        }
    }

    @Override
    public void drawTexture(SurfaceTexture texture, Rect srcRect, Rect dstRect) {
        WLTextureBlit blitter = m_blitter;
        if (blitter != null && dstRect != null) {
            blitter.drawTexture(texture, srcRect, dstRect);
        }
    }
}

package com.solrelio.weblink.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * An offscreen Surface whose latest frame can be read as a bitmap: what is drawn into
 * getSurface() (by canvas, GL or a media decoder) lands in an ImageReader, is copied into the
 * bitmap and the frame listener is told on the main thread. Frames come from the reader, not a
 * SurfaceTexture, so the listener is passed null.
 */
public final class WLSurface {

    private final ImageReader m_reader;
    private final Bitmap m_bitmap;
    /** The row-wide bitmap that padded rows are copied through, kept for the next frame. */
    private Bitmap m_padded;
    private SurfaceTexture.OnFrameAvailableListener m_listener;

    private WLSurface(int width, int height) {
        m_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        m_reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        m_reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (copyLatestImage()) {
                    SurfaceTexture.OnFrameAvailableListener listener = m_listener;
                    if (listener != null) {
                        listener.onFrameAvailable(null);
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public static WLSurface create(int width, int height) {
        return new WLSurface(width, height);
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        m_listener = listener;
    }

    public Surface getSurface() {
        return m_reader.getSurface();
    }

    /**
     * The latest frame; the same bitmap is refilled by every new frame.
     */
    public synchronized Bitmap getBitmap() {
        return m_bitmap;
    }

    public void destroySurface() {
        m_listener = null;
        m_reader.close();
    }

    private synchronized boolean copyLatestImage() {
        Image image = null;
        try {
            image = m_reader.acquireLatestImage();
            if (image == null) {
                return false;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowPixels = plane.getRowStride() / plane.getPixelStride();
            if (rowPixels == m_bitmap.getWidth()) {
                m_bitmap.copyPixelsFromBuffer(buffer);
            } else {
                // Rows are padded: copy through a bitmap as wide as a row and keep the left part.
                if (m_padded == null || m_padded.getWidth() != rowPixels) {
                    m_padded = Bitmap.createBitmap(rowPixels, m_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                }
                m_padded.copyPixelsFromBuffer(buffer);
                m_bitmap.eraseColor(Color.TRANSPARENT);
                new Canvas(m_bitmap).drawBitmap(m_padded, 0, 0, null);
            }
            return true;
        } catch (IllegalStateException e) {
            // the reader was closed meanwhile
            return false;
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }
}

package com.solrelio.weblink.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Copies what the current GL context has drawn into bitmaps.
 */
public class WLImageUtils {

    private static ByteBuffer s_pixels;

    /**
     * Reads the bottom-left bitmap-sized area of the current framebuffer into bitmap (ARGB_8888).
     * GL rows run bottom-up, so flipY turns the image the right way up.
     */
    public static synchronized void glReadPixels(Bitmap bitmap, boolean flipY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowSize = width * 4;
        // one buffer for every frame, made anew only when a frame of another size comes
        if (s_pixels == null || s_pixels.capacity() != rowSize * height) {
            s_pixels = ByteBuffer.allocateDirect(rowSize * height).order(ByteOrder.nativeOrder());
        }
        ByteBuffer pixels = s_pixels;
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        if (flipY) {
            byte[] top = new byte[rowSize];
            byte[] bottom = new byte[rowSize];
            for (int y = 0; y < height / 2; ++y) {
                int topPos = y * rowSize;
                int bottomPos = (height - 1 - y) * rowSize;
                pixels.position(topPos);
                pixels.get(top);
                pixels.position(bottomPos);
                pixels.get(bottom);
                pixels.position(topPos);
                pixels.put(bottom);
                pixels.position(bottomPos);
                pixels.put(top);
            }
        }
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
    }
}

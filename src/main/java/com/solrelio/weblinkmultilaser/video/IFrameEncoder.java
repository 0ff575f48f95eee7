/*
 * Contract for a frame encoder: it starts with a size, a settings string and a handler. Frames are
 * locked, drawn from textures and unlocked, and the encoder is then stopped.
 */
package com.solrelio.weblinkmultilaser.video;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

public interface IFrameEncoder {
    boolean startEncoding(int width, int height, String settings, IFrameEncodedHandler handler);

    void stopEncoding();

    boolean lockFrame();

    void unlockFrame();

    void drawTexture(SurfaceTexture texture, Rect srcRect);

    void drawTexture(SurfaceTexture texture, Rect srcRect, Rect dstRect);

    boolean canDiscardFrames();

    int getType();

    int getPriority();
}

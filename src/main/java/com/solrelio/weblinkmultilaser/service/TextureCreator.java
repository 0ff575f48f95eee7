package com.solrelio.weblinkmultilaser.service;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Makes the textures that overlays draw into. Each texture starts detached from any GL context,
 * so the encoder's GL thread can attach it when it first draws it.
 */
public class TextureCreator {

    public SurfaceTexture createTexture(int width, int height) {
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        return texture;
    }

    public Surface createSurface(SurfaceTexture texture) {
        return new Surface(texture);
    }
}

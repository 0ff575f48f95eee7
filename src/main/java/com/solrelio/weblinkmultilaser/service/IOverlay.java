/*
 * Contract for a layer that supplies a SurfaceTexture with bounds, clip, z-order, input handling,
 * frame requests, a parent pid and video sync.
 */
package com.solrelio.weblinkmultilaser.service;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.InputEvent;

public interface IOverlay {
    boolean isFullScreenOpaque();
    Rect getBounds();
    boolean handleEvent(InputEvent event);
    int getZOrder();
    Rect getClipRect();
    SurfaceTexture getTexture();
    void requestFrame();
    int getParentPid();
    VideoSyncManager getVideoSyncManager();
}

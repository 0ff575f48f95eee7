/*
 * Callback given each finished frame's size, format code, sample time and bytes.
 */
package com.solrelio.weblinkmultilaser.video;

import java.nio.ByteBuffer;

public interface IFrameEncodedHandler {
    void onFrameEncoded(int width, int height, int format, long sampletime, ByteBuffer data);
}

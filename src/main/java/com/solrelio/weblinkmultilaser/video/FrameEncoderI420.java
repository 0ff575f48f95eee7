package com.solrelio.weblinkmultilaser.video;

/**
 * Frame encoder that sends I420 frames: the YUV encoder held to its i420 format.
 */
public class FrameEncoderI420 extends FrameEncoderYUV {

    public static final int TYPE = 0x1;

    /** The settings' own format, if any, is overridden. */
    @Override
    public boolean startEncoding(int width, int height, String settings, IFrameEncodedHandler handler) {
        return super.startEncoding(width, height, (settings != null ? settings : "") + ",format=i420", handler);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public int getPriority() {
        return 5;
    }
}

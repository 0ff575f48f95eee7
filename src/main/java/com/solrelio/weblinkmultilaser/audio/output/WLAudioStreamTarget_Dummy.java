/*
 * Implements a target that accepts and discards everything: setup, writes, flush, pause and
 * mix-mode changes do nothing, and reads and discards return 0 bytes. It reports itself as paused,
 * in eLoss mode, with no output format and a playback position of 0. Only the ID is real, drawn
 * from the same shared counter as the other targets.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import com.solrelio.weblinkmultilaser.audio.WLAudioStreamImpl;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

public class WLAudioStreamTarget_Dummy implements IWLAudioStreamTarget
{
    private final int m_id;

    public WLAudioStreamTarget_Dummy()
    {
        m_id = s_audioStreamTargetID.getAndIncrement();
    }

    @Override
    public int getID()
    {
        return m_id;
    }
    @Override
    public void init(WLAudioStreamImpl impl, WLAudioFormat outFormat, WLAudioMixer mixer)
    {
    }

    @Override
    public void writeAudioFrame(byte[] buffer, int offset, int length)
    {
    }

    @Override
    public void writeAudioFrame(byte[] buffer, int offset, int length, long presentationTimeUs)
    {
    }

    @Override
    public void terminate()
    {
    }

    @Override
    public void flush()
    {

    }

    @Override
    public int getNextFrameData(byte[] buffer, int offset, int length)
    {
        return 0;
    }

    @Override
    public int discardNextFrameData(int maxBytes)
    {
        return 0;
    }

    @Override
    public boolean isPaused()
    {
        // Always true regardless of setPaused, which ignores its argument.
        return true;
    }

    @Override
    public void setPaused(boolean isPaused)
    {
    }

    @Override
    public void setMixMode(EMixMode mode) {

    }

    @Override
    public EMixMode getMixMode()
    {
        return EMixMode.eLoss;
    }

    @Override
    public WLAudioFormat getOutputBufferFormat()
    {
        return null;
    }

    @Override
    public long getPlaybackPositionUs()
    {
        return 0;
    }
}

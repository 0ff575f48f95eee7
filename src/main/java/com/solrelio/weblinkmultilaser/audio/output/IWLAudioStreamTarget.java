/*
 * Contract for the per-stream endpoint that a WLAudioMixer pulls from. init binds a stream, its
 * output format and the mixer. Producers push data with writeAudioFrame, and the mixer pulls it
 * with getNextFrameData or drops it with discardNextFrameData. Pause state, mix mode, flush,
 * terminate and playback position complete the lifecycle.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import com.solrelio.weblinkmultilaser.audio.WLAudioStreamImpl;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.util.concurrent.atomic.AtomicInteger;

public interface IWLAudioStreamTarget
{
	/**
	 * Interface fields are implicitly public static final, so one counter starting at 1 is shared
	 * by every implementing class; its atomic operations hand out distinct values across threads
	 * without locking.
	 */
	static AtomicInteger s_audioStreamTargetID = new AtomicInteger(1);

	public void		init(WLAudioStreamImpl audioStream, WLAudioFormat outputFormat, WLAudioMixer mixer);
	public int		getID();
	public void		writeAudioFrame(byte[] data, int offset, int count);
	public void		writeAudioFrame(byte[] data, int offset, int count, long presentationTimeUS);
	/**
	 * Pull side used by WLAudioMixer: copies up to length bytes into outputBuffer at offset;
	 * discardNextFrameData drops bytes without copying them.
	 */
	public int		getNextFrameData(byte[] outputBuffer, int offset, int length);
	public int		discardNextFrameData(int count);
	public boolean	isPaused();
	public void		setPaused(boolean paused);
	public EMixMode	getMixMode();
	public void		setMixMode(EMixMode mixMode);
	public void		flush();
	public void		terminate();
	public WLAudioFormat getOutputBufferFormat();
	public long		getPlaybackPositionUs();
}

/*
 * Contract for a decoder fed by one stream. init binds the stream, a WLAudioBuffer, the input
 * format and the output callback. Frames are then written, with or without a presentation time,
 * until flush or terminate.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import com.solrelio.weblinkmultilaser.audio.WLAudioStreamImpl;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

public interface IWLAudioDecoder 
{
	public void init(WLAudioStreamImpl audioStream, WLAudioBuffer buffer, WLAudioFormat inputFormat, IWLDecoderOutput output);
	public void writeAudioFrame(byte[] data, int offset, int count);
	public void writeAudioFrame(byte[] data, int offset, int count, long presentationTimeUS);
	public void flush(); 
	public void terminate();
}

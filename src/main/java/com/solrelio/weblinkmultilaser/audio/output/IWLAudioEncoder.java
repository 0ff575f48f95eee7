/*
 * Contract for an encoder. init sets the input and output formats and the callback that receives
 * encoded data; frames are then written until terminate.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

public interface IWLAudioEncoder 
{
	public void init(WLAudioFormat inputFormat, WLAudioFormat outputFormat, IWLEncoderOutput output);
	public void writeAudioFrame(byte[] data, int offset, int count);
	public void terminate();
}

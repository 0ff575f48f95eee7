/*
 * Callback receiving encoded bytes together with the encoder that produced them.
 */
package com.solrelio.weblinkmultilaser.audio.output;

public interface IWLEncoderOutput 
{
	public void encoderOutput(IWLAudioEncoder encoder, byte[] data, int offset, int count);
}

/*
 * Callback a decoder drives with decoded data and its presentation time, decoder errors, and
 * format changes as an Android MediaFormat.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import android.media.MediaFormat;

public interface IWLDecoderOutput
{
	// Output the decoded frame
	public void decoderOutput(IWLAudioDecoder decoder, byte[] data, int offset, int size, long presentationTimeUS);
	public void onDecoderError(IWLAudioDecoder decoder);
	public void outputFormatChanged(MediaFormat format);
}

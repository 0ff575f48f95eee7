package com.solrelio.wlmediamanager.interfaces;

import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/** One audio stream of an app; null data with length -1 ends the stream. */
interface IWLAudioStream {
	void writeData(in byte[] data, int offset, int length);
	void writeDataWithTime(in byte[] data, int offset, int length, long presentationTimeUS);
	void pauseStream(boolean paused);
	void flush();
	WLAudioFormat getFormat();
	void closeStream();
	int getChannelID();
	long getPlaybackPositionUs();
}

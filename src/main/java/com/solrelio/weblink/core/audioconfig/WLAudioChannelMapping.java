/*
 * Binds an audio channel ID to the format it carries, the output type it plays to and a list of
 * integer audio types, plus a flag that outside callers set when its decoder starts. Both
 * constructors fall back to channel 1, phone output and the default PCM format, and both start
 * with the decoder flag false.
 */
package com.solrelio.weblink.core.audioconfig;

import java.util.ArrayList;
import java.util.List;

public class WLAudioChannelMapping {
	protected int m_channelID;
	protected final List<Integer> m_audioTypes = new ArrayList<Integer>();
	protected AudioFormat m_audioFormat;
	protected EAudioOutputType m_audioOutputType;
	protected boolean m_isDecoderStarted;

	
	public WLAudioChannelMapping() {
        m_channelID = 1;
        m_audioOutputType = EAudioOutputType.AOT_Phone;
        m_audioFormat = AudioFormat.getDefaultAudioFormat(); 
		m_isDecoderStarted = false;
	}

    public WLAudioChannelMapping(int channelId, AudioFormat audioFormat, EAudioOutputType audioOutputType, List<Integer> audioTypes) {
        // Only negative IDs are replaced by 1; zero is kept as given.
        m_channelID = 	(channelId < 0) 	?   1 : channelId;
        m_audioFormat = (audioFormat == null) ? AudioFormat.getDefaultAudioFormat() : audioFormat;
        m_audioOutputType = (audioOutputType == null) ? EAudioOutputType.AOT_Phone : audioOutputType;
        if (audioTypes != null) {
            // Copies the elements into this object's own list, so later changes to the caller's
            // list are not seen here; a null argument leaves the list empty.
            m_audioTypes.addAll(audioTypes);
        }
		m_isDecoderStarted = false;
    }


    public int getChannelID() {
		return m_channelID;
	}

	public void setChannelID(int channelID) {
		this.m_channelID = channelID;
	}

	/**
	 * Returns the internal list itself, so callers add or remove audio types through it.
	 */
	public List<Integer> getAudioTypes() {
		return m_audioTypes;
	}

	public AudioFormat getAudioFormat() {
		return m_audioFormat;
	}

	public void setAudioFormat(AudioFormat audioFormat) {
		this.m_audioFormat = audioFormat;
	}

	public EAudioOutputType getAudioOutputType() {
		return m_audioOutputType;
	}

	public void setAudioOutputType(EAudioOutputType audioOutputType) {
		this.m_audioOutputType = audioOutputType;
	}

	public void setIsDecoderStarted(boolean isStarted) {
		m_isDecoderStarted = isStarted;
	}

	public boolean getIsDecoderStarted() {
		return m_isDecoderStarted;
	}
}

/*
 * Callback through which audio output reports a channel configuration and status changes for a
 * channel ID.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import com.solrelio.wlmediamanager.WLAudioChannelConfig;

public interface IAudioOutputNotification
{
	public void		onConfigureAudio(WLAudioChannelConfig config);
	public void		onChannelStatusChanged(int channelID, EChannelStatus status);
	
}

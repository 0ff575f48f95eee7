/*
 * Channel lifecycle states, reported through IAudioOutputNotification.onChannelStatusChanged.
 */
package com.solrelio.weblinkmultilaser.audio.output;

public enum EChannelStatus
{
	CS_Configured,
	CS_Closed,
	CS_Opened,
	CS_Paused,
	CS_Paused_Transient,
	CS_Resumed,
}

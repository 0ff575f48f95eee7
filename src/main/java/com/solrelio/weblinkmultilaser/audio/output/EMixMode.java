/*
 * Mix modes read and set on an IWLAudioStreamTarget through getMixMode and setMixMode.
 */
package com.solrelio.weblinkmultilaser.audio.output;

public enum EMixMode
{
	ePrimary,
	eDuck,
	eLoss
}

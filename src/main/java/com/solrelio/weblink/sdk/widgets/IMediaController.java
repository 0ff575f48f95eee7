package com.solrelio.weblink.sdk.widgets;

import android.view.ViewGroup;
import android.widget.MediaController;

/**
 * Playback controls that WLVideoView shows over itself and drives its player through.
 */
public interface IMediaController
{
	void setMediaPlayer(MediaController.MediaPlayerControl player);

	/**
	 * The controls are shown inside anchor, along its bottom edge.
	 */
	void setAnchorView(ViewGroup anchor);

	void setEnabled(boolean enabled);

	/**
	 * Shows the controls for a few seconds.
	 */
	void show();

	/**
	 * Shows the controls for timeoutMs; 0 keeps them until hide().
	 */
	void show(int timeoutMs);

	void hide();

	boolean isShowing();
}

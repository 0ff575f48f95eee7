/*
 * Playback controls that add themselves to an anchor view on show() and remove themselves on
 * hide() or after a timeout. While shown, a main-thread handler refreshes the progress bar and
 * times once a second. The buttons and the seek bar act on the MediaPlayerControl given to
 * setMediaPlayer, and each use restarts the hide timeout. Nothing appears until setAnchorView has
 * been called, and m_showing records whether the view is currently a child of the anchor.
 */
package com.solrelio.weblink.sdk.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrelio.weblink.sdk.R;

import java.util.Locale;

/**
 * Play/pause, seek buttons, a progress bar and the times, laid out from R.layout.video_controller
 * and shown along the bottom of the anchor view.
 */
public class VideoControllerView extends FrameLayout implements IMediaController
{
	/**
	 * show() hides the controls after this delay; the seek buttons jump 15 s forward and 5 s back.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 3000;
	private static final int FFWD_MS = 15000;
	private static final int REW_MS = 5000;
	/** The progress bar runs from 0 to this. */
	private static final int PROGRESS_MAX = 1000;

	/**
	 * Runs the hide and refresh runnables on the main thread, where the views may be touched.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private MediaController.MediaPlayerControl m_player;
	private ViewGroup m_anchor;
	private boolean m_showing;
	private final ImageButton m_pauseButton;
	private final View m_ffwdButton;
	private final View m_rewButton;
	private final SeekBar m_progress;
	private final TextView m_time;
	private final TextView m_timeCurrent;

	private final Runnable m_hide = new Runnable()
	{
		@Override
		public void run()
		{
			hide();
		}
	};

	private final Runnable m_updateProgress = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop is only reposted while shown, so it ends by itself once hide() clears
			// m_showing.
			if (m_showing)
			{
				updateProgress();
				m_handler.postDelayed(this, 1000);
			}
		}
	};

	public VideoControllerView(Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.video_controller, this, true);
		m_pauseButton = (ImageButton) findViewById(R.id.pause);
		m_ffwdButton = findViewById(R.id.ffwd);
		m_rewButton = findViewById(R.id.rew);
		m_progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		m_time = (TextView) findViewById(R.id.time);
		m_timeCurrent = (TextView) findViewById(R.id.time_current);
		// Nothing sets a next/previous action, so those buttons stay hidden.
		findViewById(R.id.next).setVisibility(View.GONE);
		findViewById(R.id.prev).setVisibility(View.GONE);
		m_progress.setMax(PROGRESS_MAX);

		m_pauseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_player != null)
				{
					if (m_player.isPlaying())
						m_player.pause();
					else
						m_player.start();
					updatePausePlay();
					show();
				}
			}
		});
		m_ffwdButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				seekBy(FFWD_MS);
			}
		});
		m_rewButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				seekBy(-REW_MS);
			}
		});
		m_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && m_player != null)
				{
					// The long cast keeps duration * progress from overflowing an int. For
					// example, progress 250 of a 200000 ms clip seeks to 50000 ms.
					m_player.seekTo((int) ((long) m_player.getDuration() * progress / PROGRESS_MAX));
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// A timeout of 0 cancels the hide, so the controls stay up while dragging;
				// onStopTrackingTouch starts the timeout again.
				show(0);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				show();
			}
		});
	}

	@Override
	public void setMediaPlayer(MediaController.MediaPlayerControl player)
	{
		m_player = player;
		updatePausePlay();
	}

	@Override
	public void setAnchorView(ViewGroup anchor)
	{
		// hide() removes the controls from the old anchor while m_anchor still points to it, so
		// the order of these two lines matters.
		hide();
		m_anchor = anchor;
	}

	public void setSeekButtonsVisibility(boolean visible)
	{
		m_ffwdButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		m_rewButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		m_pauseButton.setEnabled(enabled);
		m_ffwdButton.setEnabled(enabled);
		m_rewButton.setEnabled(enabled);
		m_progress.setEnabled(enabled);
	}

	@Override
	public void show()
	{
		show(DEFAULT_TIMEOUT_MS);
	}

	@Override
	public void show(int timeoutMs)
	{
		// m_showing keeps the view from being added to the anchor twice. The pending refresh is
		// removed before it is run, so only one once-a-second loop exists.
		if (!m_showing && m_anchor != null)
		{
			m_anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			m_showing = true;
			m_handler.removeCallbacks(m_updateProgress);
			m_updateProgress.run();
		}
		updatePausePlay();
		// Each call replaces the pending hide, so the timeout counts from the latest show().
		m_handler.removeCallbacks(m_hide);
		if (timeoutMs != 0)
		{
			m_handler.postDelayed(m_hide, timeoutMs);
		}
	}

	@Override
	public void hide()
	{
		m_handler.removeCallbacks(m_hide);
		if (m_showing && m_anchor != null)
		{
			m_anchor.removeView(this);
		}
		m_showing = false;
	}

	@Override
	public boolean isShowing()
	{
		return m_showing;
	}

	private void seekBy(int deltaMs)
	{
		if (m_player != null)
		{
			// Clamped at 0, so a rewind from 3000 ms goes to 0 rather than -2000; there is no
			// clamp at the end of the clip.
			m_player.seekTo(Math.max(0, m_player.getCurrentPosition() + deltaMs));
			updateProgress();
			show();
		}
	}

	private void updatePausePlay()
	{
		boolean playing = m_player != null && m_player.isPlaying();
		m_pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void updateProgress()
	{
		if (m_player == null)
			return;
		int position = m_player.getCurrentPosition();
		int duration = m_player.getDuration();
		// Skipped while the duration is 0 or less, to avoid dividing by zero. For example, 30000
		// ms of 120000 ms gives 250.
		if (duration > 0)
		{
			m_progress.setProgress((int) ((long) position * PROGRESS_MAX / duration));
		}
		// The buffer percentage, 0 to 100, is scaled to 0 to 1000, so 40% becomes 400.
		m_progress.setSecondaryProgress(m_player.getBufferPercentage() * PROGRESS_MAX / 100);
		m_time.setText(formatTime(duration));
		m_timeCurrent.setText(formatTime(position));
	}

	private static String formatTime(int ms)
	{
		// Negative times show as 0:00, and 125000 ms gives "2:05". Locale.US keeps the digits
		// ASCII.
		int seconds = Math.max(0, ms) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

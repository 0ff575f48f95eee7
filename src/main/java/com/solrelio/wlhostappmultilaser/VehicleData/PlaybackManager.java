/*
 * A single shared instance plays samples through a Handler on the main looper. start posts
 * m_sendNextSample at once. Each run sends the sample at m_currentIndex, advances the index and
 * reposts itself SAMPLE_INTERVAL_MS later. pause removes the pending run and resume reposts it, so
 * the index carries on. All scheduling goes through this one Runnable, which lets removeCallbacks
 * cancel the next step.
 */
package com.solrelio.wlhostappmultilaser.VehicleData;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver;
import com.solrelio.weblink.utils.IServiceHandlerNotification.EServiceInterface;
import com.solrelio.weblink.utils.ServiceHandler;

import java.util.List;

/**
 * Plays recorded vehicle data back: one sample a second goes to the service's IWLVehicleDataReceiver, as a car would
 * send it, from where apps read it through IWLVehicleInfo. Playback stops after the last sample.
 */
public class PlaybackManager
{
	private static final String TAG = "PlaybackManager";
	private static final long SAMPLE_INTERVAL_MS = 1000;

	public static PlaybackManager instance = new PlaybackManager();

	/**
	 * Runs happen on the main thread whoever calls start. The state fields have no locks.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private List<VehicleDataInfo> m_data;
	private int m_currentIndex;
	private boolean m_isStarted;
	private boolean m_isPaused;

	private final Runnable m_sendNextSample = new Runnable()
	{
		@Override
		public void run()
		{
			// With 3 samples, sends happen at 0 s, 1 s and 2 s. At 3 s the index is 3, not below
			// size 3, so playback ends without reposting.
			if (m_currentIndex >= m_data.size())
			{
				m_isStarted = false;
				return;
			}
			// Post-increment: the index counts samples already sent, so getCurrentIndex is 1 after
			// the first send.
			send(m_data.get(m_currentIndex++));
			m_handler.postDelayed(this, SAMPLE_INTERVAL_MS);
		}
	};

	/**
	 * Null clears the data. A playback in progress stops.
	 */
	public void setPlaybackData(List<VehicleDataInfo> data)
	{
		stop();
		// Stopping first keeps a pending run from reading the new list with the old index. New
		// data does not start playback; start must be called.
		m_data = data;
		m_currentIndex = 0;
	}

	public void start()
	{
		if (m_data == null || m_isStarted)
			return;
		// start always replays from the first sample.
		m_currentIndex = 0;
		m_isStarted = true;
		m_isPaused = false;
		// The first sample goes out immediately, not after an interval.
		m_handler.post(m_sendNextSample);
	}

	public void stop()
	{
		// Only future sends are cancelled. The data and index stay in place.
		m_handler.removeCallbacks(m_sendNextSample);
		m_isStarted = false;
		m_isPaused = false;
	}

	public void pause()
	{
		// These guards make pause and resume do nothing outside a running playback. They also stop
		// the Runnable from being posted twice.
		if (m_isStarted && !m_isPaused)
		{
			m_handler.removeCallbacks(m_sendNextSample);
			m_isPaused = true;
		}
	}

	public void resume()
	{
		if (m_isStarted && m_isPaused)
		{
			m_isPaused = false;
			// The next sample goes out immediately, then the one-second pace resumes.
			m_handler.post(m_sendNextSample);
		}
	}

	public boolean getIsStarted()
	{
		return m_isStarted;
	}

	public boolean getIsPaused()
	{
		return m_isPaused;
	}

	public int getCurrentIndex()
	{
		return m_currentIndex;
	}

	public int getTotalSamples()
	{
		return m_data != null ? m_data.size() : 0;
	}

	private void send(VehicleDataInfo sample)
	{
		// The receiver is looked up for each sample. When it is missing, that sample is dropped
		// but the index has already advanced, so playback moves on.
		IBinder binder = ServiceHandler.getInstance().getService(EServiceInterface.VEHICLE_DATA_RECEIVER);
		if (binder == null)
		{
			MCSLogger.log(TAG, "No vehicle data receiver: sample dropped");
			return;
		}
		try
		{
			IWLVehicleDataReceiver.Stub.asInterface(binder).onDataAvailable(sample.getData());
		}
		catch (RemoteException e)
		{
			MCSLogger.log(TAG, "Sending a sample failed", e);
		}
	}
}

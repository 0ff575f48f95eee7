/*
 * Serves one client audio stream over binder: each client call looks up the WLAudioChannel for
 * m_channelID through the WLAudioManager_Private singleton and forwards to it, passing this object
 * as the stream's identity. Focus changes and stream closing are reported back through the
 * registered notification service. Until setChannelID is called, lookups use channel ID 0. When
 * the lookup finds no channel, writes, pauses and flushes do nothing and raise no error. Failures
 * in channel calls are logged and rethrown as RemoteException, except in terminate and
 * getPlaybackPositionUs, which only log them.
 */
package com.solrelio.weblinkmultilaser.audio;

import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

public class WLAudioStreamImpl extends IWLAudioStream.Stub 
{
	private static final String TAG = "WLAudioStreamImpl";
	
	private IWLAudioStreamNotificationService m_notification;
	private EAudioFocusState m_requestedFocusState;
	/**
	 * Starts as null, so the first setFocusState call with any non-null state counts as a change
	 * and notifies.
	 */
	private EAudioFocusState m_focusState;
	
	private boolean m_isPaused;
	private int m_audioType;
	private int m_channelID;
	private WLAudioFormat m_audioFormat;

	WLAudioStreamImpl(EAudioFocusState requestedFocusState)
	{
		m_requestedFocusState = requestedFocusState;
	}
	
	void registerNotification(IWLAudioStreamNotificationService notification)
	{
		m_notification = notification;
	}
	void setAudioFormat(AudioFormat format)
	{
		m_audioFormat = new WLAudioFormat(format);
	}
	EAudioFocusState getRequestedFocusState()
	{
		return m_requestedFocusState;
	}
	void setAudioType(int audioType)
	{
		m_audioType = audioType;
	}
	void setChannelID(int channelID)
	{
		m_channelID = channelID;
	}
	/**
	 * Notifies only when the state differs from the stored one, and only if a notification service
	 * is registered; a RemoteException from the callback is logged, not passed to the caller.
	 */
	void setFocusState(EAudioFocusState focusState)
	{
		if (m_focusState != focusState)
		{
			m_focusState = focusState;
			if (m_notification != null)
			{
				try
				{
					m_notification.onAudioFocusChanged(this, m_focusState);
				} 
				catch (RemoteException e) 
				{
					MCSLogger.log(TAG, "setFocusState()", e);
				}
			}
		}
	}
	
	/**
	 * Any Throwable from the lookup or the channel is logged and turned into a RemoteException
	 * with the same message, so the client sees the failure as a binder error.
	 */
	@Override
	public void writeData(byte[] data, int offset, int length)
			throws RemoteException 
	{
		try
		{
			WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(m_channelID);
			if (channel != null)
			{
				channel.writeAudioFrameData(data, offset, length, this);
			}
		}
		catch(Throwable e)
		{
			MCSLogger.log(TAG, "writeData()", e);
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void pauseStream(boolean paused) throws RemoteException 
	{	
		// The flag is updated before the channel call and restored if that call fails, so a repeat
		// request with the same value is tried again.
		if (m_isPaused != paused)
		{
			m_isPaused = paused;
			try
			{
				WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(m_channelID);
				if (channel != null)
				{
					channel.pauseStream(this, m_isPaused);
				}
			}
			catch(Throwable e)
			{
				MCSLogger.log(TAG, "pauseStream()", e);
				m_isPaused = !paused;
				throw new RemoteException(e.getMessage());
			}
		}
	}

	/**
	 * Unlike the other forwarding methods, exceptions from the lookup or the channel propagate
	 * here unchanged.
	 */
	@Override
	public void flush() {
		WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(m_channelID);
		if (channel != null)
		{
			channel.flushStream(this);
		}
		
	}

	@Override
	public WLAudioFormat getFormat() throws RemoteException {
		return m_audioFormat;
	}

	/**
	 * The close notification, with reason 0, is sent only after removal from the channel returns
	 * normally; a failure during removal is rethrown, so the notification is skipped.
	 */
	@Override
	public void closeStream() throws RemoteException {
		try
		{
			WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(m_channelID);
			if (channel != null)
			{
				channel.removeStream(this);
			}
		}
		catch(Throwable e)
		{
			MCSLogger.log(TAG, "closeStream()", e);
			throw new RemoteException(e.getMessage());
		}
		try
		{
			m_notification.onAudioStreamClosed(m_channelID, this, 0);
		}
		catch(RemoteException e)
		{
			MCSLogger.log(TAG, "closeStream()", e);
		}
	}
	
	/**
	 * Same steps as closeStream, but a removal failure is only logged and the method still goes on
	 * to notify with the caller's closeReason.
	 */
	public void terminate(int closeReason)
	{
		try
		{
			WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(m_channelID);
			if (channel != null)
			{
				channel.removeStream(this);
			}
		}
		catch(Throwable e)
		{
			MCSLogger.log(TAG, "terminate()", e);
		}
		try
		{
			m_notification.onAudioStreamClosed(m_channelID, this, closeReason);
		}
		catch(RemoteException e)
		{
			MCSLogger.log(TAG, "terminate()", e);
		}
	}

	@Override
	public int getChannelID() {
		return m_channelID;
	}
	
	/**
	 * Returns -1 both when no channel matches m_channelID and when the lookup or query throws.
	 */
	@Override
	public long getPlaybackPositionUs() throws RemoteException
	{ 
		try
		{
			WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(m_channelID);
			if (channel != null)
			{
				return channel.getPlaybackPositionForStream(this);
			}
		}
		catch(Throwable e)
		{
			MCSLogger.log(TAG, "getPlaybackPositionUs()", e);
		}
		return -1;
	}

	int getAudioType() 
	{
		return m_audioType;
	}

	/**
	 * Same path as writeData, but the presentation timestamp in microseconds is passed on to the
	 * channel with the frame.
	 */
	@Override
	public void writeDataWithTime(byte[] data, int offset, int length, long presentationTimeUS) throws RemoteException {
		try
		{
			WLAudioChannel channel = WLAudioManager_Private.getInstance().getChannelByID(m_channelID);
			if (channel != null)
			{
				channel.writeAudioFrameData(data, offset, length, presentationTimeUS, this);
			}
		}
		catch(Throwable e)
		{
			MCSLogger.log(TAG, "writeData()", e);
			throw new RemoteException(e.getMessage());
		}
		
	}
}

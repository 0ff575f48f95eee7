/*
 * Bridges local audio output to the remote connection. Outgoing frames are sent as channel data
 * commands, with a start command sent first whenever the channel is not marked started, and pause
 * or resume send stop or start only when that mark changes. Incoming config, start and stop
 * commands are re-parsed from their raw data and passed to every registered
 * IAudioOutputNotification. registerHandler must run before audio is written, since writes without
 * a connection are dropped, and terminate detaches from the connection and forgets all channel
 * marks.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import android.util.SparseArray;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.WLAudioChannelMapping;
import com.solrelio.weblink.core.commandhandling.AudioChannelConfigCommand;
import com.solrelio.weblink.core.commandhandling.AudioChannelDataCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.IWLConnection;
import com.solrelio.weblink.core.commandhandling.StartAudioChannelCommand;
import com.solrelio.weblink.core.commandhandling.StopAudioChannelCommand;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;

import java.util.ArrayList;
import java.util.List;

public class WLAudioOutHandler implements ICommandHandler {
	private static final String TAG = "WLAudioOutHandler";
	/**
	 * Guarded by synchronizing on the list itself; the notify methods hold that lock while calling
	 * listeners.
	 */
	private final ArrayList<IAudioOutputNotification> m_notifications = new ArrayList<IAudioOutputNotification>();

	public void registerAudioOutNotification(IAudioOutputNotification notification)
	{
		synchronized (m_notifications)
		{
			// Already registered?
			if (notification != null && m_notifications.contains(notification) == false)
			{
				m_notifications.add(notification);
			}
		}
	}
	
	public void unregisterAudioOutNotification(IAudioOutputNotification notification)
	{
		synchronized (m_notifications)
		{
			if (notification != null)
			{
				m_notifications.remove(notification);
			}
		}
	}

	/**
	 * The send paths copy this into a local, so a concurrent terminate cannot null it between the
	 * check and the send.
	 */
	private IWLConnection m_connection;
	/**
	 * Per channel, true once a start has been sent or a resume recorded, and false after a pause;
	 * channels never seen read as false. Guarded by this.
	 */
	private SparseArray<Boolean> m_hasResumed = new SparseArray<Boolean>();

    /**
     * Does nothing with the config.
     */
    public void configureHandler(WLAudioChannelConfig config)
    {
    }

	public void writeAudioFrameData (int channel, byte[] data, int offset, int size)
	{
		final IWLConnection connection = m_connection;
		if (connection != null)
		{
            boolean hasResumed;
			synchronized (this)
            {
                // Reading and setting the mark in one locked step means concurrent writers on a
                // fresh channel send the start command only once.
                hasResumed = m_hasResumed.get(channel, false);
                m_hasResumed.put(channel, true);
            }

            if (hasResumed == false)
            {
                connection.sendCommand(new StartAudioChannelCommand(channel));
                MCSLogger.log(TAG, "sending audio channel started before audio data! " + channel);
            }

			connection.sendCommand(new AudioChannelDataCommand(channel, data, offset, size));
		}
	}

    public void pauseChannel(int channel)
    {
        boolean needsSignal = false;
        synchronized (this)
		{
            // The mark is cleared even without a connection, so a later resume or write sends a
            // start again.
            needsSignal = m_hasResumed.get(channel, false);
            m_hasResumed.put(channel, false);
        }

        if (needsSignal)
        {
            final IWLConnection connection = m_connection;
            if (connection != null)    {
                MCSLogger.log(TAG, "pauseChannel: StopAudioChannelCommand! " + channel);
                connection.sendCommand(new StopAudioChannelCommand(channel));
            }
        }

    }

    public void resumeChannel (int channel)
    {
        boolean wasStarted = false;
        synchronized (this)
        {
            wasStarted = m_hasResumed.get(channel, false);
            // The mark is set even without a connection, and then no start is sent for this
            // channel until a pause clears it, because later writes see it as started.
            m_hasResumed.put(channel, true);
        }

        if (wasStarted == false)
        {
            final IWLConnection connection = m_connection;
            if (connection != null) {
                MCSLogger.log(TAG, "resumeChannel: StartAudioChannelCommand! " + channel);
                connection.sendCommand(new StartAudioChannelCommand(channel));
            }
        }
    }

	public void terminate()
	{
		if (m_connection != null)
		{
			// Unregistering before dropping the reference stops further incoming commands; writes
			// after this are silently ignored.
			m_connection.unregisterHandler(this);
			m_connection = null;
		}

		synchronized (this)
		{
			// Every channel reads as not started afterwards, so data on a new connection is
			// preceded by a fresh start.
			m_hasResumed.clear();
		}
	}
	
	public void registerHandler(IWLConnection connection) {
		
		if (connection != null) {
			// audio channel config, start and stop commands
			connection.registerHandler(AudioChannelConfigCommand.ID, this);
			connection.registerHandler(StartAudioChannelCommand.ID, this);
			connection.registerHandler(StopAudioChannelCommand.ID, this);
		}
		else
			MCSLogger.log(TAG, "registerHandler: null connection!");
		
		// Stored even when null, which leaves all writes dropped.
		m_connection = connection;
	}

	void notifyForState(int channelId, EChannelStatus state) {
		
		synchronized (m_notifications) {
			for (IAudioOutputNotification notification : m_notifications) {
                notification.onChannelStatusChanged(channelId, state);
			}
		}
	}
	
	void notifyForConfig(WLAudioChannelConfig config) {
		
		synchronized (m_notifications) {
			for (IAudioOutputNotification notification : m_notifications) {
				notification.onConfigureAudio(config);
			}
		}		
	}
	
	@Override
	public boolean handleCommand(Command command) {
		// Returns true for the three registered command ids and false for any other id.
		switch (command.getCommandID()) {
		case AudioChannelConfigCommand.ID:
			// Read received parameters
			AudioChannelConfigCommand channelCommand = new AudioChannelConfigCommand(command.getRawCommandData());
			List<WLAudioChannelMapping> channelMappings = channelCommand.getChannelMappings();
			WLAudioChannelConfig config = new WLAudioChannelConfig(channelMappings);

			MCSLogger.log(TAG, "received audio config command of size=" + config.getChannelMappings().size());
			
			// Notifies for audio configuration
			notifyForConfig(config);
			break;

		case StartAudioChannelCommand.ID:
			// Read received parameters
			StartAudioChannelCommand startCommand = new StartAudioChannelCommand(command.getRawCommandData());
			int channelId = startCommand.getChannelID();
			MCSLogger.log(TAG, "received start audio command on channel=" + startCommand.getChannelID());
			// Notifies-for channel state
			notifyForState(channelId, EChannelStatus.CS_Opened);
			break;

		case StopAudioChannelCommand.ID:
			// Read received parameters
			StopAudioChannelCommand stopCommand = new StopAudioChannelCommand(command.getRawCommandData());
			channelId = stopCommand.getChannelID();
			MCSLogger.log(TAG, "received stop  audio command on channel=" + stopCommand.getChannelID());
			// Notifies-for channel state
			notifyForState(channelId, EChannelStatus.CS_Closed);
			break;
			
		default:
			return false;
		}
		
		// The command has been successfully handled.
		return true;
	}
}

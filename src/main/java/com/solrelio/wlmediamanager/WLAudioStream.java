package com.solrelio.wlmediamanager;

import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/**
 * WLAudioStream is the class that should be used to stream audio from Android
 * The stream gets started through WLAudioManager, using startAudioStream()
 */
public class WLAudioStream {
	private static final String TAG = "WLAudioStream";
	
	/**
	 * This inner class implements IWLAudioStreamNotificationService 
	 * to receive callbacks from the WLAudioStream
	 */
	class WLAudioStreamNotificationBridge extends IWLAudioStreamNotificationService.Stub {
		private static final String TAG = "WLAudioStreamNotificationBridge";
		private final IWLAudioStreamNotification m_appNotification;
		private static final boolean _D = false;
		
		/**
		 * Constructor
		 * @param appNotification IWLAudioStreamNotification implemented by the Application
		 */
		WLAudioStreamNotificationBridge(IWLAudioStreamNotification appNotification) {
			m_appNotification = appNotification;
		}
	
		@Override
		public void onAudioFocusChanged( IWLAudioStream source, EAudioFocusState newFocus) throws RemoteException {
			// m_appNotification may be registered or not - just do a null check before calling
			if(m_appNotification != null) {
				m_appNotification.onAudioFocusChanged(WLAudioStream.this, newFocus);
			}
		}
	
		@Override
		public void onAudioStreamStarted(int modeID, WLAudioFormat format, IWLAudioStream streamInterface)
				throws RemoteException {
			// m_appNotification may be registered or not - just do a null check before calling
			if(m_appNotification != null) {
				m_appNotification.onAudioStreamStarted(modeID, format, WLAudioStream.this);
			}
		}

		/**
		 * reason is forwarded to the application as the reason argument of
		 * onAudioStreamClosed.
		 */
		@Override
		public void onAudioStreamClosed( int modeID, IWLAudioStream streamInterface, int reason) {
			// m_appNotification may be registered or not - just do a null check before calling
			if(m_appNotification != null) {
				m_appNotification.onAudioStreamClosed(modeID, WLAudioStream.this, reason);
			}
		}	
	}

	/**
	 * One bridge per stream, created in the constructor and fixed for the stream's lifetime.
	 */
	private final WLAudioStreamNotificationBridge m_bridge;
	
	/**
	 * Null until WLAudioManager attaches the interface after a successful start. While it is null,
	 * every public operation logs and throws IllegalStateException.
	 */
	private IWLAudioStream m_streamInterface;
	
	/**
	 * Constructor
	 * @param listener IWLAudioStreamNotification to be notified from service
	 */
	WLAudioStream(IWLAudioStreamNotification listener) {
		m_bridge = new WLAudioStreamNotificationBridge(listener);
	}
	
	IWLAudioStream getInterface() {
		return m_streamInterface;
	}
	
	/**
	 * Internal use - sets the IWLAudioStream interface returned by startAudioStream()
	 * @param theStreamInterface stream interface returned by the service
	 */
	void setStreamInterface(IWLAudioStream theStreamInterface) {
		m_streamInterface = theStreamInterface;
	}
	
	/**
	 * Internal use - returns IWLAudioStreamNotificationService, used to
	 * start an IWLAudioStream from WLAudioManager
	 * @return IWLAudioStreamNotificationService
	 */
	WLAudioStreamNotificationBridge getNotificationBridge() {
		return m_bridge;
	}
	
	/**
	 * Writes audio data through the open stream
	 * @param data audio data buffer
	 * @param length number of bytes to write
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws InterruptedException
	 */
	public void writeData(byte[] data, int length) throws IllegalStateException, IllegalArgumentException, InterruptedException {
		// Same as the three-argument form with offset 0.
		writeData(data, 0, length);
	}

	/**
	 * Writes audio data through the open stream
	 * @param data audio data buffer
	 * @param offset start offset in the buffer
	 * @param length number of bytes to write
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException
	 * @throws InterruptedException
	 */
	public void writeData(byte[] data, int offset, int length) throws IllegalStateException, IllegalArgumentException, InterruptedException {
		if( m_streamInterface != null) {
			try {
				m_streamInterface.writeData(data, offset, length);
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "writeData():", e);
				// RemoteException becomes an unchecked IllegalStateException, so callers handle a
				// single exception type. Only the cause's message is kept; the cause itself is
				// logged, not chained.
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
			}
			catch (IllegalStateException e) {
				throw e;
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");			
		}				
	}

	/**
	 * Writes audio data through the open stream
	 * @param data audio data buffer
	 * @param offset start offset in the buffer
	 * @param length number of bytes to write
     * @param time timestamp of the data
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws InterruptedException
	 */
	public void writeData(byte[] data, int offset, int length, long time) throws IllegalStateException, IllegalArgumentException, InterruptedException {
		if( m_streamInterface != null) {
			try {
				m_streamInterface.writeDataWithTime(data, offset, length, time);
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "writeData():", e);
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
			}
			catch (IllegalStateException e) {
				throw e;
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");
		}
	}

	/**
	 * Pauses or resumes the stream
	 * @param bOn true to pause, false to resume
	 * @throws IllegalStateException
	 */
	public void pauseStream(boolean bOn) throws IllegalStateException{
		if(m_streamInterface != null) {
			try {
				// true pauses and false resumes.
				m_streamInterface.pauseStream(bOn);
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "pauseStream():", e);
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");	
		}
	}

	/**
	 * Call to finish current playback when app has no more audio to stream (without closing the stream)
	 * If you close the stream, then applications may not be able to restart playback - so make sure to call
	 * flush() at the end of your playback
	 */
	public void flush() {
		// Throws an unchecked IllegalStateException on failure or when no interface is attached,
		// although none is declared.
		if(m_streamInterface != null) {
			try {
				m_streamInterface.flush();
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "flush():", e);
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");	
		}		
	}
	
	/**
	 * Return the audio format of the audio stream as determined by the negotiation process in the WLAudioService
	 * @return audio format of the stream
	 * @throws IllegalStateException
	 */
	public AudioFormat getAudioFormat() throws IllegalStateException {
		if(m_streamInterface != null) {
			try {
				return m_streamInterface.getFormat();
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "getAudioFormat():", e);
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");	
		}
	}
	
	/**
	 * Closes the audio stream
	 * @throws IllegalStateException
	 */
	public void closeStream() throws IllegalStateException {
		if(m_streamInterface != null) {
			try {
				m_streamInterface.closeStream();
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "closeStream():", e);
				// Unlike the other methods, the message contains the exception's toString() rather
				// than getMessage().
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e);
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state.");	
		}		
	}

	/**
	 * Get channel ID for this stream
	 * 
	 * @throws IllegalStateException if no IWLAudioStream is attached to this instance of WLAudioStream
	 * @return channel ID of the stream
	 */
	public int getChannelID() throws IllegalStateException {
		
		if(m_streamInterface != null) {
			try {
				return m_streamInterface.getChannelID();
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "getChannelID():", e);
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state: no stream");	
		}	
	}

	/**
	 * Get current playback position in the stream
	 * 
	 * @throws IllegalStateException if no IWLAudioStream is attached to this instance of WLAudioStream
	 * or if unable to produce timing information
	 * @return Current position in audio stream in microseconds
	 * 
	 */
	public long getPlaybackPositionUs() throws IllegalStateException {
		
		if(m_streamInterface != null) {
			try {
				long pts=m_streamInterface.getPlaybackPositionUs();
				// A negative value from the service is turned into IllegalStateException, so
				// callers only ever receive positions of 0 or more. This exception is not caught
				// by the RemoteException handler below.
				if (pts<0)
				{
					throw new IllegalStateException("WLAudioStream in an illegal state:");
				}
				else
				{
					return pts;
				}
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "getPlaybackPositionUs():", e);
				throw new IllegalStateException("WLAudioStream in an illegal state:" + e.getMessage());
			}
		}
		else {
			MCSLogger.log(TAG, "interface to audio stream is null!");
			throw new IllegalStateException("WLAudioStream in an illegal state: no stream");	
		}	
	}
}

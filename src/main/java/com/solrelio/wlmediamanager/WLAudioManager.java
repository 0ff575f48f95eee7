package com.solrelio.wlmediamanager;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.utils.IServiceHandlerNotification;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.wlmediamanager.interfaces.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/**
 * WLAudioManager is the manager class that should be used to connect to WebLink Audio service
 */
public class WLAudioManager {
	// Tag for MCSLogger (for debugging purposes)
	private static final String TAG = "WLAudioManager";
	private IWLAudioManager m_wlAudioManager;
	
	// Guard field used to ensure that init() is called before use
	private boolean m_initialized = false;
	/**
	 * Stays empty until init, so calls made before init send an empty app ID.
	 */
	private String m_appID = "";
	
	// Instance of WLAudioManager (singleton)
	private static final WLAudioManager instance = new WLAudioManager();
	
	public static WLAudioManager getInstance() {
		return instance;
	}
	
	private WLAudioManager() {
	}
	
	/**
	 * Initialization method
	 * @param context - The manager requires a context for connecting to the WebLink App service
	 */
	public synchronized void init(Context context) {
		// A second init only logs; the first context's package name is kept as the app ID.
		if(!m_initialized) {
			m_appID = context.getApplicationContext().getPackageName();
			
			m_initialized = true;
			
			ServiceHandler.getInstance().registerNotification(new IServiceHandlerNotification() {
				@Override
				public void onWLServiceReady(EServiceInterface wlService) {
					// Only readiness of AUDIO_MANAGER stores a binder; notifications for other
					// services are ignored.
					if (wlService == EServiceInterface.AUDIO_MANAGER) {
						IBinder audioManagerBinder = ServiceHandler.getInstance().getService(EServiceInterface.AUDIO_MANAGER);
						if(audioManagerBinder != null) {
							m_wlAudioManager = IWLAudioManager.Stub.asInterface(audioManagerBinder);
							MCSLogger.log(TAG, "ServiceConnection to WLAudioManager connected!");
						}
					}
				}

				@Override
				public void onWLServiceError(EServiceInterface wlService) {
				}
				
				@Override
				public void onWLServiceLost(EServiceInterface wlService) {
					if(wlService == EServiceInterface.AUDIO_MANAGER) {
						MCSLogger.log(TAG, "ServiceConnection to WLAudioManager disconnected!");
						// Once cleared, calls log and return their default values instead of
						// calling the service.
						m_wlAudioManager = null;
					}					
				}
			});
		}
		else {
			MCSLogger.log(TAG, "already initialized!");
		}
	}
	
	/**
	 * Checks connection with Audio service.
	 * @return true, if service is connected.
	 * Should be called prior to trying to get an audio stream
	 */
	public boolean isAudioConnected() {
		// Reflects only the last ready or lost notification. The connection can still drop before
		// the next call, which then takes the RemoteException path.
		return m_wlAudioManager != null;
	}
	
	/**
	 * Starts an audio stream for a given channel number
	 * @param modeId mode / channel ID of the stream
	 * @param preferredFormat preferred audio format
	 * @param initialFocus should not be one of the flags indicating loss of focus
	 * @param notificationHandler receives stream notifications, may be null
	 * @return Audio Stream, if able to start the stream, null otherwise.
	 * @throws IllegalArgumentException if using focus loss flags.
	 */
	public WLAudioStream startAudioStream( int modeId, AudioFormat preferredFormat,
			   EAudioFocusState initialFocus, IWLAudioStreamNotification notificationHandler) throws IllegalArgumentException {
		String appId = m_appID;
		IWLAudioStream streamInterface = null;
		WLAudioStream newStream = null;
		
		// Loss and blocked states are rejected before any remote call. A null initialFocus makes
		// the switch throw NullPointerException.
		switch(initialFocus) {
		case AF_Loss_MayDuck:
		case AF_Loss_Transient:
		case AF_Loss_TransientCanDuck:
		case AF_Loss:
		case AF_Blocked_Permission:
			throw new IllegalArgumentException("Cannot request audio stream with loss focus.");
		}
		
		IWLAudioManager wlAudioManager = m_wlAudioManager;
		if(wlAudioManager != null) {
			try {
				// The stream is built before the remote call because its notification bridge has
				// to go to the service with the request, so the service's callbacks reach this
				// stream.
				newStream = new WLAudioStream(notificationHandler);
				streamInterface = wlAudioManager.startAudioStream(appId, 
						modeId, new WLAudioFormat(preferredFormat), initialFocus, newStream.getNotificationBridge());
				
				if(streamInterface != null) {
					MCSLogger.log(TAG, "startAudioStream: created WLAudioStream");
					newStream.setStreamInterface(streamInterface);
				}
				else {
					// failed to create audio stream
					newStream = null;
				}
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "startAudioStream:" + e.getLocalizedMessage());
				newStream = null;
				e.printStackTrace();
			}
		}
		else {
			MCSLogger.log(TAG, "interface to WLAudioManager is null!");
		}
		
		// null when the service interface is missing or when the service returned no stream.
		return newStream;
	}
	
	/**
	 * Requests focus for an audio stream.
	 * Must be issued after startAudioStream and before any other audio play call
	 * @param stream streamInterface previously obtained from startAudioStream()
	 * @return audio focus state
	 * @throws IllegalArgumentException if stream is null
	 */
	public EAudioFocusState requestAudioFocus(WLAudioStream stream) throws IllegalArgumentException {
		String appID = m_appID;
		// This is returned when not connected or when the remote call fails.
		EAudioFocusState theFocusState = EAudioFocusState.AF_Blocked_Permission;
		
		if(stream == null) {
			throw new IllegalArgumentException("requesting focus for null stream");
		}
		
		IWLAudioManager wlAudioManager = m_wlAudioManager;
		if(wlAudioManager != null) {
			try {
				theFocusState = wlAudioManager.requestAudioFocus(appID, stream.getInterface());
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "requestAudioFocus:" + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		else {
			MCSLogger.log(TAG, "interface to WLAudioManager is null!");
		}
		
		return theFocusState;
	}

	/**
	 * Release audio focus for an audio stream
	 * @param stream stream previously obtained from startAudioStream()
	 * @throws IllegalArgumentException if stream is null.
	 */
	public void abandonAudioFocus(WLAudioStream stream) throws IllegalArgumentException {
		String appId = m_appID;
		
		if(stream == null) {
			throw new IllegalArgumentException("requesting focus for null stream");
		}
		
		IWLAudioManager wlAudioManager = m_wlAudioManager;
		if(wlAudioManager != null) {
			try {
				wlAudioManager.abandonAudioFocus(appId, stream.getInterface());
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "abandonAudioFocus:" + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		else {
			MCSLogger.log(TAG, "interface to WLAudioManager is null!");
		}
		
		return;
	}
	
	/**
	 * Get current audio playback mode
	 * @return playback mode, AOT_None if not available
	 */
	public EAudioOutputType getAudioPlaybackMode() {
		// AOT_None is returned when not connected, when the call fails, or when the service
		// returns a null wrapper.
		EAudioOutputType playbackMode = EAudioOutputType.AOT_None;
		
		IWLAudioManager wlAudioManager = m_wlAudioManager;
		if(wlAudioManager != null) {
			try {
				EAudioOutputTypeWrapper wrapper = wlAudioManager.getAudioPlaybackMode();
				if(wrapper != null) {
					playbackMode = wrapper.getAudioOutputType();
				}
			} catch (RemoteException e) {
				MCSLogger.log(TAG, "getAudioPlaybackMode:" + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		else {
			MCSLogger.log(TAG, "interface to WLAudioManager is null!");
		}
		
		return playbackMode;
	}

	/**
	 * Get preroll for current audio connection.
	 */
	public int getPreroll() {
		// 200 is returned when not connected, when the revision is below 1, or when the remote
		// call fails.
		int preroll = 200;
		try {
			// The revision is checked first so getPreroll is only called on services at revision 1
			// or higher; older services keep the default. This costs two remote calls.
			IWLAudioManager wlAudioManager = m_wlAudioManager;
			if (wlAudioManager != null && wlAudioManager.getInterfaceRevision() >= 1)
			{
				preroll = wlAudioManager.getPreroll();
			}
		} catch (RemoteException e) {
			MCSLogger.log(MCSLogger.eError, TAG, "getPreroll() RemoteException", e);
		}
		return preroll;
	}

	/**
	 * Get the Muxer offset for current audio connection.
	 */
	public int getMuxOffset() {
		// 0 is returned when not connected, when the revision is below 1, or when the remote call
		// fails.
		int muxOffset = 0;
		try {
			IWLAudioManager wlAudioManager = m_wlAudioManager;
			if (wlAudioManager != null && wlAudioManager.getInterfaceRevision() >= 1)
			{
				muxOffset = wlAudioManager.getMuxOffset();
			}
		} catch (RemoteException e) {
			MCSLogger.log(MCSLogger.eError, TAG, "getMuxOffset() RemoteException", e);
		}
		return muxOffset;
	}
}

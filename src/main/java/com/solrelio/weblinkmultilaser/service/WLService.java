/*
 * Runs as the Android service that sets up logging, the service managers and the shared
 * WLServiceImpl singleton when created, and hands out a different binder for each bind action. The
 * three inner binder stubs forward every call to m_impl. They rely on onCreate having set it, and
 * onDestroy clears it again. The inner keyboard manager registers the fixed set of on-screen
 * keyboards once per process. Teardown stops the implementation first, then the two service
 * managers, and unregisters the logger last.
 */
package com.solrelio.weblinkmultilaser.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbAccessory;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.solrelio.mcs.logger.IMCSLogHandler;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.LoggerAndroid;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IClientActionRequestManager;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.service.interfaces.IWLApp;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;
import com.solrelio.weblink.service.interfaces.IWLService;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionHandler;
import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionNotification;
import com.solrelio.weblink.service.interfaces.WLAppInfoParcelable;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblinkmultilaser.audio.WLAudioManager_Private;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboardManager;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_ArabicIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_EnglishIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_GermanIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_HebrewIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_IndonesianIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_PortugueseIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_RussianIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_SpanishIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_ThaiIME;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboard_UkrainianIME;
import com.solrelio.wlappservices.SecureServiceManager;
import com.solrelio.wlappservices.ServiceDispatcher;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlappservices.WLAppDispatcherServiceImpl;
import com.solrelio.wlappservices.WLAppsServiceManagerImpl;

public final class WLService extends Service
{
    /**
     * Log tag passed to every MCSLogger call in this class.
     */
    private static final String TAG = "WLService";
    /**
     * Retry bound handed to m_impl.activateApplication by the private binder's
     * activateApplication.
     */
    static final int MAX_APP_ACTIVATE_RETRY_COUNT = 20;
	
    /**
     * Kept so the same logger instance registered in onCreate can be unregistered in onDestroy.
     */
    private IMCSLogHandler m_logger;  
    /**
     * Singleton fetched in onCreate and set to null in onDestroy; each binder stub delegates to
     * it.
     */
    private WLServiceImpl m_impl;
    
    // Public interface, it will be returned to clients(apps) when requesting "com.solrelio.weblink.service.interfaces.IWLService"
    private final WLServicePublicImpl m_publicInterface = new WLServicePublicImpl();
    /**
     * Binder returned for the IWLServicePrivate bind action.
     */
    private final WLServicePrivateImpl m_privateInterface = new WLServicePrivateImpl();
    /**
     * Binder returned for the IWLVirtualConnectionHandler bind action.
     */
    private final WLVirtualConnectionHandlerStub m_virtConnHandler = new WLVirtualConnectionHandlerStub();
    /**
     * Binder returned for the IWLAppsServiceManager bind action.
     */
    private final WLAppsServiceManagerImpl m_appsServiceManager = new WLAppsServiceManagerImpl();
    /**
     * Taken from m_impl in onCreate rather than built here, so it stays null until onCreate has
     * run.
     */
    private WLDisplayNotificationManager m_notificationManager;
    /**
     * Serves two bind actions: the manager itself for IWLVehicleDataReceiver and its
     * getVehicleInfo() result for IWLVehicleInfo.
     */
    private WLVehicleInfoManager m_vehicleInfoManager = new WLVehicleInfoManager();

	/** interface versions **/
    
    public static final int IWLSERVICEPRIVATE_INTERFACE_REVISION_3 = 3;
    /**
     * Earlier private-interface revisions; the private binder's getInterfaceRevision reports
     * revision 3.
     */
    public static final int IWLSERVICEPRIVATE_INTERFACE_REVISION_2 = 2;
    public static final int IWLSERVICEPRIVATE_INTERFACE_REVISION_1 = 1;
	    
    @Override
	public void onCreate() 
    {
		super.onCreate();
        // Must be fetched before the keyboard manager is created, because createInstance takes the
        // implementation as its handler.
        m_impl = WLServiceImpl.getInstance();
		
		// Initialize the keyboard manager
        WLKeyboardManagerImpl.createInstance(m_impl);
        
        // The notification manager is owned by the implementation; this field only caches it for
        // onBind.
        m_notificationManager = m_impl.getNotificationManager();

        // Initialize logging
        m_logger = new LoggerAndroid();
        // Registered before any log call in this method, so the creation message and later
        // messages reach the Android logger.
        MCSLogger.registerLogger(m_logger);
        
        // A debug build enables every level (eAll); otherwise the level is set to 0.
        if(WLServiceSettings.instance.isDebug())
        {
            MCSLogger.setLogLevel(MCSLogger.eAll);
        }
        else
        {
            MCSLogger.setLogLevel(0);
        }
        
        MCSLogger.log(MCSLogger.eDebug, TAG, "The WLService was created.");

        // Initialize the service manager
        ServiceManager.getInstance().init(this);
        
        // Initialize the secure service manager
        ServiceDispatcher serviceDispatcher = new ServiceDispatcher(ServiceDispatcher.ServiceDispatcherType.WLMaster, this);
        // The secure service manager gets a dispatcher of type WLMaster bound to this service as
        // its context.
        SecureServiceManager.getInstance().initMasterServiceManager(serviceDispatcher, this);
        
        // Implementation init runs last, after logging and both service managers are ready.
        m_impl.init(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Logged without an explicit level, unlike the eDebug messages in onCreate and onDestroy.
        MCSLogger.log(TAG, "onStartCommand(): ");
        
        // Guards against a start command arriving after onDestroy has cleared m_impl.
        if(m_impl != null)
        {
            m_impl.onStartCommand();
        }
        
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }


	@Override
	public void onDestroy() 
	{
        // Logged before teardown, while the logger is still registered.
        MCSLogger.log(MCSLogger.eDebug, TAG, "The WLService was destroyed.");
        // The implementation is terminated before the service managers it was initialised after,
        // roughly reversing onCreate's order.
        m_impl.terminate();
        m_impl = null;

        // terminate the secure service manager
        SecureServiceManager.getInstance().terminate();
        
        //Terminate the service manager
        ServiceManager.getInstance().terminate();
        
        // Unregistered after all termination steps so anything they log is still delivered.
        MCSLogger.unregisterLogger(m_logger);
        m_logger = null;
        
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{		
		 MCSLogger.log(TAG, "onTaskRemoved(): ");

		 // An active app of -1 means no app is active, as the check below relies on.
		 int activeApp = m_impl.getActiveApp();
		 // May be null; the condition below tests for that before comparing.
		 String activeAppName = m_impl.getApplicationName(activeApp);

		    // stop the service when no app is active or when this package is the active app
		    if (activeApp == -1 || (activeAppName != null && activeAppName.equals(getApplicationContext().getPackageName()))) {
		        // Removes the foreground state and its notification before stopping the service,
		        // so the service ends when its own package is active or nothing is. Another active
		        // app keeps it running.
		        stopForeground(true);
		        stopSelf();
		    }
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MCSLogger.log(TAG, "onUnbind(): ");
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The bind action alone selects the binder; extras and data in the intent are ignored.
		String action = intent.getAction();
		IBinder result = null;
		 
		MCSLogger.log(MCSLogger.eDebug, TAG, "Service onBind() called, Action: " + action);
		
		// Three actions are matched against the interface class names and the rest against literal
		// fully qualified names. For example, an action equal to the IWLServicePrivate class name
		// returns m_privateInterface.
		if(IWLService.class.getName().equals(action))
		{
			result = m_publicInterface;
		}
		else if(IWLServicePrivate.class.getName().equals(action))
		{			
			result = m_privateInterface;
		}
		else if(IWLVirtualConnectionHandler.class.getName().equals(action))
		{
			result = m_virtConnHandler;
		}
		else if("com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager".equals(action))
		{
			result = m_notificationManager;
		}
		else if("com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver".equals(action))
        {
            result = m_vehicleInfoManager;
        }
		else if("com.solrelio.weblink.service.interfaces.IWLVehicleInfo".equals(action))
        {
            // Returns the vehicle-info object held by the manager, not the manager itself.
            result = m_vehicleInfoManager.getVehicleInfo();
        }
		else if("com.solrelio.weblink.service.interfaces.IWLAppsServiceManager".equals(action))
		{
			result = m_appsServiceManager;
		}
		else if("com.solrelio.weblink.service.interfaces.IWLAppDispatcherService".equals(action))
		{	    	
			result = WLAppDispatcherServiceImpl.instance();
		}
		else if("com.solrelio.weblink.service.interfaces.IWLSpeechRecognition".equals(action))
		{
			result = WLSRManager_Private.getInstance();
		}
		else if("com.solrelio.weblink.service.interfaces.IWLSpeechRecognitionPrivate".equals(action))
		{
			// The private speech-recognition action returns the simulator, while the public action
			// returns the real instance.
			result = WLSRManager_Private.getSimulator();
		}
		else if("com.solrelio.weblink.service.interfaces.IWLAudioManager".equals(action))
		{
		    // Public and private audio actions return two different stubs of the same audio
		    // manager singleton.
		    result = WLAudioManager_Private.getInstance().getPublicStub();
		}
		else if("com.solrelio.weblink.service.interfaces.IWLAudioManagerPrivate".equals(action))
        {
            result = WLAudioManager_Private.getInstance().getPrivateStub();
        }
		else if("com.solrelio.weblink.service.interfaces.IWLDriverDistractionService".equals(action))
        {
		    result = DriverDistractionManager_Private.getInstance();
        }
		else
		{
			// An unmatched action falls through with result still null, so the binding client
			// receives no binder.
			MCSLogger.log(MCSLogger.eDebug, TAG, "OnBind() ERROR did not match intent");
		}
		
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Forwarded after the framework's own handling so the implementation sees the new
		// configuration.
		m_impl.onConfigurationChanged(newConfig);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// INNER CLASSES

	private static class WLKeyboardManagerImpl extends WLKeyboardManager
	{
		/**
		 * Registers one client-side default entry with a null class and no language code, then one
		 * keyboard per language. Each call gives the keyboard class, display name, ID and a
		 * three-letter language code.
		 */
		private WLKeyboardManagerImpl(WLServiceImpl serviceHandler)
		{
			super(serviceHandler);
			registerKeyboard(null,                     "Client side", "defaultID",          null, null);
			registerKeyboard(WLKeyboard_EnglishIME.class,    "English",    "EnglishIME",    "eng", null);
			registerKeyboard(WLKeyboard_GermanIME.class,     "German",     "GermanIME",     "deu", null);
			registerKeyboard(WLKeyboard_HebrewIME.class,     "Hebrew",     "HebrewIME",     "heb", null);
			registerKeyboard(WLKeyboard_SpanishIME.class,    "Spanish",    "SpanishIME",    "spa", null);
			registerKeyboard(WLKeyboard_PortugueseIME.class, "Portuguese", "PortugueseIME", "por", null);
			registerKeyboard(WLKeyboard_ArabicIME.class,     "Arabic",     "ArabicIME",     "ara", null);
			registerKeyboard(WLKeyboard_ThaiIME.class,       "Thailand",   "ThaiIME",       "tha", null);
			registerKeyboard(WLKeyboard_IndonesianIME.class, "Indonesian", "IndonesianIME", "ind", null);
			registerKeyboard(WLKeyboard_RussianIME.class,    "Russian",    "RussianIME",    "rus", null);
			registerKeyboard(WLKeyboard_UkrainianIME.class,  "Ukrainian",  "UkrainianIME",  "ukr", null);
		}
		
		/**
		 * Builds a keyboard manager only when none exists yet. A repeated onCreate in the same
		 * process therefore keeps the first instance and its handler.
		 */
		static public void createInstance(WLServiceImpl serviceHandler)
		{
			if (getInstance() == null)
				new WLKeyboardManagerImpl(serviceHandler);
		}
	}
	
	// Implementation of the binder class which is publicly available 
	private class WLServicePublicImpl extends IWLService.Stub
	{
	    // The version of the IWLService interface implemented by the service. This value
	    // will be returned to clients calling the getInterfaceRevision() method
	    private static final int IWLSERVICE_SERVICE_REVISION = 1;
	    
		/**
		 * Takes the same path as registerWLApplication but passes empty strings for url, bundle
		 * and version.
		 */
		@Override
		public IWLApp registerApplication(IWLAppNotification appNotification,
				String packageName, int pid, String appName)
				throws RemoteException
		{
			return m_impl.registerApplication(appNotification, packageName, pid, appName, "", "", "");
		}

		@Override
		public void unregisterApplication(IWLAppNotification appNotification)
				throws RemoteException {
			m_impl.unregisterApplication(appNotification);
		}

		@Override
		public int getClientFeatures() throws RemoteException {
			return m_impl.getClientFeatures();
		}

		@Override
		public String getClientFeaturesString() throws RemoteException {
			return m_impl.getClientFeaturesString();
		}
		
		@Override
        public int getRenderBackgroundColor() throws RemoteException
        {
            return m_impl.getRenderBackgroundColor();
        }
		
		@Override
		public String getHomeAppID() throws RemoteException 
		{
			// Answered from the service settings' home scheme rather than from the implementation.
			return WLServiceSettings.instance.getHomeScheme();
		}

		@Override
		public IWLApp registerWLApplication(IWLAppNotification appNotification,
				String packageName, int pid, String appName, 
				String url, String bundle, String version)
				throws RemoteException 
		{
			// Full registration form; all seven values go straight to the implementation.
			return m_impl.registerApplication(appNotification, packageName, pid, appName, url, bundle, version);
		}
        
		@Override
        public void showWaitIndicator(boolean show) throws RemoteException
        {
        }

        @Override
        public int getInterfaceRevision() throws RemoteException
        {   
            // Fixed revision 1 of the public interface.
            return IWLSERVICE_SERVICE_REVISION;
        }
	};
	
	private class WLServicePrivateImpl extends IWLServicePrivate.Stub
	{
		
		@Override
		public boolean startWLServer() throws RemoteException
		{
			return m_impl.startWLServer();
		}

		@Override
		public void stopWLServer() throws RemoteException 
		{
			m_impl.stopWLServer();
		}

		@Override
		public boolean isWLServerStarted() throws RemoteException
		{
			return m_impl.isWLServerStarted();
		}

		@Override
		public void setProperty(String name, String value)
				throws RemoteException 
		{
			m_impl.setProperty(name, value);
		}

		@Override
		public void setListener(IWLServicePrivateNotification listener)
				throws RemoteException
		{
			m_impl.setListener(listener);
		}
		
		@Override
		public void activateApplication(int pid) throws RemoteException
		{
		    // The request time in uptime milliseconds is logged and passed to the implementation
		    // together with MAX_APP_ACTIVATE_RETRY_COUNT.
		    long ts = SystemClock.uptimeMillis();
		    MCSLogger.log(TAG, "activateApplication: activate" + pid + " @" + ts);
			m_impl.activateApplication(pid, ts, MAX_APP_ACTIVATE_RETRY_COUNT);
		}

		@Override
		public int getActiveApp() throws RemoteException
		{
			return m_impl.getActiveApp();
		}

		@Override
		public String getApplicationName(int pid) throws RemoteException 
		{
			return m_impl.getApplicationName(pid);
		}

		@Override
		public String getApplicationID(int pid) throws RemoteException 
		{
			return m_impl.getApplicationID(pid);
		}

		@Override
		public void setPermissionManager(IPermissionManager permissionManager) throws RemoteException 
		{
			m_impl.setPermissionManager(permissionManager);			
		}

		@Override
		public void setAnalyticsManager(IAnalyticsManager analyticsManager) throws RemoteException {
			m_impl.setAnalyticsManager(analyticsManager);			
		}
		
		@Override
        public IClientActionRequestManager getClientActionRequestManager() throws RemoteException
        {
		    return m_impl.getClientActionRequestManager();
        }

		@Override
		public void onAccessibilityServiceDisconnected(String serviceName) throws RemoteException{
			m_impl.onAccessibilityServiceDisconnected(serviceName);
		}

		@Override
		public void setNotificationListenerService(IWLNotificationListenerService notificationListenerService) throws RemoteException {
			m_impl.setNotificationListenerService(notificationListenerService);
		}
		
		@Override
        public int[] getRegisteredApps() throws RemoteException
        {
		    return m_impl.getRegisteredApps();
        }
		
		@Override
        public IWLKeyboardManager getKeyboardManager() throws RemoteException
        {
            // Returns the static keyboard-manager singleton created in onCreate, not an object
            // owned by m_impl.
            return WLKeyboardManager.getInstance();
        }
		
		@Override
        public void setVoiceRecognitionVisible(boolean isVisible) throws RemoteException
        {
		    // Visibility is stored in the voice-recognition display singleton, bypassing m_impl.
		    VoiceRecognitionDisplayManager.getInstance().setIsDisplayed(isVisible);
        }

		@Override
		public void setShowLoadingScreen(boolean showLoadingScreen) {
			m_impl.setShowLoadingScreen(showLoadingScreen);
		}
		
		@Override
		public String getPeerDeviceIdentity() {
			return m_impl.getPeerDeviceIdentity();
		}

		@Override
		public void setAppInfos(WLAppInfoParcelable[] appInfo) {
			m_impl.setAppInfos(appInfo);
		}

		@Override
		public void onAccessoryAttached(UsbAccessory accessory) {
			m_impl.onAccessoryAttached(accessory);
		}

		@Override
		public void setDisplayLoadingScreen(boolean displayLoadingScreen) {
			m_impl.setDisplayLoadingScreen(displayLoadingScreen);
		}

		@Override
		public void setIsHostForeground(boolean isForeground) throws RemoteException {
			{
				m_impl.setIsHostForeground(isForeground);
			}
		}

        @Override
        public void setRenderBackgroundColor(int color) throws RemoteException
        {
            m_impl.setRenderBackgroundColor(color);
        }
        
        @Override
        public boolean startAppMirroring(Intent intent) throws RemoteException
        {
            try
            {
                // An IllegalArgumentException from the implementation is rethrown as a
                // RemoteException with the same message, matching the method's declared exception.
                return m_impl.startAppMirroring(intent);              
            }
            catch (IllegalArgumentException ex)
            {
                throw new RemoteException(ex.getMessage());
            }
        }

        @Override
        public void stopAppMirroring() throws RemoteException
        {
            try
            {
                // Always passes true to the implementation's stopAppMirroring; argument errors are
                // converted to RemoteException as in startAppMirroring.
                m_impl.stopAppMirroring(true);              
            }
            catch (IllegalArgumentException ex)
            {
                throw new RemoteException(ex.getMessage());
            }            
        }

        @Override
        public boolean isAppMirroringStarted() throws RemoteException
        { 
            return m_impl.isAppMirroringStarted();
        }
        
        @Override
		public void setAccessibilityService(IWLAccessibilityService accessibilityService) throws RemoteException {
        	m_impl.setAccessibilityService(accessibilityService);			
		}

		@Override
		public boolean isWLClientConnected() {
			return m_impl.isWLClientConnected();
		}

        @Override
        public int getInterfaceRevision() throws RemoteException
        {
            // Reports revision 3, the highest of the revision constants.
            return IWLSERVICEPRIVATE_INTERFACE_REVISION_3;
        }
	}
	
	/**
	 * Forwards listener registration and the per-address-pair data transfer and close calls to the
	 * implementation unchanged.
	 */
	private class WLVirtualConnectionHandlerStub extends IWLVirtualConnectionHandler.Stub
	{

		@Override
		public void registerNotification(IWLVirtualConnectionNotification notification) throws RemoteException 
		{
			m_impl.registerNotification(notification);
		}

		@Override
		public void unregisterNotification(IWLVirtualConnectionNotification notification) throws RemoteException 
		{
			m_impl.unregisterNotification(notification);	
		}

		@Override
		public boolean sendVirtualConnectionData(byte[] fromAddr, byte[] toAddr, byte[] data) throws RemoteException
		{
			// Returns the implementation's success flag for sending data from fromAddr to toAddr.
			return m_impl.sendVirtualConnectionData(fromAddr, toAddr, data);
		}

		@Override
		public void closeVirtualConnection(byte[] fromAddr, byte[] toAddr) throws RemoteException
		{
			// Closes the virtual connection identified by the from/to address pair.
			m_impl.closeVirtualConnection(fromAddr, toAddr);
		}
	}
}

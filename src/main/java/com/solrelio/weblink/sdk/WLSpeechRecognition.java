package com.solrelio.weblink.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblink.utils.IServiceHandlerNotification;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager;
import com.solrelio.wlsrmanager.interfaces.WLSpeechContext;
import com.solrelio.wlsrmanager.interfaces.WLSpeechGrammar;

import java.util.HashMap;

/**
 * WLSpeechRecognition class is provided to the OEM as extension of the WebLink SDK.
 */
public class WLSpeechRecognition {
	private static WLSpeechRecognition m_instance = null;  
    private IWLSRManager m_srManager;
    private boolean m_isEnabled = false;
   	 
    private HashMap<IWLSpeechRecognitionListener, WLSpeechNotificationServiceBridge> m_bridges =
            new HashMap<IWLSpeechRecognitionListener, WLSpeechNotificationServiceBridge>();
   
    public interface IAppIDProvider {
       
        public String getAppID();
    }
 
    public static WLSpeechRecognition getInstance() {
        if (m_instance == null)
            m_instance = new WLSpeechRecognition();
        return m_instance;
    }
 
 	protected final String getAppID() {
        return m_appIDProvider.getAppID();
    }
 
    private final IAppIDProvider m_defaultAppIDProvider  =
    		new IAppIDProvider() {
        		public String getAppID() {
        			return AppUtils.getAppPackageID(WEBLINK.getInstance().getContext());
        		}
    	};
    	
    /**
     * The default provider uses the package ID of the WEBLINK context.
     */
    private IAppIDProvider m_appIDProvider = m_defaultAppIDProvider;
     
    /*
     * @description Set an alternative method for getting AppID
     */
    protected final static void setAppIDProvider(IAppIDProvider provider) {
        // Package.toString() returns "package " followed by the name. Only providers in
        // com.solrelio packages are accepted; any other provider resets to the default.
        if (provider.getClass().getPackage().toString().startsWith("package com.solrelio"))
            getInstance().m_appIDProvider = provider;
        else
            getInstance().m_appIDProvider = getInstance().m_defaultAppIDProvider;
    }
	
	/**
	 * This method enables speech recognition. The Embedded Android system will
	 * handle microphone streaming. The returned value is notification from the
	 * method. If the returned value is false, it means there is an error in
	 * activating the speech recognition. If the returned value is true, it
	 * means that no error is detected so far, but the microphone might have not
	 * been activated yet.
	 */
    public boolean activate() {
        // Every call returns a failure value or does nothing while m_srManager is null. That is
        // the case until the service-ready notification arrives, and again after the service is
        // lost.
        if (m_srManager == null) {
            return false;
        }

        try {
            return m_srManager.activate(getAppID());

        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
	 * This method disables speech recognition. The returned value is
	 * notification from the method. If the returned value is false, it means
	 * there is an error in deactivating the speech recognition. If the method
	 * return’s value is true, it means that no error is detected so far, but
	 * the microphone might have not been disabled.
	 */
    public boolean deactivate() {
        if (m_srManager == null) {
            return false;
        }
 
        try {
            return m_srManager.deactivate(getAppID());
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
 
    /**
	 * Query the current status of the speech recognition system.
	 */
    public boolean isActive() {
        if (m_srManager == null) {
            return false;
        }
 
        // A remote failure is reported as not active.
        boolean result = false;
 
        try {
            result = m_srManager.isActive(getAppID());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
 
        return result;
    }
 
    /**
	 * Registers the listener for speech recognition notifications
	 */
    public void registerRecognizedNotifications(final IWLSpeechRecognitionListener listener) {
        // Resolved before the null checks, so the provider is queried even when the listener is
        // null.
        String appID = getAppID();
         
        if ((listener == null) || (m_srManager == null) || (appID == null)) {
            return;
        }
        // One bridge per listener, and it registers with the service in its constructor.
        // Registering the same listener again replaces the map entry and unregisters the
        // earlier bridge.
        WLSpeechNotificationServiceBridge previous =
                m_bridges.put(listener, new WLSpeechNotificationServiceBridge(m_srManager, appID, listener));
        if (previous != null) {
            previous.unregister();
        }
    }
 
    /**
	 * Unregisters the listener for receiving speech recognition notifications
	 */
    public void unregisterRecognizedNotifications(IWLSpeechRecognitionListener listener) {
        if (listener == null) {
            return;
        }
        // The entry is removed before the remote unregister. If that call fails, the bridge is no
        // longer tracked here.
        WLSpeechNotificationServiceBridge serviceBridge = m_bridges.remove(listener);
        if (serviceBridge != null) {
            serviceBridge.unregister();
        }
    }
 
    /**
	 * Adds a grammar to the speech recognition system.
	 * 
	 * The WLSRManager will handle the registered grammars by using "match all"
	 * technique. If speech recognition system gets recognized text by the
	 * speech engine, it will check if the speech text can be translated using
	 * the registered grammars. If the text can be translated to an intent then
	 * the text is such that it will trigger the onIntentRecognized notification
	 * of the SpeechReconisionListeners. If the text cannot be translated to any
	 * of the registered grammars, this means that it is free recognition and
	 * all registered listeners will be notified via OnFreeSpeechRecognized
	 * notification.
	 * 
	 * Return action ID, or -1 on failure.
	 * 
	 * Note: this action is synchronous.
	 * 
	 * SR manager supports compound grammars where the rules are defined as
	 * xml-based: <grammar version="1.0" xmlns="http://www.w3.org/2001/06/grammar"
	 * xml:lang="en-US" mode="voice" root="TopRule" tag-format="semantics/1.0">
	 * <rule id="TopRule"><ruleref uri="#call_someone_by_name"/></rule> <rule
	 * id="call_someone_by_name"> <item>call</item><tag>out.action="call";</tag>
	 * <item repeat="0-1"><ruleref uri="#And"/></item> <item
	 * repeat="1-1"><ruleref uri="#PersonName"/></item> </rule> <rule id="And">
	 * <item>and</item> </rule> <rule id="PersonName"> <one-of>
	 * <item>mark<tag>out.personName="mark";</tag></item>
	 * <item>michael<tag>out.personName="michael";</tag></item>
	 * <item>john<tag>out.personName="john";</tag></item> </one-of> </rule>
	 * </grammar>
	 */
    public int addGrammar(WLSpeechGrammar grammar) {
        if ((grammar == null) || (m_srManager == null)) {
            return -1;
        }
 
        // -1 covers both a missing service and a failed remote call, so callers cannot tell them
        // apart.
        int actionID = -1;
        try {
            actionID = m_srManager.addGrammar(grammar, getAppID());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
 
        return actionID;
    }
 
    /**
	 * Removes a grammar from the speech recognition system. If this was the
	 * latestly added grammar, the removal of the grammar will cause SR Manager
	 * to get the currently available grammars for this application from SL
	 * Manager and register them at the speech recognition engine.
	 * 
	 * Note: this action is synchronous.
	 */
    public void removeGrammar(int grammarID) {
        if (m_srManager == null) {
            return;
        }
 
        try {
            m_srManager.removeGrammar(grammarID, getAppID());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
 
    /**
	 * Removes all grammars from the speech recognition system. If there were
	 * grammars registered by the current application, the removal of all
	 * grammar will cause speech recogition system to check SL Manager and to
	 * get the currently available grammars. This operation is synchronous.
	 * Returns true if the clear request succeeded, false otherwise.
	 */
    public boolean clearGrammars() 
    {
        if (m_srManager == null) {
            return false;
        }
       
        try {
            m_srManager.clearGrammar(getAppID());
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
		return m_isEnabled;
    }
    
    /**
	 * Adds a custom context to the speech recognition system. All contexts are
	 * converted in an internal grammar and have root rule ’com’. Since such a
	 * rule has to be included in compound rule (otherwise top rule is missing
	 * and speech recognition engine raises an error), the context as speech
	 * rule appears as the following grammar: <rule id=”context”> <one-of>
	 * <item>item0<tag>out=”key0”</tag></item> … <item>item<tag>out=”key”</tag></item>
	 * </one-of></rule> This operation is synchronous. In order to further
	 * clarify this concept, we can consider the next example. Custom context
	 * object is the next …WLSpeechContext context = new WLSpeechContext();
	 * …context.addText(“Bird”, “bAr”);context.addText(“Bear”, “bEr”); ….
	 * When addContext is called by the current application, a new builtin-in
	 * rule will be added by “addBulteinRule” method. The grammar we talk of has
	 * the root id “com” and the rest of the rule is as follows: rule> <one-of>
	 * <item>Bird<tag>out=”bAr”</tag></item>
	 * <item>Bear<tag>out=”bEr”</tag></item> </one-of></rule> The complete
	 * grammar that comes just before top grammar has the json format for the
	 * above example: { "grammar": [{ "root": "com", "id": "pm1", "rules": [{
	 * "rhs": [{ "cat": "Bird" }, { "tag": "out=\"bAr\"" }], "lhs": "com" },{
	 * "rhs": [{ "cat": "Bear" }, { "tag": "out=\"bEr\"" }], "lhs": "com" }] }]
	 * }
	 */
 
    public void addContext(WLSpeechContext context) 
    {
        if ((context == null) || (m_srManager == null)) 
        {
                return;
        }
       
        try {
            m_srManager.addContext(context, getAppID());
        } catch (RemoteException e) 
        {
            e.printStackTrace();
        }
 	} 
    /**
	 * Removes a custom context from the speech recognition system. If there is
	 * no context to be removed, the operation has no effect on the speech
	 * recognition system. This operation is synchronous.
	 */
    public void removeContext(WLSpeechContext context)
    {
        if ((context == null) || (m_srManager == null)) 
        {
                return;
        }
       
        try {
            m_srManager.removeContext(context, getAppID());
        } catch (RemoteException e) 
        {
            e.printStackTrace();
        }
 
	}
    /**
	 * Removes all custom contexts registered by the current application from
	 * the speech recognition system. This operation is synchronous.
	 */
    public void clearContext()
    {
        if (m_srManager == null) 
        {
                return;
        }
        try {
            m_srManager.clearContext(getAppID());
        } catch (RemoteException e) 
        {
            e.printStackTrace();
        }

	} 
    /**
     * Only subscribes. m_srManager is set later, once the SPEECH_RECOGNITION service reports
     * ready.
     */
    void init() 
    {

        ServiceHandler.getInstance().registerNotification(m_notification);
    }
 
    /**
	 * Catches the SR Manager service connected event
	 */
    private final IServiceHandlerNotification m_notification = new IServiceHandlerNotification() 
    {
        public void onWLServiceReady(EServiceInterface serviceInterface) 
        {
            if (serviceInterface == EServiceInterface.SPEECH_RECOGNITION) 
            {
                IBinder srManagerIBinder = ServiceHandler.getInstance().getService(EServiceInterface.SPEECH_RECOGNITION);
                // A null binder leaves any previous m_srManager in place.
                if (srManagerIBinder != null) {
                    m_srManager = IWLSRManager.Stub.asInterface(srManagerIBinder);
                }
            }
        }
 
        public void onWLServiceLost(EServiceInterface serviceInterface) 
        {
            if (serviceInterface == EServiceInterface.SPEECH_RECOGNITION) 
            {
                // Existing bridges are not cleared and keep the manager reference they were
                // created with.
                m_srManager = null;
            }
        }
 
        public void onWLServiceError(EServiceInterface serviceInterface)
        {
            // Errors are ignored, and m_srManager keeps its current value.
            if (serviceInterface == EServiceInterface.SPEECH_RECOGNITION) 
            {
            }
        }
   };
}

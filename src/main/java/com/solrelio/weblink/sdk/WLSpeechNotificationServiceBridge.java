package com.solrelio.weblink.sdk;

import android.os.RemoteException;

import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager;
import com.solrelio.wlsrmanager.interfaces.IWLSpeechRecognitionListenerService;

/**
 * WLSpeechNotificationServiceBridge is a class which bridges the
 * WLSpeechRecognitionListener to WEBLINK service.
 */
class WLSpeechNotificationServiceBridge  {
   //AIDL implmentation for receiving notifications from WEBLINK service.
   private IWLSpeechRecognitionListenerService.Stub m_serviceListener;
   //AIDL interface of WEBLINK service handling speech recognition processing
   private IWLSRManager m_srmanager;
   private String m_appID;

 /**
  * @description Creates the bridge and registers the listener with WEBLINK service.
  */
   
   public WLSpeechNotificationServiceBridge (IWLSRManager srManagger, 
                                              String appID, 
                                              final IWLSpeechRecognitionListener listener) 
   {      
      m_srmanager = srManagger;
      m_appID = appID;
		    
      // The fields are assigned before the checks. A null argument throws before any stub is
      // created or registered.
      if ( m_srmanager == null) {
         throw new NullPointerException("SRManager cannot be null");
      }
      
      if ( m_appID == null) {
         throw new NullPointerException("AppID cannot be null");
      }
      
      // Each callback is forwarded unchanged to the listener, on whatever thread the service
      // delivers it.
      m_serviceListener = new IWLSpeechRecognitionListenerService.Stub() {
    	  public void onIntentRecognized(SpeechIntent intent, double confidence) throws RemoteException {
    		  listener.onIntentRecognized(intent, confidence);
    	  }
    	  		  
    	  public void OnFreeSpeechRecognized(String text) throws RemoteException {
    		  listener.OnFreeSpeechRecognized(text);
    	  }
      };
     
      // A failed registration is only logged. The object is still constructed, and unregister()
      // will still try to remove the stub.
      try {
         m_srmanager.registerRecognizedNotification(m_serviceListener, m_appID);
      } catch (RemoteException e) {
     	 
         e.printStackTrace();
      }
   }
   
   /**
    * @description Public unregister method of preinstantiated components, 
    * unregisters listener for a recognized notification with WEBLINK service.
    */
   public void unregister()
   {
      // A second call after a successful unregister does nothing, because the stub reference is
      // cleared.
      if(m_serviceListener != null && m_srmanager != null) {
         try {
            m_srmanager.unregisterRecognizedNotification(m_serviceListener, m_appID);
            // Cleared only after the remote call succeeds, so a failed unregister can be retried.
            m_serviceListener = null;
         } catch (RemoteException e) {
           
            e.printStackTrace();
         }
      }  
   }
}

/*
 * Lazily created singleton that owns three service handlers and an optional UI handler. init
 * registers each handler with ServiceManager under its name and protocols once. terminate
 * unregisters them and allows init to run again.
 */
package com.solrelio.mapsplugin.service.wlappservice;

import com.solrelio.wlappservices.IServiceHandler;
import com.solrelio.wlappservices.ServiceManager;

import java.util.ArrayList;
import java.util.List;

public class WLAppServiceManager {
	
	private static WLAppServiceManager m_instance;
	
	/**
	 * Static, but refilled with new handler instances by the constructor.
	 */
	private static List<IServiceHandler> m_services;
	private boolean m_isInitialized = false;
	
	private IWLAppServiceUIHandler m_uiHandler;
	
	private WLAppServiceManager(){
		m_services = new ArrayList<>();
		m_services.add(new DestinationSearchService());
		m_services.add(new GuidanceService());
		m_services.add(new RoutingService());
	}
	
	public static WLAppServiceManager getInstance(){
		// The instance is created on the first call and reused afterwards.
		if(m_instance == null){
			m_instance = new WLAppServiceManager();
		}
		return m_instance;
	}
	
	public void init(){
		// Repeated calls do nothing until terminate clears the flag.
		if(m_isInitialized){
			return;
		}
		
		m_isInitialized = true;
		
		for(IServiceHandler sh : m_services){
			// The cast throws ClassCastException for any handler that does not also implement
			// IWLAppService.
			IWLAppService service = (IWLAppService)sh;
			if(service != null){
				ServiceManager.getInstance().registerService(service.getName(), service.getProtocols(), sh);
	    	}
		}
	}
	
	public void setUIHandler(IWLAppServiceUIHandler uiHandler){
		// Read by DestinationSearchService on POST searches, so it must be set before such
		// requests arrive.
		m_uiHandler = uiHandler;
	}
	
	public IWLAppServiceUIHandler getUIHandler(){
		return m_uiHandler;
	}
	
	public void terminate(){
		m_isInitialized = false;
		
		for(IServiceHandler sh : m_services){
			IWLAppService service = (IWLAppService)sh;
			if(service != null){
	    		ServiceManager.getInstance().unregisterService(service.getName(), sh);
	    	}
		}	
	}
	
}

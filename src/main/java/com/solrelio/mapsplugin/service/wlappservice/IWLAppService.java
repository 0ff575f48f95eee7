package com.solrelio.mapsplugin.service.wlappservice;

import java.util.List;

/**
 * A service offered to client apps: its registry name, provider, resource path and the protocols
 * it is registered under.
 */
public interface IWLAppService {
	String getName();
	String getProviderName();
	String getResourcePath();
	List<String> getProtocols();
}

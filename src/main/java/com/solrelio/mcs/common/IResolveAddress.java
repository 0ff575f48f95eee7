package com.solrelio.mcs.common;

/**
 * Resolves host names; the answer comes through IResolveAddressCompletedNotification with the
 * request id returned here.
 */
public interface IResolveAddress {
	int SendResolveAddressRequest(String hostName);

	void RegisterNotification(IResolveAddressCompletedNotification notification);

	void UnregisterNotification(IResolveAddressCompletedNotification notification);
}

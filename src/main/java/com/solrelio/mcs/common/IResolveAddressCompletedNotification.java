package com.solrelio.mcs.common;

public interface IResolveAddressCompletedNotification {
	/**
	 * address is null when the name could not be resolved.
	 */
	void OnResolveAddressCompleted(int requestID, String hostName, IMCSConnectionAddress address);
}

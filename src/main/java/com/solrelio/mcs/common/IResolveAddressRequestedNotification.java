package com.solrelio.mcs.common;

/**
 * Marks a layer that answers the address lookups of a multiplexing layer.
 */
public interface IResolveAddressRequestedNotification {
}

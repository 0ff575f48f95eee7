package com.solrelio.wlappservices;

/**
 * Receives the results of one search for services.
 */
public interface IServiceDiscoveryNotification
{
    /**
     * Called once per service found; returning false ends the search. No flags are defined yet,
     * so flags is 0.
     */
    boolean onServiceFound(ServiceProxy service, int flags);

    /**
     * Ends every search that did not fail, with the number of services reported.
     */
    void onServiceDiscoveryCompleted(int numServicesFound);

    void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode error);
}

package com.solrelio.wlappservices;

/**
 * Receives the outcome of one service request.
 */
public interface IServiceResponseNotification
{
    void onResponseReceived(ServiceRequest request, ServiceResponse response);

    /**
     * The response is null when the failure carries no body.
     */
    void onRequestFailed(ServiceRequest request, EServiceErrorCode error, ServiceResponse response);
}

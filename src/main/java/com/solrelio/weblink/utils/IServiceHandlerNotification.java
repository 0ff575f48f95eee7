package com.solrelio.weblink.utils;

/**
 * Told by ServiceHandler when one of the service's binder interfaces is bound, fails to bind or is
 * lost.
 */
public interface IServiceHandlerNotification
{
    /**
     * The binder interfaces ServiceHandler binds, one per action the service answers.
     */
    enum EServiceInterface
    {
        SERVICE_PUBLIC,
        DISPLAY_NOTIFICATION_MANAGER,
        VEHICLE_DATA_RECEIVER,
        VEHICLE_INFO,
        SPEECH_RECOGNITION,
        VIRTUAL_CONNECTION_HANDLER,
        AUDIO_MANAGER,
        APPS_SERVICE_MANAGER,
        APP_DISPATCHER_SERVICE,
        DRIVER_DISTRACTION
    }

    void onWLServiceReady(EServiceInterface serviceInterface);

    void onWLServiceError(EServiceInterface serviceInterface);

    void onWLServiceLost(EServiceInterface serviceInterface);
}

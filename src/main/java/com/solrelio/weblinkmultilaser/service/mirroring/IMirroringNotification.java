package com.solrelio.weblinkmultilaser.service.mirroring;

/*
 * Used to detail possible Notifications that can be received during Mirroring
 */
public interface IMirroringNotification {
    /**
     * Invoked when mirroring starts.
     */
    void onMirroringStarted();

    /**
     * Invoked when mirroring stops.
     */
    void onMirroringStopped();


    /**
     * Invoked when mirroring is paused.
     */
    void onMirroringPaused();

    /**
     * Invoked when mirroring resumes after a pause.
     */
    void onMirroringResumed();
}

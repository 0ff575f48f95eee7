/*
 * Holds two timestamp queues, one for a video surface and one for an encoder surface, plus one
 * presentation timestamp. Only the presentation timestamp accessors lock this object, while each
 * queue locks itself.
 */
package com.solrelio.weblinkmultilaser.service;

public class VideoSyncManager {
	private static final String TAG = "VideoSyncManager";
	
    private VideoTimestampQueue m_videoSurfaceTimestampQueue = new VideoTimestampQueue();
    private VideoTimestampQueue m_encoderSurfaceTimestampQueue = new VideoTimestampQueue();
    /**
     * Starts at -1 until set. That is the same value VideoTimestampQueue.getVideoTimestamp treats
     * as keeping only the newest entry.
     */
    private long m_presentationTimestamp = -1;
    
    public VideoTimestampQueue getVideoSurfaceTimestampQueue() {
		return m_videoSurfaceTimestampQueue;
	}

	public VideoTimestampQueue getEncoderSurfaceTimestampQueue() {
		return m_encoderSurfaceTimestampQueue;
	}

	public synchronized long getPresentationTimestamp() {
		return m_presentationTimestamp;
	}

	public synchronized void setPresentationTimestamp(long val) {
		m_presentationTimestamp = val;
	}
}

/*
 * Records pairs of a video timestamp in microseconds and the millisecond mark at which it was
 * noted, in arrival order. Writers append with setVideoTimestamp. Readers ask getVideoTimestamp
 * which video timestamp applies at a presentation time, and that call also trims entries already
 * passed, so reading consumes the queue. Both methods lock the instance.
 */
package com.solrelio.weblinkmultilaser.service;

import java.util.LinkedList;
import java.util.List;

public class VideoTimestampQueue {
	private static final String TAG = "VideoTimestampQueue";
	private final boolean _D = false;
	
	private static class STimestamp
	{
	    final long m_videoTimestampUs;
	    final long m_videoTimestampMarkMs;
	    public STimestamp(long videoTimestampUs, long videoTimestampMarkMs) {
	        this.m_videoTimestampUs = videoTimestampUs;
	        this.m_videoTimestampMarkMs = videoTimestampMarkMs;
	    }
	    
	}
	
	private List<STimestamp> m_times;

	public VideoTimestampQueue()
	{
	    m_times = new LinkedList<STimestamp>();
	}
	
	public synchronized void setVideoTimestamp(long videoTimestampUs, long markMs) {
        // Only the newest entry is compared, so a value equal to an older, non-adjacent entry is
        // still appended.
        if (m_times.isEmpty() || m_times.get(m_times.size() - 1).m_videoTimestampUs != videoTimestampUs)
        {
            // ignore duplicate times
            m_times.add(new STimestamp(videoTimestampUs, markMs));
        }
    }

	public synchronized long getVideoTimestamp(long presentationTimeMs) {
        if (m_times.isEmpty() == false)
        {
            // At least one entry is always kept, so a reader gets the last known timestamp.
            // Example: marks 100, 200, 300 ms with timestamps 10, 20, 30 us and presentation time
            // 250. Entry 0 is dropped because 200 <= 250, the loop stops at 300 > 250, and 20 is
            // returned.
            while (m_times.size() > 1)
            {
                // drop timestamps already passed; if presentationTimeMs == -1
                // all entries except the last one are discarded
                if (presentationTimeMs == -1 || m_times.get(1).m_videoTimestampMarkMs <= presentationTimeMs)
                {
                    m_times.remove(0);
                }
                else
                {
                    break;
                }
            }
            
            return m_times.get(0).m_videoTimestampUs;
        } 

        // -1 signals that nothing has been recorded yet.
        return -1;
    }
}

/*
 * Throttles outgoing frames toward a target rate: each canSend call records the frame's size and
 * time in 60-slot ring buffers, measures the rate over entries from the last second, and decides
 * whether the frame may go. init sets the target and resets the ring position and sample count; a
 * target of zero or less lets every frame through.
 */
package com.solrelio.weblinkmultilaser.video;

import android.os.SystemClock;

public class BitRateManager 
{
    private final static int MAX_FPS = 60; // the maximum frame rate
    private final long m_timestamps[] = new long[MAX_FPS];
    private final int m_frameSizes[] = new int[MAX_FPS];
    private final int m_bytesSent[] = new int[MAX_FPS];
    private int m_currIndex;
    private int m_targetBitRate;
    private int m_samples;
    
    public void init(int targetBitRate)
    {
        m_currIndex = 0;
        m_samples = 0;
        m_targetBitRate = targetBitRate;
    }
    
    public boolean canSend(int frameSize)
    {
        boolean result = true;
        if(m_targetBitRate > 0)
        {
            long ts = SystemClock.elapsedRealtime();
            int currIndex = m_currIndex;
            m_frameSizes[m_currIndex] = frameSize;
            // Stays zero unless the frame is allowed; the backward scan reads zeros here as
            // skipped frames.
            m_bytesSent[m_currIndex] = 0;
            m_timestamps[m_currIndex] = ts;
            m_currIndex = (m_currIndex + 1) % m_timestamps.length;
            m_samples = Math.min(m_samples + 1, MAX_FPS);
            if(m_samples != 1)
            {
                long totalSize = 0;
                // Starts at the entry before the new one, so the loop visits at most m_samples - 1
                // older entries.
                int idx = (currIndex - 1 + MAX_FPS) % MAX_FPS;
                long firstTS = ts;
                int count = 0;
                boolean firstSentFound = false;
                int numSentBack = 0;

                for(int i = m_samples - 1; i > 0; --i)
                {
                    long diff = ts - m_timestamps[idx];
                    if(diff > 1000) // only check frame sizes for the last second
                    {
                        break;
                    }

                    totalSize += m_frameSizes[idx];
                    firstTS = m_timestamps[idx];
                    ++count;

                    // numSentBack counts consecutive skipped frames just before the new one, up to
                    // the first sent one.
                    if(!firstSentFound)
                    {
                        if(m_bytesSent[idx] == 0)
                            ++numSentBack;
                        else
                            firstSentFound = true;
                    }

                    idx = (idx - 1 + MAX_FPS) % MAX_FPS;
                }

                // A nonzero span is required, which also avoids dividing by zero.
                if(ts != firstTS)
                {
                    long elapsed = (ts - firstTS);
                    long actualBitRate = (totalSize + frameSize) * 1000 / elapsed;

                    if(actualBitRate > m_targetBitRate)
                    {
                        double sentFPS = count * 1000.0 / elapsed;
                        // Example: a 5000 frame and a target of 100000 give requestFPS 20; at
                        // sentFPS 40 the frame goes only after round(2.0) = 2 skipped frames.
                        int requestFPS = Math.max(1, m_targetBitRate / frameSize);

                        result = (numSentBack >= (int)(sentFPS / requestFPS + 0.5));
                    }
                }
            }

            if(result)
            {
                m_bytesSent[currIndex] = frameSize;
            }
        }
        return result;
    }
}

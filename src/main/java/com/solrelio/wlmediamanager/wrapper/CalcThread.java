/*
 * Runs a diagnostic loop that, about every 250 ms, reads the current sample times of the player's
 * audio and video extractors and logs their difference, along with the player's video timing
 * averages. It only reads and logs player fields and never changes them. The loop runs until
 * interrupt() is called.
 */
package com.solrelio.wlmediamanager.wrapper;

import com.solrelio.mcs.logger.MCSLogger;

class CalcThread extends Thread {
    final WLMediaPlayer m_player;

    private boolean m_cancel = false;

    CalcThread(WLMediaPlayer mp) {
        super();
        m_player = mp;
    }

    /**
     * The flag is set before interrupting because an interrupt that lands during sleep() is caught
     * inside the loop, which clears the interrupted status, so isInterrupted() alone would let the
     * loop go on.
     */
    public void interrupt() {
        m_cancel = true;
        super.interrupt();
    }

    public void run() {
        MCSLogger.log("WLMediaPlayer", "calc thread START");
        while(m_cancel == false && !isInterrupted()) {
            try {
                long audioTime = -1;
                long videoTime = -1;
                if(m_player.m_audioExtractor != null) {
                    // Each extractor is locked while read, so this read cannot overlap other code
                    // that also synchronizes on it.
                    synchronized (m_player.m_audioExtractor) {
                        audioTime = m_player.m_audioExtractor.getSampleTime();

                    }
                }

                if(m_player.m_videoExtractor != null) {
                    synchronized (m_player.m_videoExtractor) {
                        videoTime = m_player.m_videoExtractor.getSampleTime();
                    }
                }

                // Both times start at -1, and a missing extractor leaves its time at -1, so a line
                // is logged only when both times were read. For example, audio 1,000,000 and video
                // 960,000 give a delta of 40,000.
                if(audioTime != -1 && videoTime != -1) {
                    long delta = audioTime - videoTime;
                    long audioDelta = (audioTime - m_player.m_stream.getPlaybackPositionUs());

                    MCSLogger.log("WLMediaPlayer",
                            "Presentation Time Delta : " + delta + " AudioDelta: " + audioDelta);
                }

                MCSLogger.log("WLMediaPlayer", "Video processing Time input: " + m_player.m_runningAverageVideoInput + " output: " +
                        m_player.m_runningAverageVideoOutput + " frame rate=" +
                        m_player.m_frameRate + " average_delay="
                        + m_player.m_videoDelayUs);

                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }

        MCSLogger.log("WLMediaPlayer", "calc thread STOP");
    }

}

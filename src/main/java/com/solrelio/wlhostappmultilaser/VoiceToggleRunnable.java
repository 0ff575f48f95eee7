/*
 * Toggles the shared VoiceRecognition each time it runs: it sleeps when awake and wakes up
 * otherwise.
 */
package com.solrelio.wlhostappmultilaser;

import com.solrelio.wlhostlib.VoiceRecognition;

class VoiceToggleRunnable implements Runnable {

    @Override
    public void run()
    {
        if(VoiceRecognition.getInstance().isAwaken())
        {
            VoiceRecognition.getInstance().sleep();
            return;
        } else
        {
            VoiceRecognition.getInstance().wakeUp();
            return;
        }
    }
}

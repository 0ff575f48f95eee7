/*
 * Synthesizes a sine tone as 16-bit mono PCM at 8000 Hz and plays it through a one-shot static
 * AudioTrack. genTone must run before playSound, which reads the buffer genTone filled.
 */
package com.solrelio.weblinkmultilaser.barcodegeneration;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlaySound
{
    private final static int SAMPLE_RATE = 8000;
    private byte m_generatedSND[];
    private AudioTrack m_audioTrack;

    void genTone(double freqHz, double durationS)
    {
        // The duration is in seconds, so 0.5 gives 4000 samples and a 8000-byte buffer.
        int numSamples = (int) (durationS * SAMPLE_RATE);
        double sample[] = new double[numSamples];
        m_generatedSND = new byte[2 * numSamples];

        for (int i = 0; i < numSamples; ++i)
        {
            // SAMPLE_RATE / freqHz is the period in samples; 400 Hz repeats every 20 samples.
            sample[i] = Math.sin(2 * Math.PI * i / (SAMPLE_RATE / freqHz));
        }
        
        int idx = 0;
        for (final double dVal : sample)
        {
            // Scales the -1 to 1 sine to the full signed 16-bit range.
            final short val = (short) ((dVal * Short.MAX_VALUE));
            
            // Writes the low byte first, giving the little-endian order that 16-bit PCM uses.
            m_generatedSND[idx++] = (byte) (val & 0x00ff);
            m_generatedSND[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    void playSound()
    {
        // A static track sized to the whole buffer is created on every call;
        // the track from the previous call is released first.
        if (m_audioTrack != null)
        {
            m_audioTrack.release();
        }
        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                m_generatedSND.length,
                AudioTrack.MODE_STATIC);

        audioTrack.write(m_generatedSND, 0, m_generatedSND.length);
        audioTrack.play();
        // Kept so that the next call can release this track.
        m_audioTrack = audioTrack;
    }    
}

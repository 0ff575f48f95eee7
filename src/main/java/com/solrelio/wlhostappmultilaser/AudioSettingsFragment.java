/*
 * Edits two integer preferences in the default SharedPreferences: "video_mux_offset" (default 0
 * ms, range -400 to 1000) and "audio_preroll" (default 200 ms, range 0 to 400). When the settings
 * layout is inflated, each value is scaled onto a 0–100 seek bar. Every progress change is scaled
 * back, committed and shown in ms. onResume rereads both values and refreshes whichever labels
 * exist.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Fragment for managing audio settings
 */
public class AudioSettingsFragment extends Fragment 
{
	/**
	 * This range is spread over the seek bar's 100 steps, so each step is 14 ms.
	 */
	private static final int MUX_MIN = -400;
	private static final int MUX_MAX = 1000; // MUX_MIN + 1400 ms
	private static final int PREROLL_MIN = 0;  
	private static final int PREROLL_MAX = PREROLL_MIN + 400; // + 400 ms
	private static final int SEEK_BAR_MIN = 0;
	private static final int SEEK_BAR_MAX = 100;
	private static final String TAG = "AudioSettingsFragment";
	

	private SharedPreferences m_preferences;
	private SeekBar m_muxOffsetSeekBar;
	private SeekBar m_prerollSeekBar;
	private int m_muxOffset;
	private int m_preroll;
	private TextView m_tvMuxOffest;
	private TextView m_tvPreroll;
	private boolean m_shownAudioSettings = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
                m_shownAudioSettings = false;
            
		View view = null;
		// Kept for onResume, which reads from it again, so onCreateView has to run first; the
		// fragment lifecycle ensures that order.
		m_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final int muxPref = m_preferences.getInt("video_mux_offset", 0);
		final int prerollPref = m_preferences.getInt("audio_preroll", 200);
                if (m_shownAudioSettings)
                {
                        view = inflater.inflate(R.layout.fragment_audio_settings, container, false);
				
			m_tvPreroll = (TextView) view.findViewById(R.id.tvPrerollDuration); // Preroll
			m_tvPreroll.setText(prerollPref + " ms");
			m_prerollSeekBar = (SeekBar) view.findViewById(R.id.prerollSeekBar);
			// Milliseconds to progress: the 200 ms default gives 200*100/400 = 50.
			m_prerollSeekBar.setProgress(prerollPref*(SEEK_BAR_MAX - SEEK_BAR_MIN) / (PREROLL_MAX - PREROLL_MIN));

			// The listener is attached after the initial setProgress, so showing the stored value
			// does not write it back.
			m_prerollSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
			 @Override
			 public void onStopTrackingTouch(SeekBar seekBar) 
			 { 
				 // no code
			 }

			 @Override
			 public void onStartTrackingTouch(SeekBar seekBar) 
			 { 
				 // no code
			 }

			 public void onProgressChanged(SeekBar seekBar, int progress,
					 boolean fromUser) 
			 {
				 // Progress back to milliseconds: 50 gives 50*400/100 + 0 = 200, and each step is
				 // 4 ms.
				 int pref = progress *(PREROLL_MAX - PREROLL_MIN) / 
						 (SEEK_BAR_MAX - SEEK_BAR_MIN) 
						 + PREROLL_MIN;
				 if(pref < PREROLL_MIN)
				 {
					 seekBar.setProgress(SEEK_BAR_MIN);
				 }
				 if((pref + PREROLL_MIN)*(SEEK_BAR_MAX - SEEK_BAR_MIN) 
						 / (PREROLL_MAX - PREROLL_MIN) > SEEK_BAR_MAX)
				 {
					 seekBar.setProgress(SEEK_BAR_MAX);
				 }	
				 // Each change, from the user or from setProgress, is committed synchronously.
				 m_preferences.edit().putInt("audio_preroll", pref).commit(); 
				 m_tvPreroll.setText( pref + " ms");
			 }
			});
			
			m_tvMuxOffest = (TextView) view.findViewById(R.id.tvMuxOffset); // Mux Offset
			m_tvMuxOffest.setText(muxPref + " ms");
			m_muxOffsetSeekBar = (SeekBar) view.findViewById(R.id.muxSeekBar);
			// Integer division truncates: the default 0 ms gives 400*100/1400 = 28.
			m_muxOffsetSeekBar.setProgress((muxPref - MUX_MIN)*(SEEK_BAR_MAX - SEEK_BAR_MIN) 
					/ (MUX_MAX - MUX_MIN));

			m_muxOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
			 @Override
			 public void onStopTrackingTouch(SeekBar seekBar) 
			 { 
				 // no code
			 }

			 @Override
			 public void onStartTrackingTouch(SeekBar seekBar) 
			 { 
				 // no code
			 }

			 @Override
			 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			 {
				// Progress 28 maps back to 28*1400/100 - 400 = -8 ms, so the stored offset moves
				// to a step value once the bar is moved.
				int pref = progress *(MUX_MAX - MUX_MIN) / (SEEK_BAR_MAX - SEEK_BAR_MIN) + MUX_MIN;
				 if(pref < MUX_MIN)
				 {
					 seekBar.setProgress(SEEK_BAR_MIN);
				 }
				 if((pref + MUX_MIN)*(SEEK_BAR_MAX - SEEK_BAR_MIN) / (MUX_MAX - MUX_MIN) > SEEK_BAR_MAX)
				 {
					 seekBar.setProgress(SEEK_BAR_MAX);
				 }	
				 m_preferences.edit().putInt("video_mux_offset", pref).commit(); 
				 m_tvMuxOffest.setText(pref + " ms");
			}
		});
                }
                
                return view;
	}
	
	@Override
	public void onResume()
    {
    	super.onResume();
        // Both values are reread on every resume rather than taken from onCreateView's locals.
        m_muxOffset = m_preferences.getInt("video_mux_offset", 0);
		m_preroll = m_preferences.getInt("audio_preroll", 200);
		// the labels exist only when the settings view was inflated
		if (m_tvMuxOffest != null)
			m_tvMuxOffest.setText(m_muxOffset + " ms");
		if (m_tvPreroll != null)
			m_tvPreroll.setText(m_preroll + " ms");
    }
}

/*
 * Lets the user pick a CSV file and control playback of its vehicle data through the shared
 * PlaybackManager instance. The chosen file's Uri is kept in static fields, so it survives the
 * fragment being recreated. Picking a new file clears loaded playback data, and Start parses the
 * file again before starting. Start, Stop, Pause and Resume each call the manager and then refresh
 * the buttons, and while the fragment is resumed a timer refreshes them and the progress label
 * every 200 ms so changes made elsewhere show up.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlhostappmultilaser.VehicleData.CSVFileVehicleDataParser;
import com.solrelio.wlhostappmultilaser.VehicleData.PlaybackManager;
import com.solrelio.wlhostappmultilaser.VehicleData.VehicleDataInfo;

import java.util.List;

public class VehicleDataPlaybackFragment extends Fragment
{
	public static final String TAG = "VehicleDataPlaybackFragment";
	
	/**
	 * Static, so this label and the Uri below are shared by all instances and kept across view
	 * recreation; the label starts as a browse prompt and later holds the picked file's path.
	 */
	private static String m_selectedFileName = "Click to browse...";
	private static Uri m_uri = null;
	
	private static final int VDP_PICKER_ID = Constants.INTENT_VDP_PICKER_ID;

	

	private TextView m_btnStart;
	private TextView m_btnStop;
	private TextView m_btnPause;
	private TextView m_btnResume;
	private TextView m_lblProgress;
	private TextView m_tvBrowse;
	

	Handler timerHandler = new Handler();
	/**
	 * Reposts itself after each run, forming a 200 ms refresh loop that only onPause stops.
	 */
	Runnable timerRunnable = new Runnable() 
	{

	    @Override
	    public void run() 
	    {
	    	setupUI();
	        timerHandler.postDelayed(this, 200);
	    }
	};

	
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_vehicledata, container, false);
		
		m_btnStop = (TextView)v.findViewById(R.id.btnStop);
		m_btnStart = (TextView)v.findViewById(R.id.btnStart);
		m_btnPause = (TextView)v.findViewById(R.id.btnPause);
		m_btnResume = (TextView)v.findViewById(R.id.btnResume);
		m_lblProgress = (TextView)v.findViewById(R.id.textViewProgress);
		m_tvBrowse = (TextView)v.findViewById(R.id.tvBrowse);
		m_tvBrowse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				launchFileBrowser();
			}
		});
		m_tvBrowse.setText(m_selectedFileName);
		
		m_btnStart.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Start does nothing if no file is chosen, the file fails to parse or it holds no
				// rows; canStart shows a toast in the last two cases.
				if (canStart())
				{
					PlaybackManager.instance.start();
					setupUI();
				}
			}
		});

		m_btnStop.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				PlaybackManager.instance.stop();
				setupUI();
			}
		});
		
		m_btnPause.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				PlaybackManager.instance.pause();
				setupUI();
			}
		});
		
		m_btnResume.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				PlaybackManager.instance.resume();
				setupUI();
			}
		});
		
		setupUI();
		return v;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// A delay of zero runs the first refresh right away; the runnable then keeps itself going.
		timerHandler.postDelayed(timerRunnable, 0);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
	    timerHandler.removeCallbacks(timerRunnable);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		// A canceled pick returns no data and is ignored, so the previous file stays selected.
		if (requestCode == VDP_PICKER_ID && result!=null && result.getData()!=null)
		{
			Uri uri = result.getData();
			m_tvBrowse.setText(uri.getPath());
			m_selectedFileName = uri.getPath();
			
			m_uri = uri;
			
			// Clears data loaded from the old file so the next Start must parse the new one.
			PlaybackManager.instance.setPlaybackData(null);
			setupUI();
		}
		
		super.onActivityResult(requestCode, resultCode, result);
	}
	
	
	protected void launchFileBrowser() 
	{
	    // Launch an implicit Activity Intent for the user to pick a file
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    // Any MIME type is accepted; the file is checked as CSV only when Start parses it.
	    intent.setType("*/*");
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    Intent realIntent = Intent.createChooser(intent, "File Browser");
	    try
	    {
			startActivityForResult(realIntent, VDP_PICKER_ID);
	    }
	    catch (ActivityNotFoundException e)
	    {
	        // Shown when no app on the device can handle the file pick.
	        Toast.makeText(getActivity(), getString(R.string.invalid_browser),
	                Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * Derives each button's state from the manager: Start only when stopped, Stop when started,
	 * Pause when started and running, Resume when started and paused. For example, started and not
	 * paused gives Start off, Stop on, Pause on, Resume off. The label is the string resource
	 * followed by text such as "12 of 300".
	 */
	private void setupUI()
	{
		boolean started = PlaybackManager.instance.getIsStarted();
		boolean isPaused = PlaybackManager.instance.getIsPaused();
		
		enableButton(m_btnStart, !started);
		enableButton(m_btnStop, started);
		enableButton(m_btnPause, started && !isPaused);
		enableButton(m_btnResume, started && isPaused);
		
		int index = PlaybackManager.instance.getCurrentIndex();
		int count = PlaybackManager.instance.getTotalSamples();
		String text = this.getString(R.string.currently_playing)+ index + " of " + count;
		m_lblProgress.setText(text);
	}

	private void enableButton(TextView btn, boolean isEnabled)
	{
		btn.setEnabled(isEnabled);
		// Enabled buttons get a grey background with white text; disabled ones get a transparent
		// background with dark grey text.
		if (isEnabled == true)
		{
			btn.setBackgroundColor(0xFFBABABA);
			btn.setTextColor(Color.WHITE);
		}
		else
		{
			btn.setBackgroundColor(Color.TRANSPARENT);
			btn.setTextColor(0xFF656565);
		}
	}

	/**
	 * Returns true only after the selected Uri parses into a non-empty sample list that is handed
	 * to the manager; each false path leaves the manager's data unchanged.
	 */
	private boolean canStart()
	{
		if (m_uri == null)
			return false;
		
		
		CSVFileVehicleDataParser parser = new CSVFileVehicleDataParser();
		if (parser.parseFile(m_uri))
		{
			List<VehicleDataInfo> data = parser.getParsedData();
			if (data == null || data.size() == 0)
			{
				Toast.makeText(getActivity(), getString(R.string.no_data_in_file),
		                Toast.LENGTH_LONG).show();
				return false;
			}
			
			PlaybackManager.instance.setPlaybackData(data);
			return true;
		}
		else
		{
			String error = parser.getErrorMessage();
			Throwable t = parser.getThrowable();
			// The parser's throwable, when present, is logged along with the message; only the
			// message is shown to the user.
			if (t == null)
				MCSLogger.log(TAG, "Error: " + error);
			else
				MCSLogger.log(TAG, "Error: " + error, t);
			
			
			Toast.makeText(getActivity(), error,
	                Toast.LENGTH_LONG).show();
			return false;
		}
	}
}

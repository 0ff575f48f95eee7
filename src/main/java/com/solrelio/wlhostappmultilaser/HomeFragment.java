/*
 * Shows the host's connection status, a progress bar, and a control for enabling Wi-Fi Direct that
 * then displays this device's P2P name. onCreateView binds the views and wires the enable button.
 * It also registers a receiver for this-device P2P changes, which onDestroyView unregisters, and
 * applies the activity's current connection state. Tapping the button turns the Wi-Fi Direct flag
 * on and starts a one-minute handler timer; if no connection arrives first,
 * checkToDisableWiFiDirect turns the flag off and shows the button again.
 * onConnectionStatusChanged uses the shared flags m_connected and m_isWiFiConnectionRequested to
 * choose between the button and the device-name row.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlhostlib.WLHost;

/**
 * The home fragment
 */
public class HomeFragment extends Fragment {

	private final static String TAG = "HomeFragment";
	/**
	 * Delay in milliseconds (60000 ms = 60 s) before an unanswered Wi-Fi Direct request is
	 * switched off.
	 */
	private static final long WIFI_TIMEOUT = 60000; // 1 minute

	private ImageView m_statusImg;
	private TextView m_tvStatus;
	/**
	 * Last status applied by onConnectionStatusChanged; only a change of this value re-evaluates
	 * the Wi-Fi views and the timer.
	 */
	private boolean m_connected = false; 
	private ViewGroup m_wiFiDirectContainer;
	private WLHost m_host = WLHost.getInstance();
	private ViewGroup m_enableWiFi;
	private ViewGroup m_deviceNameLayout;
	private TextView m_deviceName;
	private ProgressBar m_progressBar;
	private P2PDeviceChangeReceiver receiver;

	private String m_text = "";
	  
	/**
	 * Posted on m_handler with WIFI_TIMEOUT; every post is preceded by removeCallbacks on this
	 * same instance, so at most one timeout is pending.
	 */
	private Runnable m_checkDisableWiFi = new Runnable()
	{
		@Override
		public void run()
		{
			checkToDisableWiFiDirect();
		}
	
	};
	
	/**
	 * Set by the enable tap and cleared when the timeout gives up, so a disconnect during the
	 * window re-arms the timer instead of showing the button.
	 */
	private boolean m_isWiFiConnectionRequested = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_home, container, false);
		
		m_statusImg = (ImageView)rootView.findViewById(R.id.connectionStatus);
		m_tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
		
		m_wiFiDirectContainer = (ViewGroup)rootView.findViewById(R.id.wiFiDirectContainer);
		m_wiFiDirectContainer.setVisibility(View.GONE);

		m_enableWiFi = (ViewGroup)rootView.findViewById(R.id.viewEnableWiFi);
		m_deviceNameLayout = (ViewGroup)rootView.findViewById(R.id.deviceNameLayout);
		m_deviceName = (TextView) rootView.findViewById(R.id.deviceNameTV);
		
		if (m_enableWiFi != null)
		{
			m_enableWiFi.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					
					if (prefs != null)
					{
						// The broadcasting preference is written only when it is off, so its
						// change callback fires only on a real change.
						if (!prefs.getBoolean("enable_wifi_broadcasting", false))
						{
							SharedPreferences.Editor edit = prefs.edit();
							edit.putBoolean("enable_wifi_broadcasting", true);
							edit.commit();
							HostApp.instance().onWifiBroadcastEnabledFlagChanged();
						}
						
						HostApp.instance().onWifiDirectEnabledFlagChanged(true);
						
						// Removing first makes repeated taps restart the full 60 s window rather
						// than queue several timeouts.
						m_handler.removeCallbacks(m_checkDisableWiFi);
						m_handler.postDelayed(m_checkDisableWiFi, WIFI_TIMEOUT);
						
						m_isWiFiConnectionRequested = true;
						m_enableWiFi.setVisibility(View.GONE);
						m_deviceNameLayout.setVisibility(View.VISIBLE);
					}
					
					
				}
				
			});
		}

		m_progressBar = (ProgressBar) rootView.findViewById( R.id.progressBar1 );
		m_progressBar.setMax(100);
		
		// mutate gives this bar its own drawable state, so the white SRC_IN tint does not spread
		// to other users of the same drawable.
		Drawable drawable = m_progressBar.getProgressDrawable().mutate();
		drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
		m_progressBar.setProgressDrawable( drawable );

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		receiver = new P2PDeviceChangeReceiver();
		getActivity().registerReceiver(receiver, filter);
		boolean connected = ((MainActivity)getActivity()).getConnected();
		MCSLogger.log(TAG, "onAttach connected?" + connected);
		// m_connected starts false, so an initial false only sets icon and text and leaves the
		// Wi-Fi views as the layout defines them.
		onConnectionStatusChanged(connected);
		
		
		
		return rootView;
	}

	public class P2PDeviceChangeReceiver extends BroadcastReceiver
	{

		   @Override
		   public void onReceive(Context context, Intent intent){			
			   if(intent.getAction().equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)){
			       WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			       m_deviceName.setText(device.deviceName);
			   }

		   }

		}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (MainActivity.m_isHostAppOutdated)
		{
			TextView outdatedAppTV = (TextView)getView().findViewById(R.id.tvOutdatedApp);
			outdatedAppTV.setVisibility(View.VISIBLE);
		}
	}

	private Handler m_handler = new Handler();

	/**
	 * Runs when the timer fires and does nothing once connected, so a connection made within the
	 * minute keeps Wi-Fi Direct on.
	 */
	private void checkToDisableWiFiDirect()
	{
		if (!m_connected)
		{
			// Changing the Wi-Fi Direct flag.
			HostApp.instance().onWifiDirectEnabledFlagChanged(false);			

			m_deviceNameLayout.setVisibility(View.GONE);
			m_enableWiFi.setVisibility(View.VISIBLE);
			m_isWiFiConnectionRequested = false;
		}
		
	}
	
	void onConnectionStatusChanged(final boolean connected)
	{
		// getString needs an attached fragment, so calls before attach or after detach only log
		// and return.
		if (!isAdded())
		{
			MCSLogger.log(TAG, "onConnectionStatusChanged - not attached currently!");
			return;
		}
		
		int imgResId = R.drawable.icon_disconnected;
		String connectionString = getString(R.string.disconnected);
		
		if( connected )
		{
			imgResId = R.drawable.icon_connected;
			connectionString = getString(R.string.connected);
		}

		m_statusImg.setImageResource(imgResId);
		setText(connectionString);

		// Icon and text refresh on every call, but the Wi-Fi views and the timer change only when
		// the state flips.
		if (m_connected != connected)
		{
			m_host.getWebviewManager().getRenderMode();
		
			m_connected = connected;
			
			if (m_enableWiFi != null)
			{
				// Any pending timeout is dropped; a disconnect while a request is outstanding
				// starts a fresh 60 s window.
				m_handler.removeCallbacks(m_checkDisableWiFi);
				
				if (connected)
				{
					m_enableWiFi.setVisibility(View.GONE);
					m_deviceNameLayout.setVisibility(View.GONE);
				}
				else if (m_isWiFiConnectionRequested)
				{
					m_enableWiFi.setVisibility(View.GONE);
					m_deviceNameLayout.setVisibility(View.VISIBLE);
					m_handler.postDelayed(m_checkDisableWiFi, WIFI_TIMEOUT);
				}		
				else
				{
					m_enableWiFi.setVisibility(View.VISIBLE);
					m_deviceNameLayout.setVisibility(View.GONE);
				}
			}
			
		}
	}

	/**
	 * Sets the text next to the status image
	 * @param text the status text
	 */
	public void setText(String text)
	{
		// The text is kept even when the TextView is not yet bound.
		m_text = text;
		if (m_tvStatus != null)
			m_tvStatus.setText(m_text);
	}

	/**
	 * Swaps the status icon for the bar; progress is clamped to 0..100 to match setMax(100), e.g.
	 * 150.7 becomes 100 and 42.9 truncates to 42.
	 */
	public void showProgress( boolean bShow, double progress )
	{
		if( m_progressBar == null || m_statusImg == null )
			return;

		if( bShow )
		{
			m_progressBar.setVisibility(View.VISIBLE);
			m_statusImg.setVisibility(View.GONE);

			if( progress > 100 )
				progress = 100;
			else if( progress < 0 )
				progress = 0;

			m_progressBar.setProgress( (int)progress );
		}
		else
		{
			m_progressBar.setVisibility(View.GONE);
			m_statusImg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView()
	{
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}
}

/*
 * Builds a settings screen by hand from a layout. When the all-settings flag is set, it inflates a
 * full layout whose checkboxes, dialogs and buttons read and write default shared preferences
 * directly and notify HostApp of some changes; otherwise it inflates an end-user layout. Both
 * layouts get an About button. Keyboard, animation-mode and language labels are filled by setup
 * helpers that map stored values to display strings, and the keyboard dialog reuses the ID and
 * name arrays that setupKeyboardPrefs caches in fields. After the views are built, the peer device
 * identity is fetched from the host service and parsed so the About fragment can receive it.
 */
package com.solrelio.wlhostappmultilaser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostlib.WLHost;

public class SettingsFragment extends Fragment {

	private boolean 		m_shownAllSettings = false;
	private SharedPreferences 	m_preferences;
	private TextView 		m_tvMtpPort;
	/**
	 * m_kbdIds and m_kbdNames are parallel arrays filled by setupKeyboardPrefs, so dialog position
	 * i maps name i to ID i. m_kbdNames stays null until a manager reports at least one ID.
	 */
	private String[]		m_kbdIds;
	private String[]		m_kbdNames;
	private TextView		m_tvKeyboard;
	private TextView		m_tvAnimationMode;
	private TextView		m_tvLanguage;
	private CheckBox 		m_enableWiFiBroadcasting;
	private VehicleDataPlaybackFragment m_vehicleDataPlaybackFragment;
	/**
	 * Null until onCreateView parses a peer identity.
	 */
	private DeviceIdentity m_deviceIdentity = null;
	/**
	 * Must be called before the vehicle data playback button is used; while the fragment is null,
	 * that button's click does nothing.
	 */
	public void setVehicleDataPlaybackFragment(VehicleDataPlaybackFragment fragment) {
		this.m_vehicleDataPlaybackFragment = fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		m_shownAllSettings = false;
		// Default shared preferences store every setting this fragment edits. Writes use commit,
		// so they are persisted synchronously before HostApp is told of a change.
		m_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (m_shownAllSettings) {
			view = inflater.inflate(R.layout.fragment_all_settings, container, false);

			String strVersion = "";
			try
			{
				PackageInfo pi = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0);

				strVersion = pi.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{

				MCSLogger.log(MCSLogger.eError, "ContentValues", "Could not retrieve version info", e);
			}

			TextView tv = (TextView) view.findViewById(R.id.tvServerIP);
			tv.setText(getIpAddr());

			m_tvMtpPort = (TextView) view.findViewById(R.id.tvMtpPort);
			setupMtpPort();

			final CheckBox cbEnableLogging = (CheckBox) view.findViewById(R.id.cbEnableLogging);
			// Each checkbox is seeded from its stored value before its listener is attached, so
			// this initial setChecked triggers no write.
			cbEnableLogging.setChecked(m_preferences.getBoolean("enable_logging", false));
			cbEnableLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = m_preferences.edit();
					editor.putBoolean("enable_logging", isChecked);
					editor.commit();
			        
					// Logging is switched in HostApp immediately after the flag is saved; the
					// gateway flag below is only saved.
					HostApp.instance().setEnableLogging(isChecked);
				}
			});

			final CheckBox cbEnableSLGateway = (CheckBox) view.findViewById(R.id.cbEnableSLGateway);
			cbEnableSLGateway.setChecked(m_preferences.getBoolean("mcs_enable_gateway", false));
			cbEnableSLGateway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = m_preferences.edit();
					editor.putBoolean("mcs_enable_gateway", isChecked);
					editor.commit();
				}
			});
			
			// Each text view field is assigned before its setup helper runs, because the helpers
			// write into these fields.
			m_tvKeyboard = (TextView) view.findViewById(R.id.tvKeyboard);
			setupKeyboardPrefs();
			
			m_tvAnimationMode = (TextView) view.findViewById(R.id.tvAnimation);
			setupAnimationMode();
			
			final ImageView accessKeyImg = (ImageView) view.findViewById(R.id.btnAccessKey);
			accessKeyImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts empty if reading access_key throws, for example with
					// ClassCastException when the key holds a non-string value.
					String value = "";
					try {
						value = m_preferences.getString("access_key", "");
					} catch (Exception e) {
					}
					final EditText input = new EditText(getActivity());
					input.setText(value);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.access_key))
							.setView(input)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String value = input.getText().toString();
									// Saved exactly as typed, an empty string included. Cancel
									// leaves the stored key unchanged.
									m_preferences.edit().putString("access_key", value).commit();
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							builder.show();
				}
			});
			
			final CheckBox cbUseClientId = (CheckBox) view.findViewById(R.id.cbUseClientIdForAccessKey);
			// Defaults to true, so with nothing stored the client ID is used and the access key
			// editor starts disabled.
			boolean useClientId = m_preferences.getBoolean("use_client_id_for_access_key", true);
			accessKeyImg.setEnabled(!useClientId);
			cbUseClientId.setChecked(useClientId);
			cbUseClientId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = m_preferences.edit();
					editor.putBoolean("use_client_id_for_access_key", isChecked);
					editor.commit();
					accessKeyImg.setEnabled(!isChecked);
				}
			});

			final ImageView btnEditPort = (ImageView) view.findViewById(R.id.btnMtpPort);
			btnEditPort.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A missing or blank port is replaced by the default 8776, which is written
					// back before the dialog opens, as setupMtpPort does.
					String portValue = m_preferences.getString("mtp_port", "");
					if (portValue == null || portValue.trim().isEmpty())
					{
						portValue = "8776";
						m_preferences.edit().putString("mtp_port", "8776").commit();
					}
					final EditText input = new EditText(getActivity());
					input.setText(portValue);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.enter_mtp_port))
							.setView(input)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Any text is stored, blank included. setupMtpPort then
									// refreshes the label and turns a blank entry back into 8776.
									String portValue = input.getText().toString();
									m_preferences.edit().putString("mtp_port",portValue).commit();
									setupMtpPort();
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					builder.show();
				}
			});

			final ImageView btnAdvanced = (ImageView) view.findViewById(R.id.btnAdvanced);
			btnAdvanced.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AdvancedSettingsFragment advancedFragment = new AdvancedSettingsFragment();

					// addToBackStack lets Back return to this settings view.
					getFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, advancedFragment)
							.addToBackStack(null)
							.commit();
				}
			});

            ImageView vehicleData = (ImageView) view.findViewById(R.id.btnVehicleDataPlayback);
            vehicleData.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (m_vehicleDataPlaybackFragment != null)
                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, m_vehicleDataPlaybackFragment)
                                .addToBackStack(null)
                                .commit();
                }
            });

			ImageView speechSimulation = (ImageView) view.findViewById(R.id.btnSpeechRecognition);
			speechSimulation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
					Intent speechIntent = new Intent(getActivity(), SpeechRecognitionSimulatorActivity.class);
					startActivity(speechIntent);
                }
            });

			ImageView btnKeyboard = (ImageView) view.findViewById(R.id.btnKeyboard);
			btnKeyboard.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// m_kbdNames comes from setupKeyboardPrefs at view creation and isn't
					// refreshed here, so the list shows the keyboards registered at that time.
					final AlertDialog dlg = new AlertDialog.Builder(getActivity())
					.setItems(m_kbdNames, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							IWLKeyboardManager kbdManager = null;
							try {
								HostApp app = (HostApp) WLHost.getInstance().getApplication();
								IWLServicePrivate servicePrivate = app.getServicePrivate();
								if (servicePrivate != null)
									kbdManager = servicePrivate.getKeyboardManager();
								
								if (kbdManager != null) {
									// which indexes m_kbdIds in parallel with the shown names. The
									// label and the stored preference change only if the service
									// accepts the switch; any exception leaves both as they were.
									if (kbdManager.setCurrentKeyboard(m_kbdIds[which])) {
										// adjust the 'Curent Keyboard' text field
										m_tvKeyboard.setText(m_kbdNames[which]);
										
										// save the keyboard ID in preferences
										m_preferences.edit().putString("curent_keyboard", m_kbdIds[which]).commit();
									}
								}
							} catch (Exception e) {
								// ignore
							}
						}
					})
					.setTitle("Select Keyboard")
					.create();
					dlg.show();
				}
			});
			
			ImageView btnAnimation = (ImageView) view.findViewById(R.id.btnAnimation);
			btnAnimation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final AlertDialog dlg = new AlertDialog.Builder(getActivity())
					.setItems(getResources().getStringArray(R.array.entries_animation_mode), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// adjust the 'Animation Mode' text field
							m_tvAnimationMode.setText(getResources().getStringArray(R.array.entries_animation_mode)[which]);
							// save the selected mode in preferences
							m_preferences.edit().putString("animation_mode", getResources().getStringArray(R.array.entryvalues_animation_mode)[which]).commit();
						}
					})
					.setTitle(getString(R.string.select_animation_mode))
					.create();
					dlg.show();
				}
			});
			
			ImageView btnLanguage = (ImageView) view.findViewById(R.id.btnLanguage);
			btnLanguage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				    final AlertDialog dlg = new AlertDialog.Builder(getActivity())
					.setItems(getResources().getStringArray(R.array.entries_language), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// adjust the 'Language' text field
							m_tvLanguage.setText(getResources().getStringArray(R.array.entries_language)[which]);
							// save the selected language in preferences
							m_preferences.edit().putString("language", getResources().getStringArray(R.array.entryvalues_language)[which]).commit();
						}
					})
					.setTitle("Select Current Language")
					.create();
					dlg.show();
				}
			});
			// Assigned after the language listener is built; the listener reads the field only
			// when an item is picked, by which time it is set.
			m_tvLanguage = (TextView) view.findViewById(R.id.tvLanguage);
			setupLanguage();
			
			m_enableWiFiBroadcasting = (CheckBox) view.findViewById(R.id.cbEnableWifiBroadcasting);
			boolean bEnabledBroadcasting = m_preferences.getBoolean("enable_wifi_broadcasting", false);
			m_enableWiFiBroadcasting.setChecked(bEnabledBroadcasting);
			m_enableWiFiBroadcasting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = m_preferences.edit();
					editor.putBoolean("enable_wifi_broadcasting", isChecked);
					editor.commit();

					HostApp.instance().onWifiBroadcastEnabledFlagChanged();
				}
			});
			// With view state saving off, the framework doesn't restore its own checked state;
			// onResume sets the box from preferences instead.
			m_enableWiFiBroadcasting.setSaveEnabled(false);
		} else {
			view = inflater.inflate(R.layout.fragment_end_user_settings, container, false);
		}
		
		ImageView btnAbout = (ImageView) view.findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutFragment aboutFragment = new AboutFragment();
				// Reads m_deviceIdentity when clicked, not when the listener is set, so it gets
				// the value parsed further down in onCreateView.
				aboutFragment.setDeviceIdentity(m_deviceIdentity);
				if (aboutFragment != null) {
					getFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, aboutFragment)
					.addToBackStack(null)
					.commit();
				}
			}
		});

		// Runs for both layouts. A missing service or null JSON leaves m_deviceIdentity as it was,
		// and a RemoteException from the service call is only printed.
		try {
			final HostApp app = (HostApp) WLHost.getInstance().getApplication();
			IWLServicePrivate servicePrivate = app.getServicePrivate();
			String identityJson = servicePrivate != null ? servicePrivate.getPeerDeviceIdentity() : null;
			if (identityJson != null) {
				m_deviceIdentity = WLHostAppUtils.parseIdentityFromJson(identityJson);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resyncs the box with the stored flag on every resume. If the state differs, the attached
		// listener fires and writes the flag and notifies HostApp again. The null check covers the
		// end-user layout, where the box is never looked up.
		boolean bEnabledBroadcasting = m_preferences.getBoolean("enable_wifi_broadcasting", false);
		if (m_enableWiFiBroadcasting != null)
			m_enableWiFiBroadcasting.setChecked(bEnabledBroadcasting);
	}
    
    /**
     * A missing or blank stored port becomes 8776, which is also persisted, so the label and the
     * port dialog agree.
     */
    private void setupMtpPort() {
    	String portValue = m_preferences.getString("mtp_port", "");
		if (portValue == null || portValue.trim().isEmpty())
		{
			portValue = "8776";
			m_preferences.edit().putString("mtp_port", "8776").commit();
		}
		
    	m_tvMtpPort.setText(portValue);
    }
   
    private void setupLanguage() {
    	// When nothing is stored, the fallback key is the array's resource entry name, matched
    	// like any other key. Matching ignores case and doesn't stop early, so the last matching
    	// value wins. If none match, the first display entry is shown.
    	String key = m_preferences.getString("language", getResources().getResourceEntryName(R.array.entries_language));
	    
    	String[] resArr = getResources().getStringArray(R.array.entries_language);
    	String[] keysArr = getResources().getStringArray(R.array.entryvalues_language);
    	
    	String txt = null;
    	for (int i = 0; i < keysArr.length; ++i) {
    		if (keysArr[i].compareToIgnoreCase(key) == 0) {
    			txt = resArr[i];
    		}
    	}
    	
    	if (txt == null)
    		txt = resArr[0];

    	m_tvLanguage.setText(txt);
    }
    
    private void setupAnimationMode() {
    	// Same lookup as setupLanguage, against the animation mode arrays.
    	String key = m_preferences.getString("animation_mode", getResources().getResourceEntryName(R.array.entries_animation_mode));
	    
    	String[] resArr = getResources().getStringArray(R.array.entries_animation_mode);
    	String[] keysArr = getResources().getStringArray(R.array.entryvalues_animation_mode);
    	
    	String txt = null;
    	for (int i = 0; i < keysArr.length; ++i) {
    		if (keysArr[i].compareToIgnoreCase(key) == 0) {
    			txt = resArr[i];
    		}
    	}
    	
    	if (txt == null)
    		txt = resArr[0];

    	m_tvAnimationMode.setText(txt);
    }
    
	@SuppressLint("DefaultLocale")
	private String getIpAddr() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Low byte first, as in WifiInfo; for example, 0x0101A8C0 becomes 192.168.1.1.
        int ipAddr = wifiInfo.getIpAddress();

        return String.format(
                "%d.%d.%d.%d",
                (ipAddr & 0xff), 
                (ipAddr >> 8 & 0xff), 
                (ipAddr >> 16 & 0xff),
                (ipAddr >> 24 & 0xff)
        ); 
    }
	
	/**
	 * Caches the registered keyboard IDs and their names for the keyboard dialog, and shows the
	 * current keyboard's name. If there is no manager or it reports no IDs, m_kbdNames is left as
	 * it was. Any exception is printed and otherwise ignored.
	 */
	private void setupKeyboardPrefs() {
		try {
			IWLKeyboardManager kbdManager = null;
			HostApp app = (HostApp) WLHost.getInstance().getApplication();
			IWLServicePrivate servicePrivate = app.getServicePrivate();
			if (servicePrivate != null)
				kbdManager = servicePrivate.getKeyboardManager();
			
			if (kbdManager != null) {
				m_kbdIds = kbdManager.getRegisteredKeyboardIDs();
				String currentKeyboard = kbdManager.getCurrentKeyboard();
				
				if (m_kbdIds != null && m_kbdIds.length > 0) {
					m_kbdNames = new String[m_kbdIds.length];
					
					for (int i = 0; i < m_kbdIds.length; ++i) {
						m_kbdNames[i] = kbdManager.getKeyboardName(m_kbdIds[i]);
					}
					
					// update the "Current Keyboard" value
					if (currentKeyboard != null) {
						String currentKeyboardName = kbdManager.getKeyboardName(currentKeyboard);
						m_tvKeyboard.setText(currentKeyboardName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows the app's version and three buttons that each replace the shared fragment_container with a
 * detail screen, adding the swap to the back stack so Back returns here. The WL client button
 * depends on a DeviceIdentity handed in through setDeviceIdentity before the tap. Without one, it
 * shows a fixed text screen instead of the client details. The notice and licence buttons load
 * their content from a raw resource and a bundled HTML asset.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.wlhostlib.WLHostUtils;

public class AboutFragment extends Fragment {

	/**
	 * Set from outside and read only when the WL client button is tapped, so a value set after the
	 * view is built still takes effect.
	 */
	private DeviceIdentity m_deviceIdentity;

	public void setDeviceIdentity(DeviceIdentity deviceIdentity) {
		m_deviceIdentity = deviceIdentity;
	}

	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_about, container, false);

		// Show the app version
		String versionStr = "";
		try {
			// versionName comes from the installed package record; if the lookup throws, the error
			// is logged and the label shows the empty string.
			versionStr = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			MCSLogger.log(MCSLogger.eError, "ContentValues", "Could not retrieve version info", e);
		}
		TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
		tvVersion.setText(versionStr);

		((ImageView)rootView.findViewById(R.id.btnWlClient)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null means no identity was passed in, which is reported as an old or absent
				// client rather than opening the details screen.
				if (m_deviceIdentity != null)
				{
					WlClientInfoFragment fragment = new WlClientInfoFragment();
					fragment.setDeviceIdentity(m_deviceIdentity);
					getFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, fragment)
							.addToBackStack(null)
							.commit();
				}
				else
				{
					TextContentFragment fragment = new TextContentFragment();
					fragment.setTitle("WL Client");
					fragment.setContent("WL Client Version <= 1.8 or not connected");

					getFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, fragment)
							.addToBackStack(null)
							.commit();
				}
			}
		});

		((ImageView)rootView.findViewById(R.id.btnSourceSoftwareNotice)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextContentFragment fragment = new TextContentFragment();
				if (fragment != null) {
					fragment.setTitle(getString(R.string.open_source_notice));

					// The whole notice is read into one string before the transaction and handed
					// to the fragment, so the text screen needs no resource id of its own.
					String text = WLHostUtils.readResource(R.raw.open_source_software_notice);
					fragment.setContent(text);

					// Insert the fragment by replacing any existing fragment
					getFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, fragment)
							.addToBackStack(null)
							.commit();
				}

			}
		});

		((ImageView)rootView.findViewById(R.id.btnUserLicenseAgreement)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebContentFragment fragment = new WebContentFragment();
				if (fragment != null) {
					fragment.setTitle(getString(R.string.end_user_license_agreement));
					fragment.setContent("file:///android_asset/WebLinkEULA/WebLinkEULA.html");
					// Insert the fragment by replacing any existing fragment
					getFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, fragment)
							.addToBackStack(null)
							.commit();
				}

			}
		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

}

/*
 * Fragment that only inflates the notifications layout; passing false returns the view unattached
 * for the fragment system to place.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The notification fragment
 */
public class NotificationsFragment extends Fragment {
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_notifications, container, false);
	}
}

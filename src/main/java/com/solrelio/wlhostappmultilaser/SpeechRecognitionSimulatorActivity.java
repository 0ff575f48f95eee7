/*
 * Binds the host's WLService by an interface name in onCreate. The connection callback turns the
 * binder into IWLSRManager_Private, switches the simulator on and fills the list with its phrases.
 * onDestroy undoes both steps in order: it switches the simulator off, then unbinds if binding
 * succeeded.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.srmanager.SpeechPhrase;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.weblinkmultilaser.service.WLService;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager_Private;

/**
 * Speech recognition without a microphone: while this screen is open the service listens through its simulator, which
 * lists the phrases of the active grammars; tapping one makes the simulator recognize it.
 */
public class SpeechRecognitionSimulatorActivity extends ListActivity
{
	private static final String TAG = "SpeechRecognitionSimulatorActivity";

	/**
	 * Null before the connection arrives and after it drops. Taps are ignored while it is null.
	 */
	private IWLSRManager_Private m_simulator;
	/**
	 * Recorded so that unbindService runs only after a successful bindService. Unbinding a
	 * connection that was never bound throws IllegalArgumentException.
	 */
	private boolean m_isBound;

	private final ServiceConnection m_connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			m_simulator = IWLSRManager_Private.Stub.asInterface(service);
			try
			{
				// The simulator is activated before its phrases are read, since the phrases come
				// from the active grammars.
				m_simulator.activateSimulator();
				SpeechPhrase[] phrases = m_simulator.getSimulatorPhrases();
				setListAdapter(new ArrayAdapter<SpeechPhrase>(SpeechRecognitionSimulatorActivity.this,
						android.R.layout.simple_list_item_1, phrases != null ? phrases : new SpeechPhrase[0]));
			}
			catch (RemoteException e)
			{
				// On failure the list stays empty, but m_simulator stays set, so taps and
				// onDestroy still try the binder.
				MCSLogger.log(TAG, "Simulator not available", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Called when the service's process goes away. Later taps then return early.
			m_simulator = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_isBound = ServiceHandler.bindService(this, "com.solrelio.weblink.service.interfaces.IWLSpeechRecognitionPrivate",
				getPackageName(), WLService.class.getName(), m_connection);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (m_simulator == null)
			return;
		try
		{
			// The adapter holds the SpeechPhrase objects themselves, so the tapped position maps
			// straight to the phrase sent back.
			m_simulator.activatePhrase((SpeechPhrase) getListAdapter().getItem(position));
		}
		catch (RemoteException e)
		{
			MCSLogger.log(TAG, "activatePhrase failed", e);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (m_simulator != null)
		{
			try
			{
				// Switched off while the binder is still usable, before unbinding below.
				m_simulator.deactivateSimulator();
			}
			catch (RemoteException e)
			{
				MCSLogger.log(TAG, "deactivateSimulator failed", e);
			}
		}
		if (m_isBound)
			unbindService(m_connection);
		super.onDestroy();
	}
}

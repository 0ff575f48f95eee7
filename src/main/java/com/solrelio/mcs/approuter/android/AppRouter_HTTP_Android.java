/*
 * Extends the HTTP app router so that registered app descriptors are kept in a private app file
 * and loaded again in the constructor. Each descriptor is stored as one line holding the app name,
 * the separator and the config's storage string. Saving rewrites the whole file from the 16 slots,
 * and loading clears the slots and calls registerApp for each valid line. A static field keeps the
 * last constructed instance, and startAppServer broadcasts an intent when the named process is not
 * running.
 */
package com.solrelio.mcs.approuter.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.solrelio.mcs.approuter.AppDescriptor;
import com.solrelio.mcs.approuter.AppRouter_HTTP;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.http.IHttpLayer;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AppRouter_HTTP_Android extends AppRouter_HTTP {

	private Context				m_context;
	private ActivityManager		m_activityManager;
	static final String 		FILENAME = "AppDescriptors";
	/**
	 * Divides the app name from the config's storage string within one stored line.
	 */
	static final String 		StorageSeparator = "_STORAGE_SPLITTER_";
	/**
	 * Overwritten by each constructor, so getInstance returns the most recently built router.
	 */
	private static AppRouter_HTTP_Android m_instance = null;

	public AppRouter_HTTP_Android(IHttpLayer httpLayer, Context context) {

		super(httpLayer);
		m_context = context;
		m_activityManager	= (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);

		if (m_instance != null) {
			MCSLogger.log("AppRouter_HTTP_Android", "Already started");
		}

		m_instance = this;

		// Loading failures are ignored, and the router then starts with no stored apps.
		try {
			loadAppDescriptors();
		} catch (MCSException e) {
		}
	}

	@Override
	protected void storeAppDescriptors() {
		StringBuilder builder = new StringBuilder();
		synchronized(m_registeredApps) {
			for (int i = 0; i < 16; i++) {
				if (m_registeredApps[i] != null) {
					append(builder, m_registeredApps[i]);
				}
			}
		}

		String data = builder.toString();

		FileOutputStream outputStream = null;
		try {
		  // MODE_PRIVATE replaces the whole file, so it mirrors the current slots; with no apps an
		  // empty file is written.
		  outputStream = m_context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		  outputStream.write(data.getBytes());
		} catch (FileNotFoundException e) {
			MCSLogger.log("AppRouter_HTTP_Android", e.toString());
		} catch (IOException e) {
			MCSLogger.log("AppRouter_HTTP_Android", e.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					MCSLogger.log("AppRouter_HTTP_Android", e.toString());
				}
			}
		}
	}

	/**
	 * An app named "nav" whose config string is C becomes the line "nav_STORAGE_SPLITTER_C".
	 */
	private void append(StringBuilder builder, AppDescriptor appDescriptor) {
		builder.append(appDescriptor.AppID.m_appName);
		builder.append(StorageSeparator);
		builder.append(appDescriptor.Config.toStorageString());
		builder.append('\n');
	}

	@Override
	protected void loadAppDescriptors() throws MCSException {
		
		synchronized(m_registeredApps) {
			
			// clear the current app descriptors
			for (int i = 0; i < 16; i++) {
				m_registeredApps[i] = null;
			}
		}

		int bytesRead = 0;
		// Only what one read call returns, at most 16 KiB, is parsed; an empty file gives -1,
		// which the bytesRead > 0 check skips.
		byte[] buffer = new byte[16 * 1024];
		FileInputStream inputStream;
		try {
			inputStream = m_context.openFileInput(FILENAME);
			bytesRead = inputStream.read(buffer);
			inputStream.close();
		} catch (FileNotFoundException e) {
			MCSLogger.log("AppRouter_HTTP_Android", e.toString());
		} catch (IOException e) {
			MCSLogger.log("AppRouter_HTTP_Android", e.toString());
		}

		if (bytesRead > 0) {
			String[] appDescriptors = new String(buffer, 0, bytesRead).split("\n");
			
			int count = appDescriptors.length;
			// Lines after the sixteenth are dropped, matching the 16 slots.
			if (count > 16) {
				MCSLogger.log("AppRouter_HTTP_Android", "Too many stored app descriptores");
				count = 16;
			}
			
			for (int i = 0; i < count; i++) {
				// split takes a regular expression, but the separator has no metacharacters and is
				// matched literally; a line where it is missing or appears twice gives a token
				// count other than 2 and is skipped.
				String[] tokens = appDescriptors[i].split(StorageSeparator);
				if (tokens.length != 2) {
					MCSLogger.log("AppRouter_HTTP_Android", "Invalid stored app descriptor");
				} else {
					// Lines whose config cannot be parsed give null and are skipped without
					// logging.
					StartupConfig_Android config = StartupConfig_Android.fromStorageString(tokens[1]);
					if (config != null) {
						StartupConfigBridge configBridge = new StartupConfigBridge(config);
						registerApp(tokens[0], configBridge);
					}
				}
			}
		}
	}

	public static AppRouter_HTTP_Android getInstance() {
		return m_instance;
	}
	
	@Override
	public Object getAppContext() {
		return m_context;
	}
	
	/**
	 * The broadcast intent's action is serviceName, and it is sent only when no running process
	 * has exactly the name packageName.
	 */
	public void startAppServer(String packageName, String serviceName) {
		if (!isAppProcessRunning(packageName)) {
			Intent i = new Intent(serviceName);
			m_context.sendBroadcast(i);
		}
	}

	// check if application is running
	private boolean isAppProcessRunning(String packageName) {
		List<ActivityManager.RunningAppProcessInfo> procInfos = m_activityManager.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}

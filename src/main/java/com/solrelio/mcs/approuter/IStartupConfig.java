package com.solrelio.mcs.approuter;

/**
 * How an app server is started; toStorageString keeps it across runs.
 */
public interface IStartupConfig {
	boolean isAppStarted();

	void startApp(AppID appID);

	String toStorageString();
}

package com.solrelio.mcs.approuter;

/**
 * A registered app: its id, how to start it and, while it runs, its server.
 */
public class AppDescriptor {
	public AppID AppID;
	public IStartupConfig Config;
	public IAppServer Server;

	public AppDescriptor(AppID appID, IStartupConfig config) {
		AppID = appID;
		Config = config;
	}
}

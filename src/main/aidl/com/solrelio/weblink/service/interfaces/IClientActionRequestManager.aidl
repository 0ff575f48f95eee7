package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.service.interfaces.IClientActionStatusNotification;

/** Requests to the head unit; each returns the request id, or -1. */
interface IClientActionRequestManager {
	int canLaunchHostApp(String packageName, IClientActionStatusNotification resultNotification);
	int launchHostApp(String packageName, IClientActionStatusNotification resultNotification);
	int canLaunchURI(String packageName, String uri, IClientActionStatusNotification resultNotification);
	int requestLaunch(String packageName, String uri, IClientActionStatusNotification resultNotification);
}

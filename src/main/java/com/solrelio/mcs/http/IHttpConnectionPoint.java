/*
 * Contract for one client connection: its data layer, a settable numeric ID, and response sending.
 */
package com.solrelio.mcs.http;

import com.solrelio.mcs.common.IMCSDataLayer;

/**
 * One HTTP client connection.
 */
public interface IHttpConnectionPoint {
	IMCSDataLayer getDataLayer();

	int getID();

	void setID(int id);

	void sendResponse(Response response);
}

/*
 * Keeps request handlers, picks one per request, sends responses by connection ID and is told when
 * connections close.
 */
package com.solrelio.mcs.http;

public interface IHttpLayer {
	void registerHandler(IRequestHandler handler);

	void unregisterHandler(IRequestHandler handler);

	IRequestHandler findHandler(Request request);

	void sendResponse(int connectionID, Response response);

	void onConnectionClosed(IHttpConnectionPoint connectionPoint);
}

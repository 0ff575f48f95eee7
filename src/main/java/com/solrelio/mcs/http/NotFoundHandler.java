/*
 * Fallback handler that accepts any request. Its single response is complete, so Response adds a
 * Content-Length. It sends no further parts and interruptProcessing returns false.
 */
package com.solrelio.mcs.http;

/**
 * Answers every request with 404.
 */
public class NotFoundHandler implements IRequestHandler {
	@Override
	public boolean canProcess(Request request) {
		return true;
	}

	@Override
	public Response processRequest(Request request, int connectionID) {
		// The body echoes the requested URL, encoded with the platform's default charset.
		return new Response("Not Found", 404, "text/plain", ("Not found: " + request.getUrl()).getBytes(), true);
	}

	@Override
	public void setHttpParams(IHttpLayer httpLayer) {
	}

	@Override
	public boolean interruptProcessing() {
		return false;
	}

	@Override
	public Response getAdditionalResponseData(int connectionID) {
		return null;
	}
}

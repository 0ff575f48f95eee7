package com.solrelio.mcs.http;

/**
 * Answers the HTTP requests it can process.
 */
public interface IRequestHandler {
	boolean canProcess(Request request);

	/**
	 * @return the response, or null when there is nothing to serve (answered with 404).
	 */
	Response processRequest(Request request, int connectionID);

	void setHttpParams(IHttpLayer httpLayer);

	boolean interruptProcessing();

	/**
	 * Gives the next part of a response that was not complete, or null when there is no more.
	 */
	Response getAdditionalResponseData(int connectionID);
}

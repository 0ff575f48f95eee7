package com.solrelio.mcs.approuter;

/**
 * A request routed to an app server, or its answer; the request id pairs the two.
 */
public class AppMessage {
	public int m_requestID;
	public String m_url;
	public String m_contentType;
	public byte[] m_data;

	public AppMessage(int requestID, String url, String contentType, byte[] data) {
		m_requestID = requestID;
		m_url = url;
		m_contentType = contentType;
		m_data = data;
	}

	public AppMessage(AppMessage message) {
		this(message.m_requestID, message.m_url, message.m_contentType, message.m_data);
	}
}

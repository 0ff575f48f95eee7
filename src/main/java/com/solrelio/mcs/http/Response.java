package com.solrelio.mcs.http;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP response. toString gives the status line and headers up to the blank line; the body
 * (getData) is written after it. A complete response gets a Content-Length when it has none; an
 * incomplete one is followed by the handler's getAdditionalResponseData parts.
 */
public class Response {
	private final String m_reason;
	private final int m_code;
	private final byte[] m_data;
	private final boolean m_isComplete;
	private String m_protocolVersion = "1.1";
	private final List<String[]> m_headers = new ArrayList<String[]>();

	public Response(String reason, int code, String contentType, byte[] data, boolean isComplete) {
		m_reason = reason;
		m_code = code;
		m_data = data;
		m_isComplete = isComplete;
		if (contentType != null) {
			addHeaderField("Content-Type", contentType);
		}
	}

	public void setProtocolVersion(String version) {
		m_protocolVersion = version;
	}

	public void addHeaderField(String name, String value) {
		for (String[] header : m_headers) {
			if (header[0].equalsIgnoreCase(name)) {
				header[1] = value;
				return;
			}
		}
		m_headers.add(new String[] { name, value });
	}

	public byte[] getData() {
		return m_data;
	}

	public boolean isComplete() {
		return m_isComplete;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("HTTP/").append(m_protocolVersion).append(' ').append(m_code)
				.append(' ').append(m_reason).append("\r\n");
		boolean hasLength = false;
		for (String[] header : m_headers) {
			text.append(header[0]).append(": ").append(header[1]).append("\r\n");
			hasLength |= header[0].equalsIgnoreCase("Content-Length");
		}
		if (m_isComplete && !hasLength) {
			text.append("Content-Length: ").append(m_data != null ? m_data.length : 0).append("\r\n");
		}
		return text.append("\r\n").toString();
	}
}

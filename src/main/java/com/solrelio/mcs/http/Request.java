package com.solrelio.mcs.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A parsed HTTP request. toString gives back the raw text it was parsed from.
 */
public class Request {
	private final String m_method;
	private final String m_url;
	private final byte[] m_body;
	private final String m_raw;

	public Request(String method, String url, byte[] body, String raw) {
		m_method = method;
		m_url = url;
		m_body = body;
		m_raw = raw;
	}

	public String getMethod() {
		return m_method;
	}

	public String getUrl() {
		return m_url;
	}

	public byte[] getBody() {
		return m_body;
	}

	/**
	 * The decoded value of a query parameter, or null.
	 */
	public String getRequestParamByName(String name) {
		int query = m_url.indexOf('?');
		if (query < 0) {
			return null;
		}
		for (String pair : m_url.substring(query + 1).split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name)) {
				try {
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return m_raw;
	}
}

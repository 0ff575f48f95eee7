package com.solrelio.mcs.http;

public final class HttpUtils {
	private HttpUtils() {
	}

	/**
	 * The URL without its query and fragment, e.g. "/a/b?x=1" gives "/a/b".
	 */
	public static String extractUrlPath(String url) {
		int end = url.length();
		int query = url.indexOf('?');
		int fragment = url.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return url.substring(0, end);
	}
}

/*
 * Parses one HTTP request from the start of a byte buffer. It finds the blank line, checks the
 * request line and each header, and reads Content-Length. It returns null until the whole body is
 * present, so the caller can retry after more bytes arrive.
 */
package com.solrelio.mcs.http.android;

import com.solrelio.mcs.http.Request;

import org.apache.http.HttpException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class HttpHelper {
	private HttpHelper() {
	}

	/**
	 * Parses the request at the start of data.
	 *
	 * @return the request, or null while its header or body (Content-Length) is incomplete.
	 * @throws HttpException when the request line or a header is malformed.
	 */
	public static Request parseRequest(byte[] data, int length) throws HttpException, IOException {
		int headerEnd = -1;
		// The bound i + 3 < length keeps data[i + 3] in range. For "GET / HTTP/1.1\r\n\r\n",
		// headerEnd is 14 + 4 = 18.
		for (int i = 0; i + 3 < length; i++) {
			if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
				headerEnd = i + 4;
				break;
			}
		}
		if (headerEnd < 0) {
			return null;
		}
		// The decoded text stops before the final CRLFCRLF. Element 0 is the request line and the
		// rest are header lines.
		String[] lines = new String(data, 0, headerEnd - 4, StandardCharsets.UTF_8).split("\r\n");
		String[] requestLine = lines[0].split(" ");
		// Exactly three space-separated parts are required, so "GET /a b HTTP/1.1" with four parts
		// is rejected.
		if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
			throw new HttpException("Malformed request line: " + lines[0]);
		}
		int contentLength = 0;
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// A header with no colon, or with a colon at index 0, is rejected.
			if (colon <= 0) {
				throw new HttpException("Malformed header: " + lines[i]);
			}
			if (lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				try {
					contentLength = Integer.parseInt(lines[i].substring(colon + 1).trim());
					// A negative value is rejected. If Content-Length appears more than once, the
					// last one wins.
					if (contentLength < 0) {
						throw new HttpException("Malformed Content-Length: " + lines[i]);
					}
				} catch (NumberFormatException e) {
					throw new HttpException("Malformed Content-Length: " + lines[i]);
				}
			}
		}
		// For example, headerEnd 18 with Content-Length 5 needs 23 bytes; with only 20 buffered,
		// the method returns null.
		int end = headerEnd + contentLength;
		if (end > length) {
			return null;
		}
		return new Request(requestLine[0], requestLine[1], Arrays.copyOfRange(data, headerEnd, end),
				new String(data, 0, end, StandardCharsets.UTF_8));
	}
}

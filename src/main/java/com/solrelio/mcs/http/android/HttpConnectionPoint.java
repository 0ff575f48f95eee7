/*
 * Bytes from the data layer build up in m_input. Each complete request is cut off the front and
 * answered before the next is parsed, so pipelined requests on one connection are served in
 * arrival order. The ID set by the HTTP layer is passed to the handler with each request.
 * onConnectionClosed unregisters from the data layer and reports the close to the HttpLayer.
 */
package com.solrelio.mcs.http.android;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.http.IHttpConnectionPoint;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;
import com.solrelio.mcs.logger.MCSLogger;

import org.apache.http.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP client on a data layer: parses its requests, has the layer's handler answer each one
 * (404 when the handler gives nothing) and writes the responses back; an incomplete response is
 * followed by the handler's further parts and the close. A malformed request gets
 * 400 and closes the connection.
 */
public class HttpConnectionPoint implements IHttpConnectionPoint, IMCSDataLayerNotification {
	private static final String TAG = "HttpConnectionPoint";

	private final IMCSDataLayer m_dataLayer;
	private final HttpLayer m_httpLayer;
	/**
	 * Holds a partial request across onDataReceived calls until HttpHelper finds it complete.
	 */
	private final ByteArrayOutputStream m_input = new ByteArrayOutputStream();
	private final byte[] m_readBuffer = new byte[16 * 1024];
	private int m_id;

	public HttpConnectionPoint(IMCSDataLayer dataLayer, HttpLayer httpLayer) {
		m_dataLayer = dataLayer;
		m_httpLayer = httpLayer;
		m_dataLayer.registerNotification(this);
	}

	@Override
	public synchronized void onDataReceived(IMCSDataLayer layer) {
		int count;
		while ((count = layer.readData(m_readBuffer, m_readBuffer.length)) > 0) {
			m_input.write(m_readBuffer, 0, count);
		}
		try {
			byte[] rest = m_input.toByteArray();
			Request request;
			while ((request = HttpHelper.parseRequest(rest, rest.length)) != null) {
				// Consumed bytes are counted from the request's raw text, which HttpHelper builds
				// from exactly the header and body it parsed. For example, a 60-byte GET header
				// followed by 10 bytes of the next request leaves those 10 bytes in m_input.
				int used = request.toString().getBytes(StandardCharsets.UTF_8).length;
				m_input.reset();
				m_input.write(rest, used, rest.length - used);
				answer(request);
				rest = m_input.toByteArray();
			}
		} catch (HttpException e) {
			MCSLogger.log(TAG, "bad request: " + e.getMessage());
			// The response is complete with null data, so it goes out with Content-Length 0 just
			// before the connection closes.
			sendResponse(new Response("Bad Request", 400, "text/plain", null, true));
			m_dataLayer.closeConnection();
		} catch (IOException e) {
			// An IOException is only logged, and the unparsed bytes stay buffered for the next
			// call.
			MCSLogger.log(TAG, "request", e);
		}
	}

	private void answer(Request request) {
		IRequestHandler handler = m_httpLayer.findHandler(request);
		Response response = handler.processRequest(request, m_id);
		if (response == null) {
			// A handler that returns null is answered with the shared NotFoundHandler's 404.
			response = HttpLayer.m_notFoundHandler.processRequest(request, m_id);
		}
		sendResponse(response);
		if (!response.isComplete()) {
			// without a length the client reads the body up to the close
			Response part;
			// Parts are written until the handler returns null or a part is marked complete. Only
			// each part's data is sent, never its status line or headers.
			while ((part = handler.getAdditionalResponseData(m_id)) != null) {
				writeBody(part);
				if (part.isComplete()) {
					break;
				}
			}
			m_dataLayer.closeConnection();
		}
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer layer) {
		// Stops further events reaching this point before the layer drops it.
		layer.unRegisterNotification(this);
		m_httpLayer.onConnectionClosed(this);
	}

	@Override
	public IMCSDataLayer getDataLayer() {
		return m_dataLayer;
	}

	@Override
	public int getID() {
		return m_id;
	}

	@Override
	public void setID(int id) {
		m_id = id;
	}

	@Override
	public void sendResponse(Response response) {
		// The status line and headers go out first as one write, followed by the body as a
		// separate write when there is one.
		byte[] header = response.toString().getBytes(StandardCharsets.UTF_8);
		m_dataLayer.writeData(header, header.length);
		writeBody(response);
	}

	private void writeBody(Response response) {
		if (response.getData() != null) {
			m_dataLayer.writeData(response.getData(), response.getData().length);
		}
	}
}

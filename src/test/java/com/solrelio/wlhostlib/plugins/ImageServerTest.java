/*
 * Starts the shared ImageServer, adds a handler for paths under /photos/, and fetches through
 * HttpURLConnection to check that a handled request gets its body, while an unclaimed path or a
 * null response yields 404. A raw socket then sends a line that is not an HTTP request and reads
 * until the server closes the connection, expecting a 400 status line.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrelio.mcs.http.IHttpLayer;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// in the same sandbox as the other tests that start the image server on its fixed port
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageServerTest {

	/**
	 * Returns the body as UTF-8 and the status through status[0]; statuses of 400 and above are
	 * read from the error stream, since getInputStream throws for them.
	 */
	private static String get(String path, int[] status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ImageServer.HttpPort + path).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		status[0] = connection.getResponseCode();
		InputStream in = status[0] < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// Reads 256 bytes at a time until read returns -1 at the end of the body.
		for (int count; (count = in.read(buffer)) > 0;) {
			body.write(buffer, 0, count);
		}
		in.close();
		return body.toString("UTF-8");
	}

	@Test(timeout = 20000)
	public void registeredHandlerAnswersAndOtherPathsGet404() throws Exception {
		ImageServer server = ImageServer.getInstance();
		// init has to succeed before handlers are added and requests sent.
		assertTrue(server.init());
		server.addRequestHandler(new IRequestHandler() {
			@Override
			public boolean canProcess(Request request) {
				return request.getUrl().startsWith("/photos/");
			}

			@Override
			public Response processRequest(Request request, int connectionID) {
				if (request.getUrl().startsWith("/photos/missing")) {
					// A claimed request with no response is expected to become a 404.
					return null;
				}
				// The id query parameter goes into the body, so ?id=7 gives "photo 7".
				Response response = new Response("OK", 200, null, ("photo " + request.getRequestParamByName("id")).getBytes(), true);
				response.addHeaderField("Content-Type", "image/png");
				return response;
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
		});

		int[] status = new int[1];
		assertEquals("photo 7", get("/photos/a.png?id=7", status));
		assertEquals(200, status[0]);
		get("/elsewhere/a.png", status);
		assertEquals(404, status[0]);
		get("/photos/missing.png", status);
		assertEquals(404, status[0]);

		// a malformed request is refused and its connection closed
		Socket socket = new Socket("127.0.0.1", ImageServer.HttpPort);
		socket.setSoTimeout(5000);
		OutputStream out = socket.getOutputStream();
		out.write("GARBAGE\r\n\r\n".getBytes());
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Reading until -1 ends only when the server closes the socket; otherwise the 5 second
		// timeout fails the test.
		for (int b; (b = in.read()) >= 0;) {
			reply.write(b);
		}
		socket.close();
		assertTrue(reply.toString("UTF-8"), reply.toString("UTF-8").startsWith("HTTP/1.1 400 "));
	}
}

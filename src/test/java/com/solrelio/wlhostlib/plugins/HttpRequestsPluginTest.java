package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrelio.wlhostlib.WLWebViewWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestsPluginTest {
	private WebApps m_apps;
	private HttpServer m_server;

	@Before
	public void start() throws Exception {
		m_apps = new WebApps(0);
		// a server the page asks: it echoes the request's X-Test header and a POST's body, and answers /missing with 404
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/", exchange -> {
			boolean post = exchange.getRequestMethod().equals("POST");
			byte[] body = post ? ("got " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8") : "it's here\n".getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("X-Test"));
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		m_server.start();
	}

	@After
	public void stop() {
		m_server.stop(0);
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void pageRequestGetsStatusHeadersAndBody() throws Exception {
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		String url = "http://127.0.0.1:" + m_server.getAddress().getPort();
		WebApps.scripts(page).clear();
		WebApps.call(page, "WebLinkHostHttpRequest", "openRequest", "1", "GET", url + "/data");
		WebApps.call(page, "WebLinkHostHttpRequest", "setRequestHeader", "1", "X-Test", "yes");
		WebApps.call(page, "WebLinkHostHttpRequest", "sendRequest", "1", "");

		String headers = WebApps.awaitScript(page, "XMLHttpRequest.HEADERS_RECEIVED");
		assertTrue(headers, headers.startsWith("javascript:var requestID = 1;") && headers.contains("xhr.status = 200;")
				&& headers.toLowerCase().contains("\"x-echo\":\"yes\""));
		String done = WebApps.awaitScript(page, "XMLHttpRequest.DONE");
		assertTrue(done, done.contains("xhr.responseText = 'it\\'s here\\u000A';") && done.contains("xhr.onload()"));

		WebApps.call(page, "WebLinkHostHttpRequest", "openRequest", "2", "GET", url + "/missing");
		WebApps.call(page, "WebLinkHostHttpRequest", "setRequestHeader", "2", "X-Test", "no");
		WebApps.call(page, "WebLinkHostHttpRequest", "sendRequest", "2", "");
		String failed = WebApps.awaitScript(page, "xhr.onerror()");
		assertTrue(failed, failed.startsWith("javascript:var requestID = 2;"));
		assertTrue(WebApps.awaitScript(page, "xhr.status = 404;").startsWith("javascript:var requestID = 2;"));

		// a POST's body reaches the server, and its answer the page (only a 2xx gives the page an answer)
		WebApps.scripts(page).clear();
		WebApps.call(page, "WebLinkHostHttpRequest", "openRequest", "3", "POST", url + "/notes");
		WebApps.call(page, "WebLinkHostHttpRequest", "setRequestHeader", "3", "X-Test", "yes");
		WebApps.call(page, "WebLinkHostHttpRequest", "sendRequest", "3", "note=parked");
		String posted = WebApps.awaitScript(page, "XMLHttpRequest.DONE");
		assertTrue(posted, posted.startsWith("javascript:var requestID = 3;") && posted.contains("xhr.responseText = 'got note=parked';"));
	}
}

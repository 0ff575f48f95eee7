/*
 * Bridges one proxy client to one remote host. Client bytes are buffered as text until a complete
 * HTTP request header parses. Its target is then resolved through the owning proxy, which blocks
 * the calling thread for up to a minute, and a host connection point is opened on the multipoint
 * layer. For CONNECT a 200 Connection established reply is sent; any other request is forwarded.
 * Once the host transport is ready, onDataReceived relays client bytes straight to the host and
 * host bytes straight back. Failures get small HTML error responses, and a client close tears down
 * both sides and deregisters from the proxy.
 */
package com.solrelio.mcs.http.android;

import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IResolveAddressCompletedNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;

/**
 * Handles HTTP proxy connect request. Accepts requests from clients and manages the
 * data transfer.
 *
 */
public class ProxyConnection implements IMCSDataLayerNotification {
	
	/**
	 * Debug switch; while false, the byte counters below are never updated or logged.
	 */
	private static final Boolean _D = false;

	/**
	 * Limit on buffered header text that still fails to parse; past it the client gets a 400 and
	 * the buffer is discarded.
	 */
	private static final int MAX_HTTP_REQUEST_HEADER_SIZE = 16*1024; // 16KB
	
	private IMCSDataLayer m_clientTransport = null;
	private IMCSDataLayer m_hostTransport = null;
	IMCSMultiPointLayer m_multiPointLayer = null;
	private HttpMultiPointProxy m_proxy = null;
	
	private final static String CONNECT = "CONNECT";
	/**
	 * Size of the single read buffer that onDataReceived shares between both directions.
	 */
	private final static int INPUT_BUFFER_SIZE = 256*1024*1; // 256 KB

	/**
	 * Unparsed client text accumulated across reads until a complete request header is available.
	 */
	private StringBuilder m_requestInputBuffer = new StringBuilder();
	private long m_connectionSendHost = 0;
	private long m_connectionSendClient = 0;
	private byte[] m_inputBuffer = new byte[INPUT_BUFFER_SIZE];
	private boolean m_persistentConnection = false;

	private final static String CONNECTION_ESTABLISHED = "HTTP/1.0 200 Connection established\r\n\r\n";
	
	/**
	 * Incremented for each instance, starting at 1; the ID tags log lines and also becomes this
	 * connection's local address in connectToHost.
	 */
	private static long s_ConnectionIDCounter = 1;
	private final long m_connectionID;

	private final static String TAG = "ProxyConnection:";
	
	
	
	public ProxyConnection(IMCSDataLayer socketLayer, IMCSMultiPointLayer multiPointLayer, HttpMultiPointProxy proxy) {
		m_clientTransport = socketLayer;
		m_proxy = proxy;
		m_multiPointLayer = multiPointLayer;
		// From here on, client reads and closes arrive through onDataReceived and
		// onConnectionClosed.
		m_clientTransport.registerNotification(this);

		m_connectionID = s_ConnectionIDCounter++;
		
		MCSLogger.log(TAG+ m_connectionID, "created proxy connection");
		
	}
	public boolean isConnected() {
		return m_clientTransport != null && m_hostTransport != null
				&& m_clientTransport.isReady() && m_hostTransport.isReady();
	}

	/**
	 * Each transport is nulled after it is closed, so a repeated call finds nothing left to close.
	 */
	public void closeConnection() {
		MCSLogger.log(TAG+m_connectionID, "closeConnection()!");

		if (m_clientTransport != null) {
			m_clientTransport.unRegisterNotification(this);
			m_clientTransport.closeConnection();
			m_clientTransport = null;
		}

		
		if (m_hostTransport != null) {
			m_hostTransport.unRegisterNotification(this);
			m_hostTransport.closeConnection();
			m_hostTransport = null;
		}

	}

	@Override
	public void onConnectionClosed(IMCSDataLayer connection) {
		if (connection == m_clientTransport) {
			MCSLogger.log(TAG+m_connectionID, "connectionClosed() -> client socket!");
			closeConnection();
			m_proxy.onConnectionClosed(this);
		} else if (connection == m_hostTransport && (!m_persistentConnection)) {
			MCSLogger.log(TAG+ m_connectionID,"connectionClosed() -> host socket!");
			closeConnection();
			m_proxy.onConnectionClosed(this);
		}

		// Any partially received request is discarded, whichever side closed.
		m_requestInputBuffer.delete(0, m_requestInputBuffer.length());
	}

	@Override
	public void onDataReceived(IMCSDataLayer connection) {
		int readCount = 0;
		// Reads until the transport returns 0 or less, so one notification can drain several
		// chunks; data from any transport other than the client is treated as host data.
		do {
			readCount = connection.readData(m_inputBuffer,	m_inputBuffer.length);

			if (readCount > 0) {
				if (connection == m_clientTransport) {
					processClientRequest(m_inputBuffer, readCount);
				} else {
					sendToClient(m_inputBuffer, readCount);
				}
			}
		} while (readCount > 0);
	}

	private void processClientRequest(byte[] buffer, int bytesRead) {
		// Once a ready host exists, client bytes are relayed raw with no HTTP parsing.
		if (m_hostTransport != null && m_hostTransport.isReady()) {
			sendToHost(buffer, bytesRead);

		} else {
			Request request;
			// Each chunk is appended as UTF-8 text and the whole accumulated text is parsed again,
			// so a header split over several reads parses on the read that completes it.
			m_requestInputBuffer.append(new String(buffer, 0, bytesRead, Charset.forName("utf-8")));
			try {
				byte[] bytesToParseReq = m_requestInputBuffer.toString().getBytes(Charset.forName("utf-8"));
				request = HttpHelper.parseRequest(bytesToParseReq, bytesToParseReq.length);
				// A null request means the header is still incomplete.
				if (request != null) {
					// remove parsed request from the input buffer
					String requestData = request.toString();
					// The length of the serialized request is taken as the number of characters it
					// consumed; any text after it stays buffered.
					m_requestInputBuffer.delete(0, requestData.length());

					IMCSConnectionAddress host = getDestination(request);
					if (host != null) {
						if (connectToHost(host)) {
							// A CONNECT is answered locally and not forwarded; later client bytes
							// reach the host through the raw path above. Other methods forward the
							// serialized request text.
							if (request.getMethod().equals(CONNECT)) {
								byte[] msgBytes = CONNECTION_ESTABLISHED.getBytes(Charset.forName("utf-8"));
								m_clientTransport.writeData(msgBytes, msgBytes.length);
							} else {
								byte[] dataBytes = requestData.getBytes(Charset.forName("utf-8"));
								sendToHost(dataBytes, dataBytes.length);
							}
							
						} else {
							// 502 when no host connection point could be created; the else branch
							// gives 400 when the target could not be parsed or resolved.
							Response response = generateResponse(HttpStatus.SC_BAD_GATEWAY, "Bad Gateway", "1.0");
							sendResponseToClient(response);
						}
					} else {
						Response response = generateResponse(HttpStatus.SC_BAD_REQUEST, "Bad Request", "1.0");
						sendResponseToClient(response);
					}

				} else if (m_requestInputBuffer.length() > MAX_HTTP_REQUEST_HEADER_SIZE) {
					// Reached only when the header is still incomplete and more than 16 KB is
					// buffered.
					MCSLogger.log(TAG+ m_connectionID,"processClientRequest() -> request header too large.");
					Response response = generateResponse(HttpStatus.SC_BAD_REQUEST, "Bad Request", "1.0");
					sendResponseToClient(response);
					m_requestInputBuffer.delete(0, m_requestInputBuffer.length());
				}
				
			} catch (HttpException e) {
				// A parse error answers 400 and clears the buffer; an I/O error below answers 500
				// with the exception message in the body.
				MCSLogger.log(TAG+ m_connectionID,"processClientRequest() ", e);
				Response response = generateResponse(HttpStatus.SC_BAD_REQUEST, "Bad Request", "1.0");

				sendResponseToClient(response);
				m_requestInputBuffer.delete(0, m_requestInputBuffer.length());
			} catch (IOException e) {
				MCSLogger.log(TAG+ m_connectionID,"processClientRequest() ", e);

				Response response = generateResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Internal Server Error", "1.0", e);
				sendResponseToClient(response);
				m_requestInputBuffer.delete(0, m_requestInputBuffer.length());
			}
		}
	}
	
	/**
	 * Builds an HTML response whose Content-Length matches the body, or is 0 when content is null;
	 * every caller here passes version 1.0.
	 */
	private Response generateResponse(int code, String reasonPhrase, String version, byte[] content) {
		Response response = new Response(reasonPhrase, code, "text/html", content, true);
		response.setProtocolVersion(version);
		if (m_persistentConnection) {
			response.addHeaderField("Connection", "Keep-Alive");
		}
		if (content != null) {
			response.addHeaderField("Content-Length", String.valueOf(content.length));
		} else {
			response.addHeaderField("Content-Length", String.valueOf(0));
		}
		
		return response;
	}
	
	/**
	 * For code 400 with reason Bad Request, the body is a page whose h1 heading reads 400 - Bad
	 * Request.
	 */
	private Response generateResponse(int code, String reasonPhrase, String version) {
		byte content[] = ("<html><body><h1>"+code+" - "+ reasonPhrase + "</h1></body></html>").getBytes(Charset.forName("utf-8"));

		return generateResponse(code, reasonPhrase, version, content);
	}
	
	private Response generateResponse(int code, String reasonPhrase, String version, Exception e) {
		byte content[] = ("<html><body><h1>"+code+" - "+ reasonPhrase + "</h1><p>" + e.getMessage() + "</p></body></html>").getBytes(Charset.forName("utf-8"));
		
		return generateResponse(code, reasonPhrase, version, content);
	}
	

	/**
	 * When the client transport is gone or not ready, the data is dropped with a log line;
	 * sendToHost treats the host the same way.
	 */
	private void sendToClient(byte[] buffer, int length){
		IMCSDataLayer socketLayer = m_clientTransport;

		if (socketLayer != null && socketLayer.isReady()) {
			socketLayer.writeData(buffer, length);		

			if (_D) {
				m_connectionSendClient += length;
				MCSLogger.log(TAG+ m_connectionID,
						"sent " + length + " bytes to browser. connection total=" + m_connectionSendClient + "bytes");
			}
		} else {
			MCSLogger.log(TAG+ m_connectionID, "sendToClient() not ready for data!");
		}
		
	}
	
	/**
	 * Writes the status line and headers first, then the body as a separate write.
	 */
	private void sendResponseToClient(Response response) {
		IMCSDataLayer socketLayer = m_clientTransport;

		if (socketLayer != null && socketLayer.isReady()) {
			String responseString = response.toString();
			byte responseBytes[] = responseString.getBytes(Charset.forName("utf-8"));
			socketLayer.writeData(responseBytes, responseBytes.length);
			// write content of the response
			if(response.getData() != null) {
				socketLayer.writeData(response.getData(), response.getData().length);
			}
		} else {
			MCSLogger.log(TAG+ m_connectionID, "sendResponseToClient() not ready for data!");
		}
	}
	
	private void sendToHost(byte[] buffer, int length) {
		IMCSDataLayer hostTransport = m_hostTransport;

		if (hostTransport != null && hostTransport.isReady()) {
			hostTransport.writeData(buffer, length);

			if (_D) {
				m_connectionSendHost += length;

				MCSLogger.log(TAG+ m_connectionID,"sent " + length + " bytes to remote host. connection total="
						+ m_connectionSendHost + "bytes");
			}
		} else {
			MCSLogger.log(TAG+ m_connectionID, "sendToHost() not ready for data!");
		}
	}

	/**
	 * Returns null when the URL cannot be parsed, when the port is not a number or is negative, or
	 * when the lookup fails or times out.
	 */
	public IMCSConnectionAddress getDestination(Request request) {
		String hostName = "";
		int port = 80;		

		final String urlString = request.getUrl();

		// Authority form, as sent with CONNECT: example.com:443 gives host example.com and port
		// 443, and with no colon the port stays 80. A value with no dot that is not a full URL
		// goes to the URL parser below.
		if (!urlString.startsWith("http://")
				&& !urlString.startsWith("https://") && urlString.contains(".")) {
			if (urlString.contains(":")) {
				try {
					String strPort = urlString.substring(urlString.indexOf(":") + 1);
					port = Integer.parseInt(strPort);
					if (port < 0)
						return null;

					hostName = urlString.substring(0, urlString.indexOf(":"));
				} catch (NumberFormatException e) {
					MCSLogger.log(TAG+ m_connectionID,"getDestination() -> bad port format.", e);
					return null;
				}
			} else {
				hostName = urlString;
			}
		} else {
			try {
				URL parsedUrl = new URL(request.getUrl());
				hostName = parsedUrl.getHost();
				if (hostName == null)
					hostName = parsedUrl.getPath();

				port = parsedUrl.getPort();
				if (port == -1)
					port = 80;
				
				if (hostName != null && hostName.startsWith("www.")) {
					hostName = hostName.substring(4);
				}

			} catch (MalformedURLException e) {
				MCSLogger.log(TAG+ m_connectionID,"getDestination() -> malformed format.", e);
				return null;
			}
		}

		// The lookup key is host:port, such as example.com:80, and this thread waits for the
		// result.
		AddressRequest addressRequest = new AddressRequest();
		addressRequest.startRequest(hostName + ":" + port);
		IMCSConnectionAddress address = null;
		try {
			address = addressRequest.waitForResult();
		} catch ( InterruptedException e){
			// interrupted
		}
		
		return address;
	}
	
	/**
	 * Turns the proxy's asynchronous lookup into a blocking call. The result comes from either the
	 * completion callback or a main-looper timeout, each setting it under m_signal, and
	 * waitForResult returns on whichever comes first.
	 */
	private class AddressRequest implements IResolveAddressCompletedNotification{

		private final static int TIMEOUT = 60*1000;


		private final Object m_signal = new Object();
		private int m_requestID = -1;
		private IMCSConnectionAddress m_result = null;
		private boolean m_completed = false;
		private final Handler m_handler = new Handler(Looper.getMainLooper());
		
		/**
		 * After 60 seconds, cancels the pending lookup and completes with a null result.
		 */
		final Runnable m_timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				MCSLogger.log(TAG+ m_connectionID, "resolve address requestID=" + m_requestID + " timeout!");
				
				m_proxy.cancelAddressLookUp(m_requestID);

				synchronized (m_signal) {
					m_result = null;
					m_completed = true;
					m_signal.notifyAll();
				}	
			}			
		};

		public void startRequest(String domainName){
			
			MCSLogger.log("ProxyConnection:", "ProxyConnection - start lookup for: " + domainName);


			// The timeout is posted before the lookup so that a cache hit, which calls back inside
			// requestAddressLookUp, can already remove it.
			m_handler.postDelayed(m_timeoutRunnable, TIMEOUT);
			
			
			m_requestID = m_proxy.requestAddressLookUp(domainName, this);
		}
		
		@Override
		public void OnResolveAddressCompleted(int requestID,
				String domainName, IMCSConnectionAddress address) {
			
			MCSLogger.log(TAG+ m_connectionID,"resolved address " + domainName + " -> " + address);
			
			m_handler.removeCallbacks(m_timeoutRunnable);
			
			synchronized (m_signal) {
				m_result = address;
				m_completed = true;
				m_signal.notifyAll();
			}
		}

		/**
		 * Returns at once if already completed; otherwise waits once for up to 60 seconds and
		 * returns whatever result is set by then, null if none.
		 */
		public IMCSConnectionAddress waitForResult() throws InterruptedException{
			synchronized (m_signal) {
				if(!m_completed){
					m_signal.wait(TIMEOUT);
				}
				return m_result;
			}
		}		
	}


	public boolean connectToHost(IMCSConnectionAddress host) {
		TCPIPAddress myAddress = new TCPIPAddress(new InetSocketAddress(longToIp(m_connectionID), 80));

		if (m_multiPointLayer != null) {
			try{
				// Any earlier host transport is unsubscribed before it is closed, so its close
				// callback does not reach this connection.
				if (m_hostTransport != null) {
					m_hostTransport.unRegisterNotification(this);
					m_hostTransport.unregisterCloseNotification(this);
					m_hostTransport.closeConnection();
					m_hostTransport = null;
				}
				m_hostTransport = m_multiPointLayer.createConnectionPoint(host, myAddress);

				if (m_hostTransport != null) {
					m_hostTransport.registerNotification(this);
					m_hostTransport.registerCloseNotification(this);
					m_hostTransport.writeData(null,0);
					return true;
				}

				// connection failed
				MCSLogger.log(TAG+ m_connectionID,"connect to host " + host.toString() + " failed!");
				return false;
			}catch(MCSException ex){
				MCSLogger.log(TAG+ m_connectionID,"connectToHost failed! ", ex);
				return false;

			}
		} else {
			return false;
		}
	}
	
	/**
	 * Adds 0x01010101 to the ID and prints the low four bytes as a dotted quad, most significant
	 * first: 1 + 0x01010101 = 0x01010102 gives 1.1.1.2.
	 */
	private String longToIp(long value) {
		long input = value + 0x01010101;
		StringBuilder b = new StringBuilder(15);

	    for (int i = 0; i < 4; ++i) {
	        b.insert(0, Long.toString(0xFF & input));
	        if (i < 3)
	            b.insert(0, '.');
	        input >>= 8;
	    }
	    
	    return b.toString();
	}

}

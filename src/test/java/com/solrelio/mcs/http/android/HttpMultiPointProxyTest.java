/*
 * Checks that an address lookup answer delivered before SendResolveAddressRequest has returned its
 * request ID still reaches the caller's listener. The stub resolver answers with ID 7 on a
 * separate thread, waits for that thread, and only then returns 7, so the proxy sees a completion
 * for an ID it has not stored yet; the latch confirms the listener was called anyway.
 */
package com.solrelio.mcs.http.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IResolveAddress;
import com.solrelio.mcs.common.IResolveAddressCompletedNotification;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpMultiPointProxyTest {

	@Test(timeout = 10000)
	public void answerThatComesBeforeTheRequestIsStoredReachesTheListener() throws Exception {
		final HttpMultiPointProxy proxy = new HttpMultiPointProxy(0);
		final IMCSConnectionAddress address = new TCPIPAddress(new InetSocketAddress("127.0.0.1", 80));
		proxy.setAddressResolver(new IResolveAddress() {
			@Override
			public int SendResolveAddressRequest(final String hostName) {
				// the answer comes on another thread before this call returns
				Thread answer = new Thread() {
					@Override
					public void run() {
						proxy.OnResolveAddressCompleted(7, hostName, address);
					}
				};
				answer.start();
				try {
					// Joining for up to 500 ms makes the answer come before the request ID is
					// returned, which is the ordering under test.
					answer.join(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Matches the ID passed to OnResolveAddressCompleted above, so the proxy can pair
				// the early answer with this request.
				return 7;
			}

			@Override
			public void RegisterNotification(IResolveAddressCompletedNotification notification) {
			}

			@Override
			public void UnregisterNotification(IResolveAddressCompletedNotification notification) {
			}
		});
		final CountDownLatch resolved = new CountDownLatch(1);
		proxy.requestAddressLookUp("example.org:80", new IResolveAddressCompletedNotification() {
			@Override
			public void OnResolveAddressCompleted(int requestID, String domainName, IMCSConnectionAddress result) {
				resolved.countDown();
			}
		});

		// Fails after two seconds if the listener was never called.
		assertTrue(resolved.await(2, TimeUnit.SECONDS));
	}
}

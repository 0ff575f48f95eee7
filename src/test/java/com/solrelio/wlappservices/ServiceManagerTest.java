/*
 * Exercises the ServiceManager singleton. Services register under a name and protocols and are
 * found by name or by protocol, with results arriving on the main looper. Requests go from a proxy
 * to the service's handler and answers come back to the sender, and pending requests fail when the
 * service is unregistered. Notifications pass through the proxy, and status listeners hear
 * registrations. Every callback appends a string to m_events, so each test compares the whole
 * ordered sequence. tearDown terminates the manager and drains the looper, so no registration
 * carries into the next test.
 */
package com.solrelio.wlappservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerTest {
	/**
	 * The same instance serves all tests, which is why tearDown terminates it.
	 */
	private final ServiceManager m_manager = ServiceManager.getInstance();
	private final List<String> m_events = new ArrayList<String>();

	/** A service that records what reaches it and answers when told to. */
	private class Service implements IServiceHandler {
		final List<IServiceNotificationHandler> m_subscribers = new ArrayList<IServiceNotificationHandler>();
		IServiceResponseNotification m_answer;
		ServiceRequest m_request;
		/**
		 * Each processed request gets the next service-side id from 100, so the first processed
		 * request in a test is known to the service as 100.
		 */
		int m_nextID = 100;

		@Override
		public int onProcessRequest(String path, ServiceRequest request, IServiceResponseNotification notification) {
			m_events.add("process " + path + " " + request.getRequestID());
			m_request = request;
			m_answer = notification;
			return m_nextID++;
		}

		@Override
		public boolean onCancelRequest(int requestID) {
			m_events.add("cancel " + requestID);
			return true;
		}

		@Override
		public void registerForNotification(String name, IServiceNotificationHandler handler) {
			m_subscribers.add(handler);
		}

		@Override
		public void unregisterFromNotification(String name, IServiceNotificationHandler handler) {
			m_subscribers.remove(handler);
		}

		@Override
		public void removeAllNotifications() {
			m_subscribers.clear();
		}

		void notifySubscribers(String data) {
			// Iterates over a copy, so a handler may unregister itself during the call without
			// disturbing the loop.
			for (IServiceNotificationHandler handler : new ArrayList<IServiceNotificationHandler>(m_subscribers)) {
				handler.onNotification("status", data.getBytes());
			}
		}
	}

	private final IServiceDiscoveryNotification m_discovery = new IServiceDiscoveryNotification() {
		@Override
		public boolean onServiceFound(ServiceProxy service, int flags) {
			m_events.add("found " + service.getServiceName());
			// Keeps the last proxy found, which register() hands back.
			m_proxy = service;
			return true;
		}

		@Override
		public void onServiceDiscoveryCompleted(int numServicesFound) {
			m_events.add("completed " + numServicesFound);
		}

		@Override
		public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode error) {
			m_events.add("failed " + error);
		}
	};
	private ServiceProxy m_proxy;

	private final IServiceResponseNotification m_sender = new IServiceResponseNotification() {
		@Override
		public void onResponseReceived(ServiceRequest request, ServiceResponse response) {
			m_events.add("response " + request.getRequestID() + " " + new String(response.getResponseBody()));
		}

		@Override
		public void onRequestFailed(ServiceRequest request, EServiceErrorCode error, ServiceResponse response) {
			m_events.add("error " + request.getRequestID() + " " + error);
		}
	};

	@After
	public void tearDown() {
		m_manager.terminate();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ServiceProxy register(String name, IServiceHandler service, String... protocols) {
		assertTrue(m_manager.registerService(name, Arrays.asList(protocols), service));
		m_manager.findServiceByName(name, m_discovery);
		idle();
		// Discovery events from the lookup are cleared, so each test's event list starts empty.
		m_events.clear();
		return m_proxy;
	}

	@Test
	public void servicesAreFoundByNameOrByProtocol() {
		Service player = new Service();
		assertTrue(m_manager.registerService("player", Arrays.asList("io.wlservice.mediaplayer"), player));
		assertTrue(m_manager.registerService("radio", Arrays.asList("io.wlservice.mediaplayer", "io.radio"), new Service()));
		// A second registration under a taken name is refused, whatever its protocols.
		assertFalse(m_manager.registerService("player", Arrays.asList("other"), new Service()));

		m_manager.findServiceByName("radio", m_discovery);
		m_manager.findServiceByProtocol("io.wlservice.mediaplayer", m_discovery, false);
		m_manager.findServiceByProtocol("io.wlservice.mediaplayer", m_discovery, true);
		m_manager.findServiceByProtocol("io.none", m_discovery, false);
		m_manager.findServiceByName("", m_discovery);
		// Each query is answered only when the looper runs, in the order the queries were made.
		assertTrue("results come on the main looper", m_events.isEmpty());
		idle();

		// By protocol with true only the first match is reported ("found player", "completed 1"),
		// an unmatched protocol completes with 0, and an empty name fails as InvalidQuery.
		assertEquals(Arrays.asList("found radio", "completed 1",
				"found player", "found radio", "completed 2",
				"found player", "completed 1",
				"completed 0",
				"failed InvalidQuery"), m_events);

		// Neither call removes anything: the first gives a handler other than the registered one,
		// the second gives player's handler for "radio".
		m_manager.unregisterService("player", new Service());
		m_manager.unregisterService("radio", player);
		m_events.clear();
		m_manager.findServiceByProtocol("io.wlservice.mediaplayer", m_discovery, false);
		idle();
		assertEquals("only the registered handler unregisters a name",
				Arrays.asList("found player", "found radio", "completed 2"), m_events);
	}

	@Test
	public void requestReachesTheServiceAndItsResponseTheSender() {
		Service service = new Service();
		ServiceProxy proxy = register("guidance", service, "guidance");

		ServiceRequest request = new ServiceRequest();
		request.setRequestMethod(ERequestMethod.PUT);
		request.setRequestBody("routeID=1".getBytes());
		int id = proxy.sendRequest("/media/player?command=PLAY", request, m_sender);
		// The id returned by sendRequest is also stored in the request.
		assertEquals(id, request.getRequestID());
		assertTrue("the service gets the request after sendRequest returns", m_events.isEmpty());
		idle();
		assertEquals(Arrays.asList("process /media/player?command=PLAY " + id), m_events);
		assertArrayEquals("routeID=1".getBytes(), service.m_request.getRequestBody());

		ServiceRequest rebuilt = new ServiceRequest();
		ServiceResponse response = new ServiceResponse();
		response.setResponseBody("{\"mediaStatus\":\"PLAYING\"}".getBytes());
		// The answer carries a new request object, yet the sender is told about its own request
		// id; the repeated answer produces no second event.
		service.m_answer.onResponseReceived(rebuilt, response);
		service.m_answer.onResponseReceived(rebuilt, response);
		assertEquals("the sender gets its own request, once", Arrays.asList(
				"process /media/player?command=PLAY " + id,
				"response " + id + " {\"mediaStatus\":\"PLAYING\"}"), m_events);
	}

	@Test
	public void cancelledOrUnknownRequestsFail() {
		Service service = new Service();
		ServiceProxy proxy = register("routing", service, "route");

		int delivered = proxy.sendRequest("route", new ServiceRequest(), m_sender);
		idle();
		// This request is sent but not yet delivered, because the looper has not run since it was
		// sent.
		int undelivered = proxy.sendRequest("route", new ServiceRequest(), m_sender);
		IServiceResponseNotification lateAnswer = service.m_answer;
		// Unregistering cancels the delivered request at the service under the service's own id
		// 100 and fails both pending requests as Cancelled; the late answer that follows reaches
		// no one.
		m_manager.unregisterService("routing", service);
		lateAnswer.onResponseReceived(new ServiceRequest(), new ServiceResponse());
		idle();

		// A request to a proxy whose service is gone fails as NotAvailable.
		int unknown = proxy.sendRequest("route", new ServiceRequest(), m_sender);
		idle();
		assertEquals(Arrays.asList("process route " + delivered,
				"cancel 100",
				"error " + delivered + " Cancelled",
				"error " + undelivered + " Cancelled",
				"error " + unknown + " NotAvailable"), m_events);

		assertSame(EServiceErrorCode.UnsupportedRequest, EServiceErrorCode.valueOf((byte) 1));
		// (byte) 300 is 44, which matches no error code, so valueOf returns null.
		assertNull(EServiceErrorCode.valueOf((byte) 300));
	}

	@Test
	public void notificationsReachTheHandlersRegisteredThroughTheProxy() {
		Service service = new Service();
		ServiceProxy proxy = register("mediaplayer", service, "io.wlservice.mediaplayer");
		IServiceNotificationHandler handler = new IServiceNotificationHandler() {
			@Override
			public void onNotification(String name, byte[] data) {
				m_events.add(name + " " + new String(data));
			}
		};

		// Notifications arrive synchronously, with no looper run, and carry the name the service
		// sends ("status"), not the one registered.
		proxy.registerForNotification("mediaPlayer", handler);
		service.notifySubscribers("PLAYING");
		proxy.unregisterFromNotification("mediaPlayer", handler);
		service.notifySubscribers("PAUSED");
		proxy.registerForNotification("mediaPlayer", handler);
		// Unregistering the service drops the handler registered again just before, so neither
		// PAUSED nor STOPPED is heard.
		m_manager.unregisterService("mediaplayer", service);
		service.notifySubscribers("STOPPED");

		assertEquals(Arrays.asList("status PLAYING"), m_events);
	}

	@Test
	public void statusListenersHearRegistrations() {
		IServiceStatusNotification listener = new IServiceStatusNotification() {
			@Override
			public void onServiceRegistered(String name, List<String> protocols) {
				m_events.add("registered " + name + " " + protocols);
			}

			@Override
			public void onServiceUnregistered(String name) {
				m_events.add("unregistered " + name);
			}
		};
		Service early = new Service();
		m_manager.registerService("early", Arrays.asList("a"), early);
		idle();

		// A listener added late is still told about "early", which is already registered; adding
		// it twice gives no duplicate events.
		m_manager.registerForServiceStatusNotification(listener);
		m_manager.registerForServiceStatusNotification(listener);
		m_manager.registerService("late", Arrays.asList("b", "c"), new Service());
		m_manager.unregisterService("early", early);
		idle();
		// After removal the listener hears nothing, so "after" is absent.
		m_manager.unRegisterForServiceStatusNotification(listener);
		m_manager.registerService("after", Arrays.asList("d"), new Service());
		idle();

		assertEquals(Arrays.asList("registered early [a]", "registered late [b, c]", "unregistered early"), m_events);
	}
}

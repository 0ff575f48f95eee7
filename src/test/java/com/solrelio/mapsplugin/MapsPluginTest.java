/*
 * Tests the maps plugin end to end under Robolectric. setUp builds an activity whose root holds
 * the page WebView and hands the plugin a proxy IWebviewWrapper that records each registered JS
 * interface in m_js. It then runs the page's NavSDK init. Tests call those interfaces directly and
 * read the answers by matching the javascript: URLs that PageView collects against CALL, running
 * the main looper until the expected callback appears. Client-app tests instead look services up
 * through ServiceManager and collect response bodies in m_responses. tearDown shuts everything
 * down so no state carries over.
 */
package com.solrelio.mapsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.javascript_bridge.GeocodeSearchService_JS;
import com.solrelio.mapsplugin.javascript_bridge.GuidanceService_JS;
import com.solrelio.mapsplugin.javascript_bridge.MapService_JS;
import com.solrelio.mapsplugin.javascript_bridge.MapView_JS;
import com.solrelio.mapsplugin.javascript_bridge.NavSDK_JS;
import com.solrelio.mapsplugin.javascript_bridge.PlaceSearchService_JS;
import com.solrelio.mapsplugin.javascript_bridge.PositionService_JS;
import com.solrelio.mapsplugin.javascript_bridge.RoutingService_JS;
import com.solrelio.mapsplugin.service.wlappservice.DestinationSearchService;
import com.solrelio.mapsplugin.service.wlappservice.GuidanceService;
import com.solrelio.mapsplugin.service.wlappservice.RoutingService;
import com.solrelio.mapsplugin.service.wlappservice.WLAppServiceManager;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceDiscoveryErrorCode;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceDiscoveryNotification;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlappservices.ServiceProxy;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;
import com.solrelio.wlhostlib.plugins.WebApps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import placesearch.PlaceSearchServer;

/**
 * The maps plugin as a page uses it: each JS interface is called as the page would after
 * NavServices_NavSDK.init(), and what the plugin sends back is read from the javascript: URLs the
 * page's WebView is given. Client apps reach the same services through the app-services registry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapsPluginTest {
	/**
	 * Matches one callback URL. Group 1 is the callback id, group 2 is the function name (or null
	 * when the page is handed undefined), and group 3 is the JSON argument array; DOTALL lets the
	 * arguments span lines. For example, javascript:NavServiceStorage.callFunction("map",
	 * "onMapViewPrepare", [0]); gives map, onMapViewPrepare and [0].
	 */
	private static final Pattern CALL = Pattern.compile(
			"javascript:NavServiceStorage\\.callFunction\\(\"([^\"]*)\", (?:\"([^\"]*)\"|undefined), (\\[.*\\])\\);", Pattern.DOTALL);
	/**
	 * The harbour point: HARBOR holds the same coordinates, and the default coordinates switched
	 * on by broadcast resolve to it as well.
	 */
	private static final double LAT = 32.70625;
	private static final double LNG = -117.15188;
	private static final String HARBOR = "{\"name\":\"Harbor\",\"geolocation\":{\"latitude\":32.70625,\"longitude\":-117.15188}}";
	private static final String AIRPORT = "{\"name\":\"Airport\",\"geolocation\":{\"latitude\":32.7338,\"longitude\":-117.1933}}";

	/** The page's WebView: keeps every URL it is asked to load. */
	private static class PageView extends WebView {
		/**
		 * Readers copy this list before iterating, so matching never walks it while an add is in
		 * progress.
		 */
		final List<String> m_urls = Collections.synchronizedList(new ArrayList<String>());

		PageView(Context context) {
			super(context);
		}

		@Override
		public void loadUrl(String url) {
			// Only records the URL; nothing runs in the WebView, so these strings are all the
			// tests see of the plugin's output.
			m_urls.add(url);
		}
	}

	/** A geocoder backend that names the street at any point "Harbor Dr". */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			address.setThoroughfare("Harbor Dr");
			return Collections.singletonList(address);
		}
	}

	private Application m_app;
	/**
	 * JS interface objects, keyed by the name the plugin registered them under and filled by the
	 * wrapper proxy.
	 */
	private final Map<String, Object> m_js = new HashMap<>();
	/**
	 * Answer bodies from send, in arrival order; send reads the entry at the size it saw just
	 * before sending.
	 */
	private final List<String> m_responses = Collections.synchronizedList(new ArrayList<String>());
	private FrameLayout m_root;
	private PageView m_page;
	private MapsPlugin m_plugin;
	private IWebviewWrapper m_wrapper;
	private PlaceSearchServer m_placeServer;

	@Before
	public void setUp() throws Exception {
		m_app = RuntimeEnvironment.getApplication();
		// Granted before WEBLINK and the plugin are set up, so location access is allowed from the
		// start.
		shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WEBLINK.instance.init(m_app, 0);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		m_root = new FrameLayout(activity);
		m_page = new PageView(activity);
		// The page fills the root, and prepareMapView later places the map view beneath it at
		// index 0.
		m_root.addView(m_page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(m_root);

		// Answers only the page view, interface registration, and identity-based hashCode and
		// equals, so the proxy can be hashed and compared; every other call returns null.
		m_wrapper = (IWebviewWrapper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IWebviewWrapper.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getWebView")) {
						return m_page;
					}
					if (method.getName().equals("registerJavascriptInterface")) {
						// args[0] is the interface object and args[1] is the name the page reaches
						// it by.
						m_js.put((String) args[1], args[0]);
					}
					if (method.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					return method.getName().equals("equals") ? proxy == args[0] : null;
				});
		m_plugin = new MapsPlugin(m_app);
		m_plugin.init();
		m_plugin.onWebviewCreated(m_wrapper);
		// The page's own start-up call, made only after onWebviewCreated has registered the
		// interfaces; idle() then runs whatever it posted.
		js(NavSDK_JS.class, "NavServices_NavSDK").init();
		idle();
	}

	@After
	public void tearDown() {
		if (m_placeServer != null) {
			m_placeServer.stop();
		}
		// NavSDK and WLAppServiceManager are singletons, so terminating them here keeps their
		// state from carrying into the next test.
		NavSDK.getInstance().terminate();
		WLAppServiceManager.getInstance().terminate();
		m_plugin.terminate();
	}

	private <T> T js(Class<T> type, String name) {
		// Returns null for a name that was never registered.
		return type.cast(m_js.get(name));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the page has heard fname from callback id, for at most 10 s. */
	private List<JSONArray> await(String id, String fname) throws Exception {
		// Uses real time and sleeps between rounds, so work outside the main looper, such as the
		// HTTP search, has time to finish. On timeout the failure message lists every URL heard so
		// far.
		long end = System.currentTimeMillis() + 10000;
		while (calls(id, fname).isEmpty()) {
			if (System.currentTimeMillis() > end) {
				fail("no " + fname + " for " + id + " in " + m_page.m_urls);
			}
			idle();
			Thread.sleep(10);
		}
		// Returns every matching call, not only the first, so callers pick by index.
		return calls(id, fname);
	}

	/** The arguments of every call of fname ("" for none) on callback id, in order. */
	private List<JSONArray> calls(String id, String fname) throws Exception {
		List<JSONArray> found = new ArrayList<>();
		// Iterates a copy, so URLs added meanwhile do not disturb the loop.
		for (String url : new ArrayList<>(m_page.m_urls)) {
			Matcher matcher = CALL.matcher(url);
			// For an undefined name, group 2 is null and String.valueOf turns it into "null",
			// which is what fname must be to match it.
			if (matcher.matches() && matcher.group(1).equals(id) && String.valueOf(matcher.group(2)).equals(fname)) {
				found.add(new JSONArray(matcher.group(3)));
			}
		}
		return found;
	}

	/** The page's callback names for id, in the order the page heard them. */
	private List<String> names(String id) {
		List<String> found = new ArrayList<>();
		for (String url : new ArrayList<>(m_page.m_urls)) {
			Matcher matcher = CALL.matcher(url);
			if (matcher.matches() && matcher.group(1).equals(id)) {
				// Adds null for a call whose name was undefined.
				found.add(matcher.group(2));
			}
		}
		return found;
	}

	private int prepareMap() throws Exception {
		int mapId = js(MapService_JS.class, "NavServices_MapService").prepareMapView(0, 0, 320, 240, "map");
		// Waits for the page callback so the map view is in place before a test inspects the
		// layout.
		await("map", "onMapViewPrepare");
		return mapId;
	}

	private GoogleMap googleMap() {
		// The map view is root child 0 once prepareMap has run. getMapAsync delivers through the
		// main looper, so idle() must run before map[0] is read; the one-slot array lets the
		// lambda store the result.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) m_root.getChildAt(0)).getMapAsync(googleMap -> map[0] = googleMap);
		idle();
		return map[0];
	}

	private void startPlaceServer() throws Exception {
		// The URL is built from getPort(), so searches reach whatever port the server got.
		// commit() writes synchronously, so the setting is in place before any search starts.
		m_placeServer = new PlaceSearchServer(new File("stubs/placesearch/places.json"), 0);
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("place_search_url",
				"http://127.0.0.1:" + m_placeServer.getPort() + PlaceSearchServer.PATH).commit();
	}

	private void pushFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Timestamped with the current time. simulateLocation hands the fix to the registered
		// listeners, and idle() then runs whatever they posted.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	private JSONObject calculateRoute() throws Exception {
		// The service must accept the request; the route is the first argument of the first
		// onRouteFinished call.
		assertTrue(js(RoutingService_JS.class, "NavServices_RoutingService").calculateRoute(HARBOR, AIRPORT, "RM_FASTEST", "route"));
		return await("route", "onRouteFinished").get(0).getJSONObject(0);
	}

	@Test
	public void prepareMapViewAddsTheMapUnderTheWebView() throws Exception {
		assertEquals(0, prepareMap());

		assertTrue(m_root.getChildAt(0) instanceof MapView);
		// The page stays on top of the map, at index 1.
		assertSame(m_page, m_root.getChildAt(1));
		assertEquals(0, await("map", "onMapViewPrepare").get(0).getInt(0));
	}

	@Test
	public void twoMapsPreparedAtOnceGetTheirOwnIds() throws Exception {
		MapService_JS mapService = js(MapService_JS.class, "NavServices_MapService");
		// Both calls come before the main thread runs: each map still gets its own id.
		assertEquals(0, mapService.prepareMapView(0, 0, 320, 240, "a"));
		assertEquals(1, mapService.prepareMapView(0, 0, 320, 240, "b"));

		assertEquals(0, await("a", "onMapViewPrepare").get(0).getInt(0));
		assertEquals(1, await("b", "onMapViewPrepare").get(0).getInt(0));
	}

	@Test
	public void mapPreparedWithALastKnownPositionCentresOnIt() throws Exception {
		Intent useDefault = new Intent(NavSDK.BROADCAST_ACTION_USE_DEFAULT_COORDINATES);
		useDefault.putExtra(NavSDK.EXTENDED_ACTION_USE_DEFAULT_COORDINATES, true);
		// Sent synchronously, so the default coordinates are in force before prepareMap runs. The
		// camera then centres on them to within 1e-4 degrees.
		LocalBroadcastManager.getInstance(m_app).sendBroadcastSync(useDefault);

		prepareMap();
		idle();
		GoogleMap map = googleMap();
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-4);
	}

	@Test
	public void addPinWithAPlainGeolocationCentresOnIt() throws Exception {
		int mapId = prepareMap();
		GoogleMap map = googleMap();

		js(MapView_JS.class, "NavServices_MapView").addPin(mapId, "{\"latitude\":32.7338,\"longitude\":-117.1933}");
		idle();
		assertEquals(32.7338, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(-117.1933, map.getCameraPosition().target.longitude, 1e-4);
		// The pin stands on that point.
		MapView view = (MapView) m_root.getChildAt(0);
		// The pin is the last ImageView among the map view's children.
		ImageView pin = null;
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof ImageView) {
				pin = (ImageView) view.getChildAt(i);
			}
		}
		assertNotNull(pin);
		Point onScreen = map.getProjection().toScreenLocation(new LatLng(32.7338, -117.1933));
		// The pin is centred horizontally: its left edge plus half its width lands on the point's
		// screen x, to within one pixel.
		assertEquals(onScreen.x, pin.getX() + pin.getLayoutParams().width / 2f, 1);
	}

	@Test
	public void addPinAndSetGeolocationChangeWhatTheMapShows() throws Exception {
		int mapId = prepareMap();
		GoogleMap map = googleMap();
		MapView view = (MapView) m_root.getChildAt(0);
		MapView_JS mapView = js(MapView_JS.class, "NavServices_MapView");

		mapView.setZoomLevel(mapId, 14);
		mapView.addPin(mapId, HARBOR);
		idle();
		ImageView pin = null;
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof ImageView) {
				pin = (ImageView) view.getChildAt(i);
			}
		}
		assertNotNull(pin);
		// The map centres on the pin, which stands on its point.
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-4);
		Point onScreen = map.getProjection().toScreenLocation(new LatLng(LAT, LNG));
		assertEquals(onScreen.x, pin.getX() + pin.getLayoutParams().width / 2f, 1);
		// The pin's bottom edge, y plus height, sits on the point, so the pin is drawn above its
		// spot.
		assertEquals(onScreen.y, pin.getY() + pin.getLayoutParams().height, 1);

		mapView.setGeolocation(mapId, "{\"latitude\":32.7338,\"longitude\":-117.1933}");
		idle();
		assertEquals(32.7338, map.getCameraPosition().target.latitude, 1e-4);
		// After the camera moves to the airport, the harbour point lands elsewhere on screen, and
		// the pin must follow it to that new position.
		Point moved = map.getProjection().toScreenLocation(new LatLng(LAT, LNG));
		assertNotEquals(onScreen, moved);
		assertEquals(moved.x, pin.getX() + pin.getLayoutParams().width / 2f, 1);
		assertEquals(moved.y, pin.getY() + pin.getLayoutParams().height, 1);
	}

	@Test
	public void followLocationStateReadsBackWhatThePageSet() throws Exception {
		int mapId = prepareMap();
		MapView_JS mapView = js(MapView_JS.class, "NavServices_MapView");

		mapView.setShouldFollowingLocation(mapId, true);
		// Read straight back with no idle(), so the flag must be stored during the call itself.
		assertTrue(mapView.getShouldFollowingLocation(mapId));
	}

	@Test
	public void searchByKeywordReportsNearbyPlacesFromTheSearchServer() throws Exception {
		startPlaceServer();

		js(PlaceSearchService_JS.class, "NavServices_PlaceSearchService").searchByKeyword((float) LAT, (float) LNG, "coffee", null, null, 5, "search");
		await("search", "onSearchFinished");
		// Idles about 200 ms more after onSearchFinished, so any late callback would show up in
		// the exact sequence checked next.
		for (int i = 0; i < 20; i++) {
			idle();
			Thread.sleep(10);
		}

		// Exactly two onPlaceFound calls fall between start and finish, in the order of the places
		// file the server was started with.
		assertEquals(List.of("onSearchStarted", "onPlaceFound", "onPlaceFound", "onSearchFinished"), names("search"));
		List<JSONArray> places = calls("search", "onPlaceFound");
		assertEquals("Harbor Coffee", places.get(0).getJSONObject(0).getString("name"));
		assertEquals("Hillcrest Coffee House", places.get(1).getJSONObject(0).getString("name"));
		assertEquals(-117.1702, places.get(0).getJSONObject(0).getJSONObject("geolocation").getDouble("longitude"), 1e-6);
	}

	@Test
	public void searchByKeywordReportsAnUnreachableSearchServerAsAnError() throws Exception {
		startPlaceServer();
		// The URL still points at the stopped server's port, so the search request fails and the
		// error is reported between start and finish.
		m_placeServer.stop();
		m_placeServer = null;

		js(PlaceSearchService_JS.class, "NavServices_PlaceSearchService").searchByKeyword((float) LAT, (float) LNG, "coffee", null, null, 5, "search");
		await("search", "onSearchFinished");
		assertEquals(List.of("onSearchStarted", "onSearchError", "onSearchFinished"), names("search"));
	}

	@Test
	@Config(shadows = StreetGeocoder.class)
	public void searchGeocodeTurnsAPositionIntoAStreet() throws Exception {
		// With the StreetGeocoder shadow, any point resolves to "Harbor Dr" at the queried
		// coordinates, which is why the latitude matches LAT.
		js(GeocodeSearchService_JS.class, "NavServices_GeocodeSearchService").searchGeocode((float) LAT, (float) LNG, false, "geo");
		await("geo", "onSearchFinished");

		assertEquals(List.of("onSearchStarted", "onGeocodeFound", "onSearchFinished"), names("geo"));
		JSONObject geocode = calls("geo", "onGeocodeFound").get(0).getJSONObject(0);
		assertEquals("Harbor Dr", geocode.getString("street"));
		assertEquals(LAT, geocode.getJSONObject("geolocation").getDouble("latitude"), 1e-4);
	}

	@Test
	public void calculatedRouteIsGuided() throws Exception {
		JSONObject route = calculateRoute();
		assertEquals(List.of("onRouteStarted", "onRouteFinished"), names("route"));
		JSONArray steps = route.getJSONArray("maneuvers");
		assertEquals(2, steps.length());
		// North from the harbour, then left towards the airport in the west.
		assertEquals("left", steps.getJSONObject(1).getJSONObject("nextManeuver").getString("maneuverType"));
		assertTrue(route.getInt("distance") > 3000);

		GuidanceService_JS guidance = js(GuidanceService_JS.class, "NavServices_GuidanceService");
		guidance.startGuidance(route.getInt("routeId"), "guide");
		// Advances the main looper's clock by 500 ms so guidance can post its first info and
		// maneuver list before it is stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		guidance.stopGuidance();
		idle();

		assertEquals(List.of("onGuidanceStarted", "onGuidanceInfo", "onManeuversChanged", "onGuidanceFinished"), names("guide"));
		assertEquals(route.getInt("routeId"), calls("guide", "onGuidanceStarted").get(0).getJSONObject(0).getInt("routeId"));
		JSONArray maneuvers = calls("guide", "onManeuversChanged").get(0).getJSONArray(0);
		// The guidance maneuver list matches the route's steps one by one, compared by maneuver
		// type.
		assertEquals(steps.length(), maneuvers.length());
		for (int i = 0; i < steps.length(); i++) {
			assertEquals(steps.getJSONObject(i).getJSONObject("nextManeuver").getString("maneuverType"), maneuvers.getJSONObject(i).getString("maneuverType"));
		}
		JSONObject info = calls("guide", "onGuidanceInfo").get(0).getJSONObject(0);
		// At the start, the distance left equals the whole route's distance.
		assertEquals(route.getInt("distance"), info.getInt("distToDestination"));
	}

	@Test
	public void startGuidanceBeforeARouteWaitsForOne() throws Exception {
		// Route 0 is requested before any route exists, and nothing reaches the page until one is
		// calculated. After that, info and maneuvers arrive, but no onGuidanceStarted.
		js(GuidanceService_JS.class, "NavServices_GuidanceService").startGuidance(0, "guide");
		idle();
		assertTrue(names("guide").isEmpty());

		calculateRoute();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(List.of("onGuidanceInfo", "onManeuversChanged"), names("guide"));
	}

	@Test
	public void watchPositionReportsTheFixes() throws Exception {
		js(PositionService_JS.class, "NavServices_PositionService").watchPosition("pos");
		pushFix(LAT, LNG);
		await("pos", "onNewPosition");

		JSONObject position = calls("pos", "onNewPosition").get(0).getJSONObject(0);
		assertEquals(LAT, position.getJSONObject("geoPosition").getDouble("latitude"), 1e-6);
		assertEquals(LNG, position.getJSONObject("geoPosition").getDouble("longitude"), 1e-6);
		// A single fix also counts once as a significant position.
		assertEquals(1, calls("pos", "onNewSignificantPosition").size());
	}

	@Test
	public void initAfterTerminateLeavesOneLocationListener() {
		LocationManager manager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
		// setUp already started NavSDK, so terminate followed by init must leave exactly one GPS
		// request, not two.
		NavSDK.getInstance().terminate();
		NavSDK.getInstance().init(m_app);

		assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void gpsSimulatorSwitchesReachThePositionService() {
		MapService_JS mapService = js(MapService_JS.class, "NavServices_MapService");
		// Before the switch, the default geolocation is the string "null"; after the synchronous
		// broadcast, it is the harbour point as JSON.
		assertEquals("null", mapService.getDefaultGeolocation());

		Intent useDefault = new Intent(NavSDK.BROADCAST_ACTION_USE_DEFAULT_COORDINATES);
		useDefault.putExtra(NavSDK.EXTENDED_ACTION_USE_DEFAULT_COORDINATES, true);
		LocalBroadcastManager.getInstance(m_app).sendBroadcastSync(useDefault);

		assertEquals("{\"latitude\":32.70625,\"longitude\":-117.15188}", mapService.getDefaultGeolocation());
	}

	// Client apps, through the app-services registry.

	private ServiceProxy find(String name) {
		final ServiceProxy[] found = new ServiceProxy[1];
		ServiceManager.getInstance().findServiceByName(name, new IServiceDiscoveryNotification() {
			@Override
			public boolean onServiceFound(ServiceProxy service, int flags) {
				found[0] = service;
				return false;
			}

			@Override
			public void onServiceDiscoveryCompleted(int numServicesFound) {
			}

			@Override
			public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode error) {
			}
		});
		// Discovery results arrive through the main looper, so idle() runs before the result is
		// read; the assert uses the service name as its message.
		idle();
		assertNotNull(name, found[0]);
		return found[0];
	}

	/** Sends the request and returns the service's answer, waiting at most 10 s for it. */
	private JSONObject send(String service, String path, ERequestMethod method, String body) throws Exception {
		ServiceRequest request = new ServiceRequest();
		request.setRequestMethod(method);
		if (body != null) {
			request.setRequestBody(body.getBytes(StandardCharsets.UTF_8));
		}
		// Requests are sent one at a time, so this request's answer lands at this index.
		int before = m_responses.size();
		find(service).sendRequest(path, request, new IServiceResponseNotification() {
			@Override
			public void onResponseReceived(ServiceRequest request, ServiceResponse response) {
				m_responses.add(new String(response.getResponseBody(), StandardCharsets.UTF_8));
			}

			@Override
			public void onRequestFailed(ServiceRequest request, EServiceErrorCode error, ServiceResponse response) {
				// A failure is stored as plain text, so new JSONObject below throws and the test
				// fails on it.
				m_responses.add("failed " + error);
			}
		});
		// Returns once m_responses has grown past that index.
		WebApps.pumpUntil("a response", () -> m_responses.size() > before);
		return new JSONObject(m_responses.get(before));
	}

	@Test
	public void clientAppFindsDestinationsByString() throws Exception {
		startPlaceServer();
		// A position is set, and the place server is running, before the destination request is
		// sent.
		pushFix(LAT, LNG);

		JSONObject answer = send(DestinationSearchService.NAME, "destination?searchRadius=1000&searchString=coffee", ERequestMethod.GET, null);

		JSONArray destinations = answer.getJSONArray("destination");
		assertEquals(2, destinations.length());
		assertEquals("Harbor Coffee", destinations.getJSONObject(0).getString("name"));
		assertEquals(32.7075, destinations.getJSONObject(0).getJSONObject("geoPoint").getDouble("lat"), 1e-6);
	}

	@Test
	public void clientAppGetsARouteByIdAndTheLastRoute() throws Exception {
		// A plain "route" request answers with a Connection status, even before any route has been
		// calculated.
		assertEquals("Success", send(RoutingService.NAME, "route", ERequestMethod.GET, null).getString("Connection"));
		int routeId = calculateRoute().getInt("routeId");

		JSONObject byId = send(RoutingService.NAME, "route/" + routeId + "?returnInstructions=true", ERequestMethod.GET, null);
		assertEquals(routeId, byId.getJSONObject("routeInfo").getInt("routeID"));
		// The destination comes back as a JSON string inside routeInfo, so it is parsed a second
		// time to read its name.
		assertEquals("Airport", new JSONObject(byId.getJSONObject("routeInfo").getString("destination")).getString("name"));
		assertEquals(2, byId.getJSONArray("routeLegs").getJSONObject(0).getJSONArray("maneuvers").length());

		JSONObject last = send(RoutingService.NAME, "route/default", ERequestMethod.GET, null);
		assertEquals(routeId, last.getJSONObject("routeInfo").getInt("routeID"));
		// An id one past the calculated route has no route, and it gets the same error as when
		// none has been calculated.
		assertEquals("NO_ROUTES_CALCULATED", send(RoutingService.NAME, "route/" + (routeId + 1), ERequestMethod.GET, null).getString("Error"));
	}

	@Test
	public void clientAppAsksForTheLastRouteBeforeAnyIsCalculated() throws Exception {
		JSONObject last = send(RoutingService.NAME, "route/default", ERequestMethod.GET, null);
		assertEquals("NO_ROUTES_CALCULATED", last.getString("Error"));
	}

	@Test
	public void clientAppStartsAndStopsGuidance() throws Exception {
		int routeId = calculateRoute().getInt("routeId");

		// The POST body is form-encoded text carrying routeID and simulate. Starting guidance also
		// makes the plugin tell the page through a javascript: URL outside NavServiceStorage.
		JSONObject started = send(GuidanceService.NAME, "guidance", ERequestMethod.POST, "routeID=" + routeId + "&simulate=false");
		assertEquals("GUIDANCE_STARTED", started.getString("guidanceAction"));
		assertTrue(m_page.m_urls.contains("javascript: window.solrelio.autonavapp.wlappserviceuihandler.startGuidance(" + routeId + ")"));

		// DELETE stops guidance and names the route being guided. A later POST for an unknown
		// route id reports NO_ROUTES_CALCULATED as its action.
		assertEquals(routeId, send(GuidanceService.NAME, "guidance", ERequestMethod.DELETE, null).getInt("routeID"));
		assertEquals("NO_ROUTES_CALCULATED", send(GuidanceService.NAME, "guidance", ERequestMethod.POST, "routeID=" + (routeId + 1) + "&simulate=false").getString("guidanceAction"));
	}
}

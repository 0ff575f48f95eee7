// Stand-in for the place-search web API (a Places "text search" service that can't be reached
// here): a small HTTP server on the loopback address that answers
//   GET /maps/api/place/textsearch/json?query=Q&location=LAT,LNG[&radius=R][&key=K]
// from a JSON file of places given to it, each in the shape of a result:
//   {"name", "formatted_address", "types": [...], "geometry": {"location": {"lat", "lng"}}}.
// A place matches when a word of the query is found in its name, address or types (a plural word
// also as its singular); places with more matching words come first, then the nearer ones. At most
// 20 results, as {"status": "OK"|"ZERO_RESULTS"|"INVALID_REQUEST", "results": [...]}.
// Run alone: java placesearch.PlaceSearchServer PLACES.json [PORT] (port 8790 by default).
package placesearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlaceSearchServer {
	public static final String PATH = "/maps/api/place/textsearch/json";
	private static final int MAX_RESULTS = 20;

	private final JsonArray m_places;
	private final HttpServer m_server;

	public PlaceSearchServer(File places, int port) throws IOException {
		m_places = JsonParser.parseString(new String(Files.readAllBytes(places.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext(PATH, this::answer);
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JsonObject body = new JsonObject();
		JsonArray results = new JsonArray();
		String text = query.get("query");
		if (text == null || text.trim().isEmpty()) {
			body.addProperty("status", "INVALID_REQUEST");
		} else {
			for (JsonObject place : search(text, query.get("location"))) {
				results.add(place);
			}
			body.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		}
		body.add("results", results);
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private List<JsonObject> search(String text, String location) {
		String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		double[] near = null;
		if (location != null && location.split(",").length == 2) {
			try {
				near = new double[] {Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1])};
			} catch (NumberFormatException e) {
				near = null;
			}
		}
		final Map<JsonObject, double[]> ranks = new HashMap<>();
		for (JsonElement element : m_places) {
			JsonObject place = element.getAsJsonObject();
			String haystack = (place.get("name") + " " + place.get("formatted_address") + " " + place.get("types")).toLowerCase(Locale.ROOT);
			int matched = 0;
			for (String word : words) {
				if (!word.isEmpty() && (haystack.contains(word) || (word.length() > 3 && word.endsWith("s") && haystack.contains(word.substring(0, word.length() - 1))))) {
					matched++;
				}
			}
			if (matched > 0) {
				JsonObject at = place.getAsJsonObject("geometry").getAsJsonObject("location");
				double distance = near == null ? 0 : Math.hypot(at.get("lat").getAsDouble() - near[0],
						(at.get("lng").getAsDouble() - near[1]) * Math.cos(Math.toRadians(near[0])));
				ranks.put(place, new double[] {-matched, distance});
			}
		}
		List<JsonObject> found = new ArrayList<>(ranks.keySet());
		found.sort((a, b) -> ranks.get(a)[0] != ranks.get(b)[0] ? Double.compare(ranks.get(a)[0], ranks.get(b)[0]) : Double.compare(ranks.get(a)[1], ranks.get(b)[1]));
		return found.size() > MAX_RESULTS ? found.subList(0, MAX_RESULTS) : found;
	}

	public static void main(String[] args) throws IOException {
		PlaceSearchServer server = new PlaceSearchServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8790);
		System.out.println("Place search on http://127.0.0.1:" + server.getPort() + PATH);
	}
}

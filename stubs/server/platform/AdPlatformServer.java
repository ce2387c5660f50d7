// Replacement for the ad platform's servers and the reverse-geocoding service, which can't be had
// here. It answers on 127.0.0.1 port 80 for every host in stubs/hosts, works from the data in
// stubs/data and from each request, and records each request with the status it got.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPlatformServer {
	/** The salt that the library signs its uploads with. */
	private static final String SALT = "YOUR_DATA_SIGNING_SALT";

	public static class Request {
		public final String host;
		public final String path;
		public final Map<String, String> params;
		public final int status;

		Request(String host, String path, Map<String, String> params, int status) {
			this.host = host;
			this.path = path;
			this.params = params;
			this.status = status;
		}
	}

	/** Every request answered, in order. */
	public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Hosts that answer 503, as a server that is down. */
	public static final Set<String> down = Collections.synchronizedSet(new HashSet<String>());

	private static HttpServer server;
	private static File data;

	public static synchronized void start(File dataDir) throws IOException {
		data = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", AdPlatformServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		server.stop(0);
		requests.clear();
		down.clear();
	}

	/** The requests made to a path, such as "/config". */
	public static List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request request : requests) {
				if (request.path.equals(path)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		int status = 200;
		String type = "application/json";
		byte[] body = null;
		try {
			String text = null;
			if (down.contains(host)) {
				status = 503;
			} else if (path.equals("/Action.ashx") || path.equals("/audience")) {
				text = "ok";
			} else if (path.equals("/config")) {
				text = config(params);
				status = text == null ? 404 : 200;
			} else if (path.equals("/exchange")) {
				text = ad("exchange", params.get("appid"), params.get("adtype"));
			} else if (path.matches("/(house|custom|premium|recommend)")) {
				text = ad(path.substring(1), params.get("appid"), params.get("nid"));
			} else if (path.equals("/record")) {
				status = md5(params.get("appid") + params.get("data") + SALT).equals(params.get("nid")) ? 200 : 403;
			} else if (path.equals("/maps/api/geocode/json")) {
				text = geocode(params.get("latlng"));
			} else if (path.startsWith("/img/")) {
				// not image/*: the JVM would turn that into an AWT image source instead of a stream
				type = "application/octet-stream";
				body = Files.readAllBytes(new File(data, "placeholder.png").toPath());
			} else {
				status = 404;
			}
			if (body == null) {
				body = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		respond(exchange, new Request(host, path, params, status), type, body);
	}

	private static void respond(HttpExchange exchange, Request request, String type, byte[] body) throws IOException {
		requests.add(request);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(request.status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The app's stored config, its part by ad type and country; ["empty"] when not changed. */
	private static String config(Map<String, String> params) throws Exception {
		File file = new File(data, "config/" + params.get("appid") + ".json");
		if (!file.isFile()) {
			return null;
		}
		JSONObject all = new JSONObject(read(file));
		String part = ("128".equals(params.get("adtype")) ? "fullscreen_" : "banner_")
				+ ("cn".equalsIgnoreCase(params.get("country")) ? "cn" : "en");
		JSONObject config = all.getJSONObject(part);
		if (config.getJSONObject("extra").optString("timestamp").equals(params.get("timestamp"))) {
			return "[\"empty\"]";
		}
		return config.toString();
	}

	/** The stored ad of a kind for the app and id, or an empty object when there is none. */
	private static String ad(String kind, String appid, String id) throws Exception {
		JSONObject ads = new JSONObject(read(new File(data, "ads.json")));
		JSONObject app = ads.optJSONObject(String.valueOf(appid));
		JSONObject byId = app == null ? null : app.optJSONObject(kind);
		JSONObject ad = byId == null ? null : byId.optJSONObject(String.valueOf(id));
		return ad == null ? "{}" : ad.toString();
	}

	/** The nearest stored place to "lat,lng", as a geocoding answer. */
	private static String geocode(String latlng) throws Exception {
		// Answers only from places.json and picks the place with the smallest sum of squared
		// degree differences. It returns one result whose components carry only long_name and
		// types, while the public Geocoding API answers from its own map data and also gives
		// short_name, formatted_address and geometry.
		String[] point = latlng.split(",");
		double lat = Double.parseDouble(point[0]);
		double lng = Double.parseDouble(point[1]);
		JSONArray places = new JSONArray(read(new File(data, "places.json")));
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			double distance = Math.pow(place.getDouble("lat") - lat, 2) + Math.pow(place.getDouble("lng") - lng, 2);
			if (distance < best) {
				best = distance;
				nearest = place;
			}
		}
		JSONArray components = new JSONArray()
				.put(component(nearest.getString("locality"), "locality"))
				.put(component(nearest.getString("area"), "administrative_area_level_1"));
		return new JSONObject().put("status", "OK")
				.put("results", new JSONArray().put(new JSONObject().put("address_components", components)))
				.toString();
	}

	private static JSONObject component(String name, String type) throws Exception {
		return new JSONObject().put("long_name", name).put("types", new JSONArray().put(type).put("political"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}

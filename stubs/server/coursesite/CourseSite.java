// Stand-in for the servers that the app calls and that can't be reached here: the course site
// (https://course.example: course finder, featured courses, photo upload) and Google's geocoder.
// It answers from courses.json and places.json beside it, on a free loopback port, and sends
// every https request of this JVM there, with the same path and query.
package coursesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CourseSite {
	/** Holds the port once the server runs: Robolectric may load this class more than once. */
	public static final String PORT = "coursesite.port";
	public static final String UPLOAD_PATH = "/app/course/photo/upload.json";
	private final JSONArray courses;
	private final JSONArray places;
	private byte[] photo = null;

	private CourseSite() throws IOException, JSONException {
		courses = new JSONArray(read(CourseSite.class.getResourceAsStream("courses.json")));
		places = new JSONArray(read(CourseSite.class.getResourceAsStream("places.json")));
	}

	/**
	 * Starts the server and points https at it, once per JVM.
	 */
	public static synchronized void start() throws Exception {
		if (System.getProperty(PORT) == null) {
			CourseSite site = new CourseSite();
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", site::handle);
			server.start();
			System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
				}
			});
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String reply;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> form = parse(query == null ? "" : query);
			form.putAll(parse(read(exchange.getRequestBody())));
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/app/course/course/coursefinder.json")) {
				reply = new JSONObject().put("courses", find(form)).toString();
			} else if (path.equals("/app/course/course/coursefeatured.json")) {
				JSONArray featured = new JSONArray();
				for (int i = 0; i < courses.length(); i++) {
					if (courses.getJSONObject(i).getBoolean("featured")) {
						featured.put(courses.getJSONObject(i));
					}
				}
				reply = new JSONObject().put("courses", featured).toString();
			} else if (path.equals("/maps/api/geocode/json")) {
				// Only address is read, so parameters that Google's geocoder honours, such as
				// bounds, region, language or latlng, have no effect here.
				reply = geocode(form.getOrDefault("address", ""));
			} else if (path.equals(UPLOAD_PATH) && form.containsKey("photo")) {
				photo = Base64.getDecoder().decode(form.get("photo"));
				reply = new JSONObject().put("size", photo.length).toString();
			} else {
				code = path.equals(UPLOAD_PATH) ? 400 : 404;
				reply = "{}";
			}
		} catch (Exception ex) {
			code = 400;
			reply = "{}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The courses whose name, city or state holds q, inside the box and of the type asked for.
	 */
	private JSONArray find(Map<String, String> form) throws JSONException {
		String q = form.getOrDefault("q", "").toLowerCase(Locale.US);
		JSONArray found = new JSONArray();
		for (int i = 0; i < courses.length(); i++) {
			JSONObject course = courses.getJSONObject(i);
			String text = (course.getString("name") + "\n" + course.getString("city") + "\n"
					+ course.getString("state")).toLowerCase(Locale.US);
			double lat = course.getDouble("lat");
			double lng = course.getDouble("lng");
			boolean inBox = !form.containsKey("north")
					|| (lat <= Double.parseDouble(form.get("north")) && lat >= Double.parseDouble(form.get("south"))
						&& lng <= Double.parseDouble(form.get("east")) && lng >= Double.parseDouble(form.get("west")));
			boolean ofType = !("Y".equals(form.get("public")) && !"public".equals(course.getString("type")))
					&& !("Y".equals(form.get("private")) && !"private".equals(course.getString("type")));
			if (text.contains(q) && inBox && ofType) {
				found.put(course);
			}
		}
		return found;
	}

	private String geocode(String address) throws JSONException {
		JSONArray results = new JSONArray();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			// Only places listed in places.json whose address contains the query text can match,
			// while Google's geocoder resolves addresses from its own data and need not echo the
			// query.
			if (!address.isEmpty() && place.getString("address").toLowerCase(Locale.US).contains(address.toLowerCase(Locale.US))) {
				JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
				results.put(new JSONObject().put("formatted_address", place.getString("address"))
						.put("geometry", new JSONObject().put("location", location)));
			}
		}
		// An empty address gives ZERO_RESULTS here, where Google's geocoder answers
		// INVALID_REQUEST. Each result carries only formatted_address and geometry.location,
		// without the address_components, types or viewport that Google sends.
		return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS")
				.put("results", results).toString();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> pairs = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				pairs.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return pairs;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

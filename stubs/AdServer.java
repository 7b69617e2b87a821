/*
 * Stand-in for the ad server (JDK only): java stubs/AdServer.java PORT [POI_FILE]
 *
 * The SDK reaches it through the http.proxyHost/http.proxyPort settings, so it sees the code's
 * own URLs and answers by their path from the JSON request body. It prints every request that
 * comes in. POIs come from POI_FILE (default stubs/pois.json).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
	private static final AtomicInteger nextAdId = new AtomicInteger(1);
	private static List<Object> pois;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String poiFile = args.length > 1 ? args[1] : "stubs/pois.json";
		pois = asList(new Json(new String(Files.readAllBytes(Paths.get(poiFile)), StandardCharsets.UTF_8)).value());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		System.out.println("AdServer: listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("AdServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ " sdk " + exchange.getRequestHeaders().getFirst("X-ADON-SDK_VERSION") + " " + body);
		Map<String, Object> request;
		try {
			request = asMap(new Json(body).value());
		} catch (RuntimeException e) {
			reply(exchange, 400, -1, "text/plain", "not JSON");
			return;
		}
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		if (endpoint.equals("webviewAdReq") || endpoint.equals("webviewPoiAdReq")) {
			answerAd(exchange, request);
		} else if (endpoint.equals("metaReq")) {
			List<Object> near = new ArrayList<>();
			for (Object poi : pois) {
				Map<String, Object> location = asMap(asMap(poi).get("location"));
				if (distance(number(request, "lat"), number(request, "lon"), number(location, "latitude"),
						number(location, "longitude")) <= number(request, "radius")) {
					near.add(poi);
				}
			}
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("adList", near);
			reply(exchange, 200, 0, "application/json", Json.write(result));
		} else if (endpoint.equals("detailReq")) {
			Map<String, Object> poi = findPoi(request.get("poiId"));
			Map<String, Object> result = new LinkedHashMap<>();
			if (poi != null) {
				result.put("poiAd", poi);
			}
			reply(exchange, 200, poi == null ? -2 : 0, "application/json", Json.write(result));
		} else if (endpoint.endsWith("AdImp") || endpoint.endsWith("AdClick") || endpoint.endsWith("SdkError")) {
			reply(exchange, 200, 0, "text/plain", "");
		} else {
			reply(exchange, 404, -1, "text/plain", "unknown endpoint " + path);
		}
	}

	/** A banner of the requested size; its map point is the POI asked for, else the nearest one. */
	private static void answerAd(HttpExchange exchange, Map<String, Object> request) throws IOException {
		Object licenseKey = request.get("licenseKey");
		if (licenseKey == null || licenseKey.toString().isEmpty()) {
			reply(exchange, 200, -1, "text/plain", "");
			return;
		}
		int width = (int) number(request, "adWidth");
		int height = (int) number(request, "adHeight");
		String adId = "ad-" + nextAdId.getAndIncrement();
		Map<String, Object> poi = findPoi(request.get("poiId"));
		if (poi == null) {
			double best = Double.MAX_VALUE;
			for (Object candidate : pois) {
				Map<String, Object> location = asMap(asMap(candidate).get("location"));
				double d = distance(number(request, "lat"), number(request, "lon"), number(location, "latitude"),
						number(location, "longitude"));
				if (d < best) {
					best = d;
					poi = asMap(candidate);
				}
			}
		}
		Map<String, Object> location = asMap(poi.get("location"));
		String landing = "http://www.adserver.example/landing?adId=" + adId;
		String html = "<html><body style=\"margin:0\"><div style=\"width:" + width + "px;height:" + height
				+ "px;background:#1565c0;color:#fff;font:14px sans-serif\">" + poi.get("name") + " "
				+ "<a style=\"color:#fff\" href=\"" + landing + "\">Visit</a> "
				+ "<a style=\"color:#fff\" href=\"redir://click?url=" + URLEncoder.encode(landing, "UTF-8") + "\">Deal</a> "
				+ "<a style=\"color:#fff\" href=\"tel:0227208889\">Call</a> "
				+ "<a style=\"color:#fff\" href=\"sms:0912345678?body=" + adId + "\">SMS</a> "
				+ "<a style=\"color:#fff\" href=\"mailto:shop@adserver.example\">Mail</a> "
				+ "<a style=\"color:#fff\" href=\"http://maps.google.com/?q=" + location.get("latitude") + ","
				+ location.get("longitude") + "\">Map</a></div></body></html>";
		exchange.getResponseHeaders().set("X-ADON-AD_ID", adId);
		exchange.getResponseHeaders().set("X-ADON-AD_WIDTH", String.valueOf(width));
		exchange.getResponseHeaders().set("X-ADON-AD_HEIGHT", String.valueOf(height));
		exchange.getResponseHeaders().set("X-ADON-REFRESH_TIME", "30");
		exchange.getResponseHeaders().set("X-ADON-PASSED", "false");
		exchange.getResponseHeaders().set("X-ADON-LAT", String.valueOf(location.get("latitude")));
		exchange.getResponseHeaders().set("X-ADON-LON", String.valueOf(location.get("longitude")));
		reply(exchange, 200, 0, "text/html; charset=utf-8", html);
	}

	private static void reply(HttpExchange exchange, int code, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("X-ADON-STATUS", String.valueOf(status));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println("AdServer:   -> " + code + " X-ADON-STATUS " + status);
	}

	private static Map<String, Object> findPoi(Object poiId) {
		for (Object poi : pois) {
			if (asMap(poi).get("poiId").equals(poiId)) {
				return asMap(poi);
			}
		}
		return null;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double number(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value) {
		return (Map<String, Object>) value;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object value) {
		return (List<Object>) value;
	}

	/** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
	static class Json {
		private final String text;
		private int pos;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skipSpace();
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				skipSpace();
				if (text.charAt(pos) == '}') {
					pos++;
					return map;
				}
				do {
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
					skipSpace();
				} while (text.charAt(pos++) == ',');
				if (text.charAt(pos - 1) != '}') throw new IllegalArgumentException("expected } at " + pos);
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				skipSpace();
				if (text.charAt(pos) == ']') {
					pos++;
					return list;
				}
				do {
					list.add(value());
					skipSpace();
				} while (text.charAt(pos++) == ',');
				if (text.charAt(pos - 1) != ']') throw new IllegalArgumentException("expected ] at " + pos);
				return list;
			}
			if (c == '"') return string();
			for (String word : new String[] { "true", "false", "null" }) {
				if (text.startsWith(word, pos)) {
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
			return Double.valueOf(text.substring(start, pos));
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
				if (c == '\\') {
					char e = text.charAt(pos++);
					if (e == 'u') {
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
					} else {
						sb.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
					}
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		private void expect(char c) {
			if (text.charAt(pos++) != c) throw new IllegalArgumentException("expected " + c + " at " + pos);
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
		}

		static String write(Object value) {
			if (value instanceof Map) {
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<String, Object> e : asMap(value).entrySet()) {
					sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				return sb.append('}').toString();
			}
			if (value instanceof List) {
				StringBuilder sb = new StringBuilder("[");
				for (Object item : asList(value)) {
					sb.append(sb.length() > 1 ? "," : "").append(write(item));
				}
				return sb.append(']').toString();
			}
			if (value instanceof String) {
				StringBuilder sb = new StringBuilder("\"");
				for (char c : ((String) value).toCharArray()) {
					sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				return sb.append('"').toString();
			}
			return String.valueOf(value);
		}
	}
}

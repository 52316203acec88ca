// Stand-in for Facebook's Graph server: a small HTTP server on loopback holding the accounts it is
// given. useAsHttpProxy() points the JVM's http.proxyHost/http.proxyPort at it, so the address
// graph.facebook.com that the code names reaches it. GET /me answers the asked fields for a known
// access token; GET /{id}/picture answers 302 to the account's https picture URL, 404 when it has
// none.
package com.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {
	private final HttpServer server;
	private final Map<String, JSONObject> accountsByToken = new ConcurrentHashMap<String, JSONObject>();

	public GraphServer() throws IOException {
		// Listens on a free loopback port over plain HTTP, while graph.facebook.com answers over
		// HTTPS, and useAsHttpProxy sets only the http.* proxy properties.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException e) {
					send(exchange, 500, null, "{}");
				}
			}
		});
		server.start();
	}

	public void addAccount(String accessToken, String id, String name, String gender, String email, String pictureUrl)
			throws JSONException {
		// The picture is stored as a bare URL string, so /me?fields=picture answers that string,
		// while Graph answers an object whose data holds the url.
		accountsByToken.put(accessToken, new JSONObject().put("id", id).put("name", name).put("gender", gender)
				.put("email", email).put("picture", pictureUrl));
	}

	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange exchange) throws IOException, JSONException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(pair.substring(0, Math.max(eq, 0)), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String picture = path.length == 3 && path[2].equals("picture") ? pictureOf(path[1]) : null;
		if (path.length == 2 && path[1].equals("me")) {
			String token = query.get("access_token");
			JSONObject account = token == null ? null : accountsByToken.get(token);
			if (account == null) {
				send(exchange, 400, null, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"code\":190}}");
				return;
			}
			JSONObject me = new JSONObject();
			String fields = query.containsKey("fields") ? query.get("fields") : "id,name";
			for (String field : fields.split(",")) {
				if (account.has(field.trim())) {
					me.put(field.trim(), account.get(field.trim()));
				}
			}
			send(exchange, 200, null, me.toString());
		} else if (picture != null) {
			send(exchange, 302, picture, "");
		} else {
			send(exchange, 404, null, "{\"error\":{\"message\":\"Unknown path.\"}}");
		}
	}

	String pictureOf(String id) {
		for (JSONObject account : accountsByToken.values()) {
			if (id.equals(account.optString("id"))) {
				return account.optString("picture", null);
			}
		}
		return null;
	}

	static void send(HttpExchange exchange, int status, String location, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

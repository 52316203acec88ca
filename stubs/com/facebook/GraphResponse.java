// Stand-in for the Facebook SDK's Graph response: the JSON answer (null when the request failed)
// and the connection it came on.
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GraphResponse {
	private final HttpURLConnection connection;
	private final JSONObject jsonObject;

	GraphResponse(HttpURLConnection connection, JSONObject jsonObject) {
		this.connection = connection;
		this.jsonObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}
}

// Stand-in for the Facebook SDK's Graph request: GET http://graph.facebook.com/me with the fields
// and the token, off the main thread, answered on the main thread. A run reaches the Graph server
// stand-in (GraphServer) through the JVM's http.proxyHost and http.proxyPort.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * This returns nothing and runs the request on a new Thread, whereas the SDK's executeAsync
	 * returns a GraphRequestAsyncTask.
	 */
	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final GraphResponse response = execute();
				mainHandler.post(new Runnable() {
					public void run() {
						callback.onCompleted(response.getJSONObject(), response);
					}
				});
			}
		}).start();
	}

	GraphResponse execute() {
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder("access_token=").append(encode(accessToken.getToken()));
			for (String key : parameters.keySet()) {
				query.append('&').append(encode(key)).append('=').append(encode(parameters.getString(key)));
			}
			// The GET uses plain http and /me with no API version in the path, whereas the SDK
			// sends its requests over https to a versioned path.
			connection = (HttpURLConnection) new URL("http://graph.facebook.com/me?" + query).openConnection();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int len; in != null && (len = in.read(buf)) != -1;) {
				body.write(buf, 0, len);
			}
			JSONObject answer = new JSONObject(body.toString("UTF-8"));
			return new GraphResponse(connection, answer.has("error") ? null : answer);
		} catch (IOException | JSONException e) {
			return new GraphResponse(connection, null);
		}
	}

	static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}
}

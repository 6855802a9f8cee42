/*
 * Posts a request on a new thread and answers through ResponseCallback on that thread. Each data
 * entry except rcData becomes a request header and rcData is the UTF-8 body; a 200 reply must be a
 * JSON object, returned as a Map of its fields as strings. Failures become codes: 102102 for I/O
 * errors, 102224 for invalid JSON, 102223 for any status other than 200.
 */
package com.cmcc.sso.util;

import com.cmcc.sso.config.ServerUrls;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// 在独立线程中POST请求：data中除rcData外均为请求头，rcData为请求体；应答为JSON对象
public final class HttpRequest {
	private final String url;
	private final Map data;
	private final ResponseCallback callback;

	public HttpRequest(String url, Map data, ResponseCallback callback) {
		this.url = url;
		this.data = data;
		this.callback = callback;
	}

	public void sendDefault() {
		send(url);
	}

	public void sendRelease() {
		// Same request, sent to the address ServerUrls.toHttpsUrl makes from url.
		send(ServerUrls.toHttpsUrl(url));
	}

	private void send(final String target) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map response;
				try {
					response = post(target);
				} catch (IOException e) {
					Log.warn("http request to " + target + " failed: " + e);
					callback.onError(102102);
					return;
				} catch (JSONException e) {
					Log.warn("http response is not a json object: " + e);
					callback.onError(102224);
					return;
				}
				if (response == null) {
					callback.onError(102223);
				} else {
					callback.onResponse(response);
				}
			}
		}).start();
	}

	// 非200应答时返回null
	private Map post(String target) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		// Up to 20 seconds to connect and 30 seconds for each read, after which the IOException
		// path reports 102102.
		conn.setConnectTimeout(20 * 1000);
		conn.setReadTimeout(30 * 1000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (!"rcData".equals(entry.getKey())) {
				// Keys and values are cast to String, so entries must hold Strings.
				conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
			}
		}
		String body = (String) data.get("rcData");
		try (OutputStream out = conn.getOutputStream()) {
			// A missing rcData sends an empty body.
			out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
		}
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			Log.warn("http status " + conn.getResponseCode() + " from " + target);
			// This null is what send turns into 102223.
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		Map map = new HashMap();
		for (Iterator it = json.keys(); it.hasNext();) {
			String key = (String) it.next();
			// Android's getString renders numbers and booleans as text, so every Map value is a
			// String.
			map.put(key, json.getString(key));
		}
		return map;
	}
}

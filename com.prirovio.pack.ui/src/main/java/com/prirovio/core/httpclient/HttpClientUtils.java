/*
 * Sends one form POST to the cloud service and turns the reply into a ResponseObj. A caller gets
 * an instance for an action, chains addRequestBody for each field, then calls excute. excute reads
 * the UserAuth token when the request is sent, not when it is built. Network errors, a non-200
 * status and a reply that is not a JSON object all come back as connection errors, never as
 * exceptions.
 */
package com.prirovio.core.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

import com.prirovio.core.auth.UserAuth;

/**
 * One request to the cloud service: a form posted to {@code <server>/<action>}, where the server
 * address is the system property {@value #SERVER_PROPERTY}. The signed-in user's token goes with
 * every request.
 */
public class HttpClientUtils {

	public static final String SERVER_PROPERTY = "prirovio.cloud.url"; //$NON-NLS-1$
	private static final String DEFAULT_SERVER = "http://localhost:8960"; //$NON-NLS-1$

	private final String action;
	/**
	 * LinkedHashMap keeps the fields in the order they were added, so the form lists them in call
	 * order; adding a name again keeps its first position and takes the new value.
	 */
	private final Map<String, String> body = new LinkedHashMap<String, String>();

	private HttpClientUtils(String action) {
		this.action = action;
	}

	public static HttpClientUtils getInstance(String action) {
		return new HttpClientUtils(action);
	}

	public HttpClientUtils addRequestBody(String name, String value) {
		// A null value leaves the field out of the form, and any earlier value under that name
		// stays.
		if (value != null) {
			body.put(name, value);
		}
		return this;
	}

	public ResponseObj excute() {
		// A "token" field the caller already set is sent as is; with no signed-in user no token is
		// sent.
		if (UserAuth.getToken() != null && !body.containsKey("token")) { //$NON-NLS-1$
			body.put("token", UserAuth.getToken()); //$NON-NLS-1$
		}
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : body.entrySet()) {
			// Puts '&' only between pairs, so {username=a, password=b} becomes
			// "username=a&password=b".
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = null;
		// Stays 0 when the failure comes before any status arrives, such as a refused connection,
		// so the error reports HTTP 0.
		int httpCode = 0;
		try {
			String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
			connection = (HttpURLConnection) new URL(server + '/' + action).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			httpCode = connection.getResponseCode();
			// Any other status, including other 2xx codes, becomes a connection error.
			if (httpCode != HttpURLConnection.HTTP_OK) {
				return ResponseObj.connectionError(httpCode, "HTTP " + httpCode); //$NON-NLS-1$
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				// A body that is not a JSON object throws JSONException, which the catch turns
				// into a connection error.
				return new ResponseObj(new JSONObject(bytes.toString(StandardCharsets.UTF_8)));
			}
		} catch (IOException | JSONException e) {
			return ResponseObj.connectionError(httpCode, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns inside the try.
				connection.disconnect();
			}
		}
	}
}

package com.prirovio.core.httpclient;

import org.apache.wink.json4j.JSONObject;

/**
 * The service's answer {"rspcode": 0, "rspdesc": "...", "body": {...}}; rspcode 0 is success.
 * A request that did not reach the service, or was refused by HTTP, is a connection error with
 * the HTTP status (0 when there was none).
 */
public class ResponseObj {

	private final boolean connectionError;
	private final int httpErrorCode;
	private final int rspcode;
	private final String rspdesc;
	private final JSONObject body;

	ResponseObj(JSONObject json) {
		// A missing rspcode reads as -1, so an answer without one is never ok. A missing rspdesc
		// reads as "".
		this(false, 0, json.optInt("rspcode", -1), json.optString("rspdesc", ""), json.optJSONObject("body")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private ResponseObj(boolean connectionError, int httpErrorCode, int rspcode, String rspdesc, JSONObject body) {
		this.connectionError = connectionError;
		this.httpErrorCode = httpErrorCode;
		this.rspcode = rspcode;
		this.rspdesc = rspdesc;
		// The body is never null, so callers can read fields from getBody() without a check.
		this.body = body == null ? new JSONObject() : body;
	}

	static ResponseObj connectionError(int httpCode, String desc) {
		// The rspcode is -1 here as well, so a connection error is never ok.
		return new ResponseObj(true, httpCode, -1, desc, null);
	}

	public boolean isOk() {
		return !connectionError && rspcode == 0;
	}

	public JSONObject getBody() {
		return body;
	}

	public boolean isConnectionError() {
		return connectionError;
	}

	public int getHttpErrorCode() {
		return httpErrorCode;
	}

	public int getRspcode() {
		return rspcode;
	}

	public String getRspdesc() {
		return rspdesc;
	}
}

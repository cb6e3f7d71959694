package com.prirovio.pack.core.viewpack;

import java.util.Date;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * One package at the cloud service. The status is the service's: OK, FAILED, INQUEUE, SUSPEND,
 * PACKAGING or USERCANCEL.
 */
public class PackageStatus {

	private final String ticket;
	private final String version;
	private final String packageName;
	private final Date packageTime;
	private final String status;
	private final String errorCode;

	/**
	 * Missing strings become "", except status and errorCode, which stay null. packageTime is null
	 * when absent.
	 */
	PackageStatus(JSONObject json) throws JSONException {
		ticket = json.optString("ticket", ""); //$NON-NLS-1$ //$NON-NLS-2$
		version = json.optString("version", ""); //$NON-NLS-1$ //$NON-NLS-2$
		packageName = json.optString("packageName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// getLong, as optLong of this JSON library garbles values past the int range
		packageTime = json.has("packageTime") ? new Date(json.getLong("packageTime")) : null; //$NON-NLS-1$ //$NON-NLS-2$
		// Null rather than "", so a missing status can be told apart.
		status = json.optString("status", null); //$NON-NLS-1$
		errorCode = json.optString("errorCode", null); //$NON-NLS-1$
	}

	public String getTicket() {
		return ticket;
	}

	public String getVersion() {
		return version;
	}

	public String getPackageName() {
		return packageName;
	}

	public Date getPackageTime() {
		return packageTime;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}
}

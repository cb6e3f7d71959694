package com.prirovio.pack.core.viewpack;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.StringUtil;
import com.prirovio.core.httpclient.HttpClientUtils;
import com.prirovio.core.httpclient.ResponseObj;
import com.prirovio.pack.ui.PackUiActivator;

/** The packages of an app at the cloud service and the actions on them. */
public final class ViewPackStatusManager {

	private ViewPackStatusManager() {
	}

	/** The app's packages, newest first (none without an appid); null when the request failed. */
	public static Set<PackageStatus> generateAppPackageStatus(String appid) {
		// Keeps the service's order. PackageStatus uses identity equality, so every list entry is
		// kept.
		Set<PackageStatus> result = new LinkedHashSet<PackageStatus>();
		// A blank appid gives an empty set without asking the service, unlike the null returned on
		// failure.
		if (StringUtil.isBlank(appid)) {
			return result;
		}
		ResponseObj response = HttpClientUtils.getInstance("PackageAction!list") //$NON-NLS-1$
				.addRequestBody("appid", appid).excute(); //$NON-NLS-1$
		if (!response.isOk()) {
			IdeLog.logError(PackUiActivator.getDefault(), "查询打包状态失败：" + response.getRspdesc()); //$NON-NLS-1$
			// Null, not empty, so callers can tell a failed request from an app with no packages.
			return null;
		}
		try {
			JSONArray list = response.getBody().getJSONArray("list"); //$NON-NLS-1$
			for (int i = 0; i < list.length(); i++) {
				result.add(new PackageStatus(list.getJSONObject(i)));
			}
		} catch (JSONException e) {
			IdeLog.logError(PackUiActivator.getDefault(), e);
			return null;
		}
		return result;
	}

	/**
	 * Suspends, resumes or cancels ("suspend", "resume", "cancel") a package.
	 * 
	 * @return the package's new status
	 * @throws CoreException
	 *             when the service refuses, with its code
	 */
	public static String sendActive(String appid, String ticket, String action) throws CoreException {
		ResponseObj response = HttpClientUtils.getInstance("PackageAction!active") //$NON-NLS-1$
				.addRequestBody("appid", appid).addRequestBody("ticket", ticket) //$NON-NLS-1$ //$NON-NLS-2$
				.addRequestBody("action", action).excute(); //$NON-NLS-1$
		if (!response.isOk()) {
			throw new CoreException(new Status(IStatus.ERROR, PackUiActivator.PLUGIN_ID, response.getRspcode(),
					response.getRspdesc(), null));
		}
		// Null when the body has no status.
		return response.getBody().optString("status", null); //$NON-NLS-1$
	}

	/**
	 * Whether a new package of the app may be made: with cancelWaiting, its packages still waiting
	 * at the service (queued or suspended) are cancelled first; without, it may only when none is
	 * waiting. When the service cannot be asked, the submission that follows reports why.
	 */
	public static boolean cancelAppPackage(String appid, boolean cancelWaiting) {
		ResponseObj response = HttpClientUtils.getInstance("PackageAction!cancelWaiting") //$NON-NLS-1$
				.addRequestBody("appid", appid).addRequestBody("cancel", String.valueOf(cancelWaiting)).excute(); //$NON-NLS-1$ //$NON-NLS-2$
		if (!response.isOk()) {
			IdeLog.logError(PackUiActivator.getDefault(), "取消排队中的打包失败：" + response.getRspdesc()); //$NON-NLS-1$
			// A failed request lets packaging go on; the submission then reports the service's
			// reason.
			return true;
		}
		// With cancelWaiting false and waiting 2, the result is false; a missing "waiting" counts
		// as 0.
		return cancelWaiting || response.getBody().optInt("waiting", 0) == 0; //$NON-NLS-1$
	}
}

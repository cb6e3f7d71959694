/*
 * Holds the push SDK's appid, appkey and appsecret read from manifest.json; each is null when
 * absent.
 */
package com.prirovio.editor.core.models.plugin;

/** Settings of the Getui push SDK. */
public class IGexin {

	private String appid;
	private String appkey;
	private String appsecret;

	public String getAppid() {
		return appid;
	}

	public String getAppkey() {
		return appkey;
	}

	public String getAppsecret() {
		return appsecret;
	}
}

package com.prirovio.core.mobile.model;

/**
 * The app's settings as read from the project's manifest.json by gson; the field names are the
 * JSON keys, so a path such as "plus.distribute.google.permissions" names both.
 */
public class ManifastConfiguration {

	private String appid;
	/**
	 * The JSON key is "name" even though the getter is getAppName, so renaming this field stops it
	 * being read.
	 */
	private String name;
	private String version;
	private Permissions permissions;
	private Plus plus;

	public String getAppid() {
		return appid;
	}

	public String getAppName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public Plus getPlus() {
		return plus;
	}

	public void setPlus(Plus plus) {
		this.plus = plus;
	}
}

package com.prirovio.core.mobile.model.android;

import java.util.Set;

/**
 * Android distribution settings: the package name, the own keystore's alias, password and file,
 * and the permission entries written into the app's AndroidManifest.xml.
 */
public class GoogleProfile {

	private String packagename;
	private String aliasname;
	private String password;
	private String keystore;
	/**
	 * Compared as whole strings with the entries the verification builds, for example
	 * <uses-permission android:name="android.permission.CAMERA"/>. Null when the key is absent.
	 */
	private Set<String> permissions;

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setAliasname(String aliasname) {
		this.aliasname = aliasname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}

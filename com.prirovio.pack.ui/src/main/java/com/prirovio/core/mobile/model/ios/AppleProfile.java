package com.prirovio.core.mobile.model.ios;

/**
 * iOS distribution settings: the bundle id (appid), the devices ("iphone", "ipad" or
 * "universal") and the own certificate's files and password.
 */
public class AppleProfile {

	private String appid;
	private String password;
	private String mobileprovision;
	private String p12;
	/**
	 * Verification only tests that this is not blank. The value is never checked against the three
	 * names.
	 */
	private String devices;

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobileprovision() {
		return mobileprovision;
	}

	public void setMobileprovision(String mobileprovision) {
		this.mobileprovision = mobileprovision;
	}

	public String getP12() {
		return p12;
	}

	public void setP12(String p12) {
		this.p12 = p12;
	}

	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}
}

package com.prirovio.editor.core.models.plugin;

/** Settings of the Umeng statistics SDK. */
public class Umeng {

	/**
	 * The field names are the JSON keys. Each is null when absent.
	 */
	private String umengAppkey;
	private String umengChannel;

	public String getUmengAppkey() {
		return umengAppkey;
	}

	public String getUmengChannel() {
		return umengChannel;
	}
}

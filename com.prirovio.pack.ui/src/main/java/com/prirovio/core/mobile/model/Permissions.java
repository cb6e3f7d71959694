package com.prirovio.core.mobile.model;

import java.util.LinkedHashMap;

import com.google.gson.JsonElement;

/**
 * The modules the app uses, keyed by module name (e.g. "Push", "Camera"), each with its own
 * settings object.
 */
public class Permissions extends LinkedHashMap<String, JsonElement> {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the manifest lists no "Push" module. The key is case-sensitive.
	 */
	public JsonElement getPush() {
		return get("Push");
	}
}

package com.prirovio.editor.core.models.client;

/** Whether the iOS icons are prerendered, per device: {"iPad": {"value": "true"}, ...}. */
public class Prerendered {

	/**
	 * The field names are the JSON keys with their case, "iPad" and "iPhone". Each is null when
	 * absent.
	 */
	private Device iPad;
	private Device iPhone;

	public Device getiPad() {
		return iPad;
	}

	public Device getiPhone() {
		return iPhone;
	}

	public static class Device {
		/**
		 * Held as a string, for example "true", not as a boolean.
		 */
		private String value;

		public String getValue() {
			return value;
		}
	}
}

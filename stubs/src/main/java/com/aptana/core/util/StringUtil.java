/*
 * Stand-in for Aptana Studio's StringUtil (com.aptana.core), which no registry serves: only the
 * members this plug-in calls.
 */
package com.aptana.core.util;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for null, empty or whitespace-only text. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}
}

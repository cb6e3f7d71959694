package com.prirovio.pack.core.utils;

/**
 * Switches for packaging features; it has no instances.
 */
public final class PrimaryConfusionUtils {

	private PrimaryConfusionUtils() {
	}

	/** Whether packaging offers the native js confusion option; the cloud service always takes it. */
	public static boolean needConfusionFeature() {
		return true;
	}
}

package com.prirovio.pack.core;

import java.util.ArrayList;
import java.util.List;

/** The packages the cloud service can make: jailbreak or App Store iOS, and Android with the public or an own certificate. */
public enum PackPlatform {
	IOS_PB, IOS_APPSTORE, ANDROID_PB, ANDROID_GOOGLEPLAY;

	public boolean isIOS() {
		return this == IOS_PB || this == IOS_APPSTORE;
	}

	/**
	 * Names must match the constants exactly: valueOf throws IllegalArgumentException for an
	 * unknown name and NullPointerException for null.
	 */
	public static List<PackPlatform> toEnums(String[] names) {
		List<PackPlatform> platforms = new ArrayList<PackPlatform>();
		for (String name : names) {
			platforms.add(valueOf(name));
		}
		return platforms;
	}
}

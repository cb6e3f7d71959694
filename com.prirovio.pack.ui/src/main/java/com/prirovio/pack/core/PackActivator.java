package com.prirovio.pack.core;

import org.eclipse.core.runtime.Plugin;

import com.prirovio.pack.ui.PackUiActivator;

/** The packaging core ships in this bundle, so its plug-in is the bundle's own. */
public final class PackActivator {

	private PackActivator() {
	}

	/**
	 * Both classes lead to the same plug-in instance.
	 */
	public static Plugin getDefault() {
		return PackUiActivator.getDefault();
	}
}

package com.prirovio.core.log;

import org.eclipse.core.runtime.Plugin;

import com.aptana.core.logging.IdeLog;

/** The IDE's own logging entry, writing into the given plug-in's log. */
public final class HBLog {

	private HBLog() {
	}

	/**
	 * Hands the plug-in and the throwable to IdeLog unchanged.
	 */
	public static void logError(Plugin plugin, Throwable t) {
		IdeLog.logError(plugin, t);
	}
}

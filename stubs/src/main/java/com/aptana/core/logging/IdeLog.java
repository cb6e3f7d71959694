/*
 * Stand-in for Aptana Studio's IdeLog (com.aptana.core), which no registry serves: only the
 * members this plug-in calls, writing into the calling plug-in's log.
 */
package com.aptana.core.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public final class IdeLog {

	private IdeLog() {
	}

	public static void logError(Plugin plugin, Throwable t) {
		log(plugin, IStatus.ERROR, t.getMessage() == null ? t.toString() : t.getMessage(), t);
	}

	public static void logError(Plugin plugin, String message) {
		log(plugin, IStatus.ERROR, message, null);
	}

	/** Traces go to the log only when the platform runs in debug mode, as trace output does. */
	public static void logTrace(Plugin plugin, String message) {
		if (plugin != null && plugin.isDebugging()) {
			log(plugin, IStatus.INFO, message, null);
		}
	}

	private static void log(Plugin plugin, int severity, String message, Throwable t) {
		if (plugin == null) {
			return;
		}
		plugin.getLog().log(new Status(severity, plugin.getBundle().getSymbolicName(), message, t));
	}
}

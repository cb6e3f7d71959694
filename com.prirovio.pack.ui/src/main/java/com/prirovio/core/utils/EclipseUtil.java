/*
 * Gives access to the workspace-wide instance preference scope through one static call.
 */
package com.prirovio.core.utils;

import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;

public final class EclipseUtil {

	private EclipseUtil() {
	}

	/** The workspace's preference scope. */
	public static IScopeContext instanceScope() {
		return InstanceScope.INSTANCE;
	}
}

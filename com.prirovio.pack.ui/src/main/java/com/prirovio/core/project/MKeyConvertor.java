/*
 * Wraps a workspace project as an MKeyProject; each call makes a new wrapper.
 */
package com.prirovio.core.project;

import org.eclipse.core.resources.IProject;

public final class MKeyConvertor {

	private MKeyConvertor() {
	}

	public static MKeyProject convert(IProject project) {
		return new MKeyProject(project);
	}
}

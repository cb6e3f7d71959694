package com.prirovio.core.project;

import org.eclipse.core.resources.IProject;

/** A project with the MKey nature; the same thing as {@link HMobileProject} under its other name. */
public class MKeyProject extends HMobileProject {

	public MKeyProject(IProject project) {
		// Adds nothing to HMobileProject and reads the same manifest.json.
		super(project);
	}
}

package com.prirovio.core.project;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prirovio.core.mobile.model.ManifastConfiguration;

/**
 * A mobile app project: the workspace project and the configuration in its manifest.json.
 */
public class HMobileProject {

	public static final String MANIFEST_FILE = "manifest.json"; //$NON-NLS-1$

	private final IProject project;

	public HMobileProject(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	public String getAppid() {
		// The configuration is never null, but the appid is null when manifest.json lacks it or is
		// damaged.
		return getAppConfig().getAppid();
	}

	/** The configuration, an empty one when manifest.json is missing, unreadable or damaged. */
	public ManifastConfiguration getAppConfig() {
		try {
			return getAppConfigWithError();
		} catch (JsonSyntaxException e) {
			return new ManifastConfiguration();
		}
	}

	/**
	 * The configuration, an empty one when manifest.json is missing or unreadable.
	 * 
	 * @throws JsonSyntaxException
	 *             when manifest.json is not valid JSON
	 */
	public ManifastConfiguration getAppConfigWithError() throws JsonSyntaxException {
		ManifastConfiguration config = null;
		IFile file = project.getFile(MANIFEST_FILE);
		if (file.exists()) {
			// Passing true reads the file even when the workspace is out of sync with the disk.
			try (InputStream in = file.getContents(true)) {
				// Read in the file's own charset. Empty content makes gson return null, which
				// turns into an empty configuration below.
				config = new Gson().fromJson(IOUtils.toString(in, file.getCharset()), ManifastConfiguration.class);
			} catch (IOException | CoreException e) {
				// Read failures are swallowed. Only a JSON syntax error leaves this method.
				config = null;
			}
		}
		return config == null ? new ManifastConfiguration() : config;
	}
}

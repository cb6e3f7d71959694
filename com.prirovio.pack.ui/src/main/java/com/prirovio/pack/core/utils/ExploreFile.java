/*
 * Holds the project-relative download folder and opens that folder in the system's file browser.
 * Each problem comes back as an error status rather than an exception.
 */
package com.prirovio.pack.core.utils;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.program.Program;

import com.aptana.core.util.StringUtil;
import com.prirovio.pack.ui.PackUiActivator;

public final class ExploreFile {

	/** Where downloaded packages are kept, relative to the project. */
	public static final String DOWNLOAD_FOLDER = "unpackage/release"; //$NON-NLS-1$

	private ExploreFile() {
	}

	/** Opens the project's download folder in the system's file browser. */
	public static IStatus exploreDownload(String projectName) {
		// A blank name is refused before any workspace lookup.
		if (StringUtil.isBlank(projectName)) {
			return error("请先选择项目"); //$NON-NLS-1$
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IPath location = project.getLocation();
		// A null project location leaves the folder null, which ends in the not-found error below.
		File folder = location == null ? null : location.append(DOWNLOAD_FOLDER).toFile();
		if (!project.exists() || folder == null || !folder.isDirectory()) {
			return error("下载目录不存在，请等待打包完成并下载安装包"); //$NON-NLS-1$
		}
		// Program.launch returns false when the system has no program to open the path.
		if (!Program.launch(folder.getAbsolutePath())) {
			return error("无法打开下载目录：" + folder.getAbsolutePath()); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	/**
	 * Statuses carry the plug-in's id and error severity for the caller to show.
	 */
	private static IStatus error(String message) {
		return new Status(IStatus.ERROR, PackUiActivator.PLUGIN_ID, message);
	}
}

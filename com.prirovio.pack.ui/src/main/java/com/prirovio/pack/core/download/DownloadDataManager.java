/*
 * Tracks, for each project and package ticket, whether the finished package has reached the
 * project's download folder, and starts a background job to fetch it when needed.
 * getDownloadStatus decides from the map and from the file on disk. When it starts a download it
 * records DOWNLOADING, and the job later writes SUCCESS or FAILED into the same map. The map is
 * shared between callers and jobs on other threads, so each access holds the singleton's lock.
 */
package com.prirovio.pack.core.download;

import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import com.aptana.core.logging.IdeLog;
import com.prirovio.core.httpclient.HttpClientUtils;
import com.prirovio.core.httpclient.ResponseObj;
import com.prirovio.pack.core.utils.ExploreFile;
import com.prirovio.pack.core.viewpack.PackageStatus;
import com.prirovio.pack.ui.PackUiActivator;

/**
 * Downloads finished packages into the project's unpackage/release folder, one download per
 * package, and remembers how each went.
 */
public final class DownloadDataManager {

	private static final DownloadDataManager INSTANCE = new DownloadDataManager();

	/** Keyed by project name and ticket. */
	private final Map<String, DownloadStatus> downloads = new HashMap<String, DownloadStatus>();

	private DownloadDataManager() {
	}

	public static DownloadDataManager getInstance() {
		return INSTANCE;
	}

	/**
	 * How the download of a finished package went; a package that is neither downloading nor in
	 * the folder, and has not failed to download, starts downloading now.
	 */
	public synchronized DownloadStatus getDownloadStatus(PackageStatus packageStatus, String projectName) {
		// The key joins project name and ticket with a slash, e.g. project "demo" and ticket "T1"
		// give "demo/T1".
		String key = projectName + '/' + packageStatus.getTicket();
		DownloadStatus status = downloads.get(key);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IFolder folder = project.getFolder(ExploreFile.DOWNLOAD_FOLDER);
		// While a download runs, the file's presence is ignored, so the status stays DOWNLOADING
		// until the job reports.
		if (status != DownloadStatus.DOWNLOADING && folder.getLocation() != null
				&& folder.getLocation().append(packageStatus.getPackageName()).toFile().isFile()) {
			status = DownloadStatus.SUCCESS;
		} else if (status == null || status == DownloadStatus.SUCCESS) {
			status = DownloadStatus.DOWNLOADING;
			download(key, packageStatus, folder);
		}
		// Stores what this call decided, including a SUCCESS found only on disk.
		downloads.put(key, status);
		return status;
	}

	private void download(final String key, final PackageStatus packageStatus, final IFolder folder) {
		Job job = new Job("下载安装包 " + packageStatus.getPackageName()) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Stays FAILED unless the file was written, so both a refused response and a
				// thrown exception end as FAILED.
				DownloadStatus result = DownloadStatus.FAILED;
				try {
					ResponseObj response = HttpClientUtils.getInstance("PackageAction!download") //$NON-NLS-1$
							.addRequestBody("ticket", packageStatus.getTicket()).excute(); //$NON-NLS-1$
					if (response.isOk()) {
						// The response's "content" field is Base64-decoded and written under the
						// package's name; commons-io creates missing parent folders.
						File file = folder.getLocation().append(packageStatus.getPackageName()).toFile();
						FileUtils.writeByteArrayToFile(file,
								Base64.getDecoder().decode(response.getBody().getString("content"))); //$NON-NLS-1$
						// The workspace only sees the new file after this refresh.
						folder.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
						result = DownloadStatus.SUCCESS;
					} else {
						IdeLog.logError(PackUiActivator.getDefault(), "下载安装包失败：" + response.getRspdesc()); //$NON-NLS-1$
					}
				} catch (Exception e) {
					IdeLog.logError(PackUiActivator.getDefault(), e);
				}
				// Same lock as getDownloadStatus, since this runs on the job's thread.
				synchronized (DownloadDataManager.this) {
					downloads.put(key, result);
				}
				// Failures go to the log and the map, not to the job's result.
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}

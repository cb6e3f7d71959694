package com.prirovio.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.google.gson.JsonSyntaxException;
import com.prirovio.core.project.HMobileProject;
import com.prirovio.core.project.MKeyConvertor;
import com.prirovio.core.project.MKeyProject;
import com.prirovio.pack.ui.PackUiActivator;

public final class ProjectUtils {

	/**
	 * Compared exactly with each project's nature ids.
	 */
	public static final String MKEY_NATURE = "com.prirovio.projects.ui.MKeyNature"; //$NON-NLS-1$

	private ProjectUtils() {
	}

	/** The open MKey projects of the workspace, only those that can be packaged when onlyValid is set. */
	public static List<MKeyProject> getMKeyProjects(boolean onlyValid) {
		List<MKeyProject> result = new ArrayList<MKeyProject>();
		for (IProject project : getProjectsByNature(MKEY_NATURE, onlyValid)) {
			result.add(MKeyConvertor.convert(project));
		}
		return result;
	}

	/**
	 * The open projects of the workspace with the nature; with onlyValid only those
	 * whose {@link #getMKeyProjectStatus(IProject)} is OK.
	 */
	public static List<IProject> getProjectsByNature(String natureId, boolean onlyValid) {
		List<IProject> result = new ArrayList<IProject>();
		// Lists every project, open or closed. Closed ones are dropped below.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				// isOpen is tested first because hasNature throws for a closed project.
				if (project.isOpen() && project.hasNature(natureId)
						&& (!onlyValid || getMKeyProjectStatus(project).isOK())) {
					result.add(project);
				}
			} catch (CoreException e) {
				// a project whose description cannot be read is left out
			}
		}
		return result;
	}

	/** OK, or an error whose message says why the project cannot be packaged. */
	public static IStatus getMKeyProjectStatus(IProject project) {
		String error = null;
		IFile manifest = project.getFile(HMobileProject.MANIFEST_FILE);
		// Testing open first makes a closed project report as not open rather than as missing its
		// manifest.
		if (!project.isOpen()) {
			error = "项目未打开"; //$NON-NLS-1$
		} else if (!manifest.exists()) {
			error = "项目中缺少manifest.json文件"; //$NON-NLS-1$
		} else {
			try {
				// Only a JSON syntax error fails the check. Valid JSON lacking every field, or a
				// file that cannot be read, still counts as OK.
				MKeyConvertor.convert(project).getAppConfigWithError();
			} catch (JsonSyntaxException e) {
				error = "manifest.json不是有效的JSON文件"; //$NON-NLS-1$
			}
		}
		return error == null ? Status.OK_STATUS : new Status(IStatus.ERROR, PackUiActivator.PLUGIN_ID, error);
	}

	/**
	 * The project of the first selected resource in the active window, or else of the file in the
	 * active editor; null when there is neither.
	 */
	public static IProject getCurrentProject() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null) {
			return null;
		}
		ISelection selection = page.getSelection();
		// A text selection or an empty one falls through to the active editor.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			// Only the first element counts, even when the selection spans several projects.
			IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			if (resource != null) {
				return resource.getProject();
			}
		}
		IEditorPart editor = page.getActiveEditor();
		// An editor whose input is not a workspace file gives null.
		IFile file = editor == null ? null : editor.getEditorInput().getAdapter(IFile.class);
		return file == null ? null : file.getProject();
	}
}

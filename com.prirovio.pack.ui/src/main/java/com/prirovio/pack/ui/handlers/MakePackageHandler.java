/*
 * Finds the project the command applies to and opens the package dialog for it. The project comes
 * from the first element of a non-empty structured selection when that element is a resource;
 * otherwise it comes from the file behind the active editor. Only a project with the MKey nature
 * is converted and shown, and any other case does nothing.
 */
package com.prirovio.pack.ui.handlers;

import com.aptana.core.logging.IdeLog;
import com.prirovio.core.project.MKeyConvertor;
import com.prirovio.core.project.MKeyProject;
import com.prirovio.pack.ui.PackUiActivator;
import com.prirovio.pack.ui.wizard.MakePackageDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class MakePackageHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IProject project = null;

		ISelection selection = HandlerUtil.getCurrentSelection(event);
		// A non-empty structured selection decides alone: if its first element is not a resource,
		// the editor is not consulted and project stays null.
		if (selection instanceof IStructuredSelection && !((IStructuredSelection) selection).isEmpty()) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IResource) {
				project = ((IResource) obj).getProject();
			}

		} else {
			IEditorPart editor = HandlerUtil.getActiveEditor(event);
			if (editor != null) {
				IEditorInput input = HandlerUtil.getActiveEditorInput(event);

				IFile file = input.getAdapter(IFile.class);
				if (file != null) {
					project = file.getProject();
				}
			}
		}

		// An exception from the nature check, the conversion or the dialog is logged against this
		// plug-in and not rethrown.
		try {
			if (project != null && project.hasNature("com.prirovio.projects.ui.MKeyNature")) {
				MKeyProject mkeyProject = MKeyConvertor.convert(project);

				Shell shell = HandlerUtil.getActiveShell(event);
				// When the event carries no active shell, the active workbench window's shell
				// becomes the parent.
				if (shell == null) {
					shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				}

				MakePackageDialog dialog = new MakePackageDialog(shell, mkeyProject, false);
				dialog.open();
			}
		} catch (Exception e) {
			IdeLog.logError(PackUiActivator.getDefault(), e);
		}

		return null;
	}
}

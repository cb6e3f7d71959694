/*
 * Opens the packaging wizard with only its status page, so pack status can be viewed without
 * running a new pack. The wizard is configured completely before the dialog is created, because
 * create() builds the pages and buttons from those settings.
 */
package com.prirovio.pack.ui.handlers;

import com.prirovio.pack.ui.wizard.MakePackageWizard;
import com.prirovio.pack.ui.wizard.MakePackageWizardDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class ViewPackStatusHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		// Stays null for a non-structured selection, and init receives it as is.
		IStructuredSelection selection = null;
		if (currentSelection instanceof IStructuredSelection) {
			selection = (IStructuredSelection) currentSelection;
		}

		MakePackageWizard wizard = new MakePackageWizard();
		// Must be set before create(), since addPages reads this flag; false leaves the status
		// page as the only page.
		wizard.setNeedMakePackageWizardPage(false);
		wizard.init(selection);
		wizard.setWindowTitle(Messages.MakePackageHandler_Title);
		wizard.setForcePreviousAndNextButtons(false);
		wizard.setNeedsProgressMonitor(true);

		Shell shell = HandlerUtil.getActiveShell(event);
		if (shell == null) {
			shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}
		MakePackageWizardDialog dialog = new MakePackageWizardDialog(shell, wizard);
		dialog.setMinimumPageSize(620, 350);
		dialog.setHelpAvailable(false);
		dialog.create();
		dialog.open();

		return null;
	}
}

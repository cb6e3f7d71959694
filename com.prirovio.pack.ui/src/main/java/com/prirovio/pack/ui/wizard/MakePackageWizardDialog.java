/*
 * Wizard dialog in which Next on the pack page first builds the package and only then moves on.
 * nextPressed collects the platforms and project name, runs PackPageProgress under the dialog's
 * progress support, and then reads its status. OK advances and disables Back, an error is shown on
 * the pack page, and a cancellation shows nothing. Pages of any other type advance normally.
 */
package com.prirovio.pack.ui.wizard;

import com.aptana.core.logging.IdeLog;
import com.prirovio.core.project.HMobileProject;
import com.prirovio.core.project.MKeyConvertor;
import com.prirovio.pack.core.MakePackage;
import com.prirovio.pack.core.PackPlatform;
import com.prirovio.pack.ui.PackUiActivator;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

@Deprecated
public class MakePackageWizardDialog extends WizardDialog {

	public MakePackageWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected void nextPressed() {
		IWizardPage currentPage = getCurrentPage();
		if (currentPage instanceof MakePackageWizardPage) {
			MakePackageWizardPage page = (MakePackageWizardPage) currentPage;
			List<PackPlatform> platforms = PackPlatform.toEnums(page.getPackPlatforms());
			String projectName = page.getProjectName();
			// The page after the pack page is handed to the runnable so it can refresh that page
			// once packaging finishes.
			PackPageProgress packPageProgress = new PackPageProgress(platforms, projectName, currentPage.getNextPage());
			try {
				// The pack step runs forked and cancellable. A thrown failure is only logged and
				// leaves result as it was, so the outcome is read from packPageProgress and not from
				// this call.
				run(true, true, packPageProgress);
			} catch (Exception e) {
				IdeLog.logError(PackUiActivator.getDefault(), e);
			}
			IStatus result = packPageProgress.getResult();
			if (result.isOK()) {
				currentPage = currentPage.getNextPage();

				// The status page is marked complete and, when it is reached from the pack page,
				// given the project name just packed.
				if (currentPage instanceof ViewPackStatusWizardPage) {
					ViewPackStatusWizardPage nextPage = (ViewPackStatusWizardPage) currentPage;
					nextPage.setPageComplete(true);

					IWizardPage previousPage = nextPage.getPreviousPage();
					if (previousPage instanceof MakePackageWizardPage) {
						nextPage.setProjectName(projectName);
					}
				}

				super.nextPressed();

				// disable the back button.
				Button button = getButton(IDialogConstants.BACK_ID);
				button.setEnabled(false);
			} else {
				// A cancelled run leaves result as Status.CANCEL_STATUS itself, so the page stays
				// as it was with no error message.
				if (!result.equals(Status.CANCEL_STATUS)) {
					page.setErrorMessage(result.getMessage());
				}
			}
		} else {
			super.nextPressed();
		}
	}

	/**
	 * Runnable that packs one workspace project for the chosen platforms and records the outcome
	 * in result, which starts as OK and is read by nextPressed after run returns.
	 */
	private class PackPageProgress implements IRunnableWithProgress {
		private IStatus result = Status.OK_STATUS;
		private List<PackPlatform> platforms;
		private String projectName;
		private ViewPackStatusWizardPage page;

		public PackPageProgress(List<PackPlatform> phoneModules, String projectName, IWizardPage page) {
			this.platforms = phoneModules;
			this.projectName = projectName;
			if (page instanceof ViewPackStatusWizardPage) {
				this.page = (ViewPackStatusWizardPage) page;
			}
		}

		public IStatus getResult() {
			return result;
		}

		@Override
		public void run(IProgressMonitor monitor) {
			// Three units of work: one after packaging, one after the query step and one in
			// finally. A normal run reaches 3; a cancel after packaging stops at 2.
			monitor.beginTask("", 3);

			try {
				monitor.subTask(Messages.MakePackageWizardDialog_TaskName_Upload);
				HMobileProject project = MKeyConvertor.convert(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName));
				// The pack gets a NullProgressMonitor, so its progress is not shown and a cancel
				// from the dialog is only noticed after it returns.
				new MakePackage(project, project.getAppConfig(), platforms, false).makePackage(null,
						new HashMap<String, Boolean>(), false, false, "", null, new NullProgressMonitor()); //$NON-NLS-1$
				monitor.worked(1);
				if (monitor.isCanceled()) {
					result = Status.CANCEL_STATUS;
					return;
				}

				monitor.subTask(Messages.MakePackageWizardDialog_TaskName_Query);

				monitor.worked(1);

				// refresh UI
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						page.setProjectName(projectName);
						page.flushStatus();
					}
				});

			} catch (Exception e) {
				// A failure becomes an ERROR status carrying the exception message, which
				// nextPressed shows on the pack page.
				result = new Status(IStatus.ERROR, PackUiActivator.PLUGIN_ID, e.getMessage(), e);
				return;
			} finally {
				monitor.worked(1);
				monitor.done();
				// Checked in finally so that cancellation replaces any other outcome, including an
				// error recorded by the catch block.
				if (monitor.isCanceled()) {
					result = Status.CANCEL_STATUS;
				}
			}
		}
	}
}

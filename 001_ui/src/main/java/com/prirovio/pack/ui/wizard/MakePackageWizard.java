package com.prirovio.pack.ui.wizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;

@Deprecated
public class MakePackageWizard extends Wizard {
	private MakePackageWizardPage makePackageWizardPage;
	private ViewPackStatusWizardPage listPackageWizardPage;
	private boolean needMakePackageWizardPage = true;

	private IStructuredSelection selection;

	@Override
	public boolean performFinish() {
		return true;
	}

	@Override
	public void addPages() {
		super.addPages();

		// This flag must be set before the dialog creates the pages. Changing it afterwards has no
		// effect.
		if (needMakePackageWizardPage) {
			makePackageWizardPage = new MakePackageWizardPage();
			addPage(makePackageWizardPage);
		}
		listPackageWizardPage = new ViewPackStatusWizardPage();
		addPage(listPackageWizardPage);
	}

	public boolean isNeedMakePackageWizardPage() {
		return needMakePackageWizardPage;
	}

	public void setNeedMakePackageWizardPage(boolean needMakePackageWizardPage) {
		this.needMakePackageWizardPage = needMakePackageWizardPage;
	}

	/**
	 * The selection is accepted but not stored; this method only turns on the progress monitor.
	 */
	public void init(IStructuredSelection selection) {
		setNeedsProgressMonitor(true);
	}
}

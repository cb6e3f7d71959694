/*
 * Wizard holding an optional pack page followed by the pack status page. needMakePackageWizardPage
 * is read only when addPages runs, so it has to be set before the pages are created. Finishing
 * returns true and does no work of its own.
 */
package com.prirovio.pack.ui.wizard;

import com.prirovio.pack.ui.PackUiActivator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;

@Deprecated
public class MakePackageWizard extends Wizard {
	private MakePackageWizardPage makePackageWizardPage;
	private ViewPackStatusWizardPage listPackageWizardPage;
	private boolean needMakePackageWizardPage = true;

	private IStructuredSelection selection;

	/** The pages keep their choices in the plug-in's dialog settings. */
	public MakePackageWizard() {
		setDialogSettings(PackUiActivator.getDefault().getDialogSettings());
	}

	@Override
	public boolean performFinish() {
		return true;
	}

	@Override
	public void addPages() {
		super.addPages();

		// With the flag false, the status page is added alone and makePackageWizardPage stays
		// null.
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

	public void init(IStructuredSelection selection) {
		setNeedsProgressMonitor(true);
	}
}

/*
 * Exercises MakePackageWizardDialog with a MakePackageWizard built directly by the tests. open
 * picks the given project in the first combo and fires Selection by hand, since setting an SWT
 * selection from code notifies no listener. The tests then tick platform checkboxes and read the
 * Next button and the page error. Pressing Next moves the wizard to a status page of queued
 * packages, and reopening the wizard shows the platforms still ticked.
 */
package com.prirovio.pack.ui.tests;

import static com.prirovio.pack.ui.tests.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

import com.prirovio.pack.ui.wizard.MakePackageWizard;
import com.prirovio.pack.ui.wizard.MakePackageWizardDialog;

/** The deprecated make-package wizard, opened through its public classes. */
public class PackageWizardTest {

	@Before
	public void setUp() throws Exception {
		signIn();
	}

	private static MakePackageWizardDialog open(IProject project) {
		MakePackageWizardDialog dialog = new MakePackageWizardDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new MakePackageWizard());
		// With blocking off, open returns at once so the test can drive the shell.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo combo = find(dialog.getShell(), Combo.class).get(0);
		combo.select(combo.indexOf(project.getName()));
		combo.notifyListeners(SWT.Selection, new Event());
		return dialog;
	}

	@Test
	public void nextSubmitsTheTickedPlatformsAndShowsTheStatusPage() throws Exception {
		IProject project = project("wizard", "manifest.json", manifest("HBWIZ1", ""), "index.html", "<html></html>");
		MakePackageWizardDialog dialog = open(project);
		Shell shell = dialog.getShell();
		String shown = contents(shell);
		// Demo and 1.0.0 come from the manifest written by the project helper.
		assertTrue(shown, shown.contains("应用名称：Demo") && shown.contains("应用版本：1.0.0"));
		select(button(shell, "iOS"), true);
		select(button(shell, "Android"), true);
		// NEXT_LABEL holds a mnemonic ampersand, and buttons are matched by their text without it.
		assertTrue(button(shell, IDialogConstants.NEXT_LABEL.replace("&", "")).isEnabled());
		press(button(shell, IDialogConstants.NEXT_LABEL.replace("&", "")));
		waitFor("status page", () -> statusListed(shell, 2));
		List<String> rows = new ArrayList<String>();
		for (TableItem item : find(shell, Table.class).get(0).getItems()) {
			rows.add(item.getText(1) + "|" + item.getText(3));
		}
		// Each row is read as file name and status: an .ipa, then an .apk, each named Demo_T plus
		// digits and queued.
		assertTrue(rows.toString(), rows.get(0).matches("Demo_T\\d+\\.ipa\\|排队中") && rows.get(1).matches("Demo_T\\d+\\.apk\\|排队中"));
		// Once packages are submitted, Back is disabled.
		assertFalse("no way back", button(shell, IDialogConstants.BACK_LABEL.replace("&", "")).isEnabled());
		dialog.close();

		dialog = open(project);
		assertTrue("platforms ticked again", button(dialog.getShell(), "iOS").getSelection()
				&& button(dialog.getShell(), "Android").getSelection());
		dialog.close();
	}

	@Test
	public void projectWithoutReadableManifestShowsWhy() throws Exception {
		// The JSON stops after a key, so it fails to parse, and the page shows that status message
		// after the 无法打包 prefix.
		IProject project = project("broken", "manifest.json", "{\"name\": ");
		MakePackageWizardDialog dialog = open(project);
		assertEquals("无法打包：manifest.json不是有效的JSON文件", dialog.getCurrentPage().getErrorMessage());
		dialog.close();
	}

	@Test
	public void switchingToAHealthyProjectNeedsAPlatformBeforeNext() throws Exception {
		IProject healthy = project("healthy", "manifest.json", manifest("HBWIZ2", ""), "index.html", "<html></html>");
		// Starting on the broken project with both platforms unticked, switching to a healthy
		// project clears the error but leaves Next disabled until a platform is ticked.
		MakePackageWizardDialog dialog = open(project("broken", "manifest.json", "{\"name\": "));
		Shell shell = dialog.getShell();
		select(button(shell, "iOS"), false);
		select(button(shell, "Android"), false);
		Combo combo = find(shell, Combo.class).get(0);
		combo.select(combo.indexOf(healthy.getName()));
		combo.notifyListeners(SWT.Selection, new Event());
		Button next = button(shell, IDialogConstants.NEXT_LABEL.replace("&", ""));
		assertEquals(null, dialog.getCurrentPage().getErrorMessage());
		assertFalse("no platform ticked", next.isEnabled());
		select(button(shell, "Android"), true);
		assertTrue(next.isEnabled());
		dialog.close();
	}
}

/*
 * Drives the packaging command and MakePackageDialog through the running workbench. runCommand
 * selects resources in the Project Explorer, or leaves the active editor to supply the context. It
 * arms a watcher for the dialog titled "App云端打包", executes the command through IHandlerService and
 * returns what the watcher recorded. The form tests change one widget at a time and read the
 * dialog's single error message after each change, so every expected message assumes the fields
 * already set above it. The last test follows the error link from the dialog into the manifest
 * editor and its problem marker.
 */
package com.prirovio.pack.ui.tests;

import static com.prirovio.pack.ui.tests.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Before;
import org.junit.Test;

import com.prirovio.pack.ui.tests.TestSupport.Watch;
import com.prirovio.pack.ui.wizard.MakePackageDialog;

/** The "make package" command and the packaging dialog's form rules. */
public class MakePackageDialogTest {

	@Before
	public void setUp() throws Exception {
		signIn();
	}

	/** Runs the command with the selection in the Project Explorer; returns what the packaging dialog showed, or null. */
	static String runCommand(String commandId, ISelection selection) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// A null selection leaves the Project Explorer untouched, so the command takes its context
		// from the active part, such as an open editor.
		if (selection != null) {
			IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
			((ISetSelectionTarget) explorer).selectReveal(selection);
		}
		// The watcher is armed before the command runs so that a dialog opened inside
		// executeCommand is caught.
		Watch seen = answer("App云端打包", null);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		return seen.stop();
	}

	@Test
	public void commandOpensDialogForMKeyProjectOnly() throws Exception {
		String id = "com.prirovio.pack.ui.commands.makePackage";
		IProject project = project("cmd", "manifest.json", manifest("HBCMD1", ""));
		// All editors are closed first so that the explorer selection, not an editor, decides; a
		// manifest file inside the project is enough to open the dialog.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		assertNotNull(runCommand(id, new StructuredSelection(project.getFile("manifest.json"))));

		// nanoTime makes the name unique across runs. This project has no manifest, so the command
		// opens no dialog, and an empty selection opens none either.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain" + System.nanoTime());
		plain.create(null);
		plain.open(null);
		assertNull(runCommand(id, new StructuredSelection(plain)));
		assertNull(runCommand(id, StructuredSelection.EMPTY));

		// With the manifest open in AppConfigEditor and no explorer selection, the command finds
		// the project through the editor.
		IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				project.getFile("manifest.json"));
		assertEquals("com.prirovio.editor.ui.editors.AppConfigEditor", editor.getSite().getId());
		assertNotNull("from the editor", runCommand(id, null));
		editor.getSite().getPage().closeAllEditors(false);
	}

	@Test
	public void formRules() throws Exception {
		IProject project = project("form", "manifest.json", manifest("HBFORM1", ""), "index.html", "<html></html>");
		MakePackageDialog dialog = openDialog(project);
		Shell shell = dialog.getShell();
		// The all-ads checkbox starts ticked. While no platform is ticked, the dialog asks for one
		// and the 打包 button stays disabled.
		assertTrue("ads opt-in from the stand-in", button(shell, "开通全部广告").getSelection());
		assertEquals("请选择打包的终端平台", dialog.getErrorMessage());
		assertFalse(button(shell, "打包").isEnabled());

		// Ticking iOS with neither device type gives the device error. After that, each field is
		// filled only far enough to reach the next message: an empty appid, an appid containing a
		// space, then blank certificate fields.
		select(button(shell, "iOS："), true);
		select(button(shell, "支持iPhone"), false);
		select(button(shell, "支持iPad"), false);
		assertEquals("请选择支持的iOS平台(iPhone、iPad)", dialog.getErrorMessage());
		select(button(shell, "支持iPhone"), true);
		text(shell, "apple.appid").setText("");
		assertEquals("iOS AppID不能为空", dialog.getErrorMessage());
		text(shell, "apple.appid").setText("com.bad id");
		assertEquals("iOS AppID只能包含数字、字母、点、短横线", dialog.getErrorMessage());
		text(shell, "apple.appid").setText("com.example.form");
		assertEquals("请完整填写 iOS开发者证书 相关信息", dialog.getErrorMessage());
		// File names that do not exist move the error to the profile file. Ticking the 越狱包 option
		// then clears every error and enables 打包.
		text(shell, "apple.mobileprovision").setText("missing.mobileprovision");
		text(shell, "apple.p12").setText("missing.p12");
		assertEquals("iOS开发者证书的profile文件不存在，请重新选择", dialog.getErrorMessage());
		select(button(shell, "越狱包"), true);
		assertNull(dialog.getErrorMessage());
		assertTrue(button(shell, "打包").isEnabled());

		// Android follows the same pattern: an empty package name, then a name whose segment
		// starts with a digit, then blank own-certificate fields, then a keystore path that does
		// not exist.
		select(button(shell, "Android："), true);
		text(shell, "google.packagename").setText("");
		assertEquals("Android包名不能为空", dialog.getErrorMessage());
		text(shell, "google.packagename").setText("com.1bad");
		assertTrue(dialog.getErrorMessage().startsWith("Android包名只能包含"));
		text(shell, "google.packagename").setText("com.example.form");
		select(button(shell, "使用自有证书"), true);
		assertEquals("请完整填写 Google开发者证书 相关信息", dialog.getErrorMessage());
		text(shell, "google.aliasname").setText("alias");
		text(shell, "google.password").setText("secret");
		text(shell, "google.keystore").setText("/no/such.keystore");
		assertEquals("Google开发者证书的证书文件不存在，请重新选择", dialog.getErrorMessage());
		// Package-type buttons carry their type as data under "type". Choosing ANDROID_PB clears
		// the keystore error.
		select(find(shell, Button.class).stream().filter(b -> "ANDROID_PB".equals(b.getData("type"))).findFirst().get(), true);
		assertNull(dialog.getErrorMessage());
		dialog.close();
	}

	@Test
	public void incompleteManifestLinksToItsErrorsInTheEditor() throws Exception {
		// The manifest has appid and name but no version.
		IProject project = project("noversion", "manifest.json", "{\"appid\":\"HBNOV1\",\"name\":\"Demo\"}");
		MakePackageDialog dialog = openDialog(project);
		select(button(dialog.getShell(), "Android："), true);
		assertEquals("App打包参数配置不完整，请点击<a>参数配置</a>补全相关信息", dialog.getErrorMessage());
		// Keeps the last Link whose text equals the message. If none matches, message stays null
		// and the next line throws.
		Link message = null;
		for (Link link : find(dialog.getShell(), Link.class)) {
			message = link.getText().equals(dialog.getErrorMessage()) ? link : message;
		}
		// Firing Selection on the link closes the dialog, so getShell returns null, and the
		// manifest opens in AppConfigEditor.
		message.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		assertNull("closed", dialog.getShell());
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		assertEquals("com.prirovio.editor.ui.editors.AppConfigEditor", editor.getSite().getId());
		// With false and DEPTH_ZERO, only plain PROBLEM markers on the file itself are found;
		// exactly one is expected, naming the missing version key.
		IMarker[] markers = project.getFile("manifest.json").findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").endsWith("manifest.version"));
		editor.getSite().getPage().closeAllEditors(false);
	}
}

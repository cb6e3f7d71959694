/*
 * Tests the build button of the packaging dialog: a successful submission that leads to the status
 * page, a field error from the service that becomes a marker on manifest.json, and the local
 * prompts about unreferenced files and missing Android permissions. Each test builds a fresh
 * project with its own appid, opens the dialog, ticks the Android check box and registers answers
 * for the expected shells before pressing the button, because those shells open in nested modal
 * loops. errorMarkers reads the resulting markers and then closes the editors.
 */
package com.prirovio.pack.ui.tests;

import static com.prirovio.pack.ui.tests.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

import com.prirovio.pack.ui.tests.TestSupport.Watch;
import com.prirovio.pack.ui.wizard.MakePackageDialog;

/** OK in the packaging dialog: the prompts, the submission to the stand-in and its refusals. */
public class SubmitTest {

	/**
	 * Runs before every test, so each one starts signed in.
	 */
	@Before
	public void setUp() throws Exception {
		signIn();
	}

	/**
	 * Reads only PROBLEM markers on manifest.json itself (depth zero, no subtypes), one message
	 * per line, with an empty string for a missing message. It then closes every editor without
	 * saving, so an editor opened by a prompt does not carry over into the next test.
	 */
	private static String errorMarkers(IProject project) throws Exception {
		StringBuilder text = new StringBuilder();
		for (IMarker marker : project.getFile("manifest.json").findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO)) {
			text.append(marker.getAttribute(IMarker.MESSAGE, "")).append('\n');
		}
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		return text.toString();
	}

	@Test
	public void submissionAppearsInTheProjectsStatusList() throws Exception {
		IProject project = project("submit", "manifest.json", manifest("HBSUB1", ""), "index.html", "<html></html>");
		MakePackageDialog dialog = openDialog(project);
		select(button(dialog.getShell(), "Android："), true);
		List<String> rows = new ArrayList<String>();
		answer("已成功提交云端，是否查看当前打包状态？", IDialogConstants.OK_LABEL);
		// Fires only once the table holds one row and its refresh button works again. It keeps
		// columns 0 to 3, with only the first 8 characters of column 2 so the date can be
		// compared, then closes the shell.
		Watch status = whenShell("云端打包状态", shell -> statusListed(shell, 1), shell -> {
			for (TableItem item : find(shell, Table.class).get(0).getItems()) {
				rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2).substring(0, 8) + "|" + item.getText(3));
			}
			shell.close();
		});
		press(button(dialog.getShell(), "打包"));
		// waitFor keeps the event loop running so the watcher timers can fire, and fails after 30
		// seconds.
		waitFor("status page", () -> !rows.isEmpty());
		status.stop();
		assertNull("closed after success", dialog.getShell());
		assertEquals(1, rows.size());
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A matching row is, for example, "1.0.0|Demo_T42.apk|" followed by today's yyyyMMdd date,
		// then "|" and the queued state text.
		assertTrue(rows.get(0), rows.get(0).matches("1\\.0\\.0\\|Demo_T\\d+\\.apk\\|" + today + "\\|排队中"));
		String manifest = IOUtils.toString(project.getFile("manifest.json").getContents(), "UTF-8");
		assertTrue("ad id written", manifest.contains("\"adid\": \"AD"));
		assertTrue("ad permissions added", manifest.contains("android.permission.READ_PHONE_STATE"));

		dialog = openDialog(project);
		assertTrue("choices kept", button(dialog.getShell(), "Android：").getSelection());
		boolean moreConfig = false;
		for (Link link : find(dialog.getShell(), Link.class)) {
			// Set to true when any link has exactly this text.
			moreConfig |= link.getText().equals("<a>[更多配置]</a>");
		}
		assertTrue("ads now open at the service", moreConfig);
		dialog.close();
	}

	@Test
	public void fieldErrorFromTheServiceOffersTheManifestEditor() throws Exception {
		// "1.0.0" occurs only as the version in manifest(), so only the version becomes invalid.
		IProject project = project("refused", "manifest.json", manifest("HBSUB2", "").replace("1.0.0", "1.0 beta"),
				"index.html", "<html></html>");
		MakePackageDialog dialog = openDialog(project);
		select(button(dialog.getShell(), "Android："), true);
		Watch refused = answer("App打包参数配置错误，是否重新配置?", IDialogConstants.OK_LABEL);
		press(button(dialog.getShell(), "打包"));
		// get() turns non-null once the watcher has matched the refusal shell.
		waitFor("refusal", () -> refused.get() != null);
		refused.stop();
		assertTrue(errorMarkers(project).contains("应用版本号只能包含数字和点，如1.0.0：manifest.version"));
	}

	@Test
	public void promptsBeforeSubmission() throws Exception {
		// The manifest declares the Camera module, and index.html references only the root
		// used.png, which leaves img/unused.png unreferenced.
		IProject project = project("prompts", "manifest.json", manifest("HBSUB3", "\"permissions\":{\"Camera\":{}},"),
				"index.html", "<img src=\"used.png\">", "used.png", "x", "img/unused.png", "x");
		MakePackageDialog dialog = openDialog(project);
		select(button(dialog.getShell(), "Android："), true);
		Watch idle = answer("未被引用的静态资源", IDialogConstants.CANCEL_LABEL);
		press(button(dialog.getShell(), "打包"));
		String listed = idle.stop();
		// The "\n" prefix tells a line holding the root used.png apart from the substring inside
		// "img/unused.png".
		assertTrue(listed, listed.contains("img/unused.png") && !listed.contains("\nused.png"));
		assertNotNull("stays open", dialog.getShell());

		// With the unreferenced file gone, the second press passes the first prompt and reaches
		// the permission prompt.
		project.getFile("img/unused.png").delete(true, null);
		text(dialog.getShell(), "google.packagename").setText("com.example.prompts");
		Watch permissions = answer("可能缺少必要的android权限", "立即添加缺少的权限");
		press(button(dialog.getShell(), "打包"));
		assertNotNull(permissions.stop());
		assertNull("closed for the editor", dialog.getShell());
		assertTrue(errorMarkers(project).contains("Camera模块需要此权限：<uses-permission android:name=\"android.permission.CAMERA\"/>"));
	}
}

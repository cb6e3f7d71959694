/*
 * Drives the package status page through the viewPackStatus command and through
 * ViewPackStatusWizardPage.open. submitted creates a project and sends it to packaging for the
 * given platforms. rows and rowButton read and press each row's action buttons, mapping every
 * button to a row by where its parent sits in the table. The first test collects snapshots into
 * the seen list from inside the page's shell handler and asserts them only after the command
 * returns, so the list's order matters. The second test checks the page's messages for a missing
 * download folder and for a workspace with no open project.
 */
package com.prirovio.pack.ui.tests;

import static com.prirovio.pack.ui.tests.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.Before;
import org.junit.Test;

import com.prirovio.core.project.HMobileProject;
import com.prirovio.core.project.MKeyConvertor;
import com.prirovio.pack.core.MakePackage;
import com.prirovio.pack.core.PackPlatform;
import com.prirovio.pack.ui.tests.TestSupport.Watch;
import com.prirovio.pack.ui.wizard.ViewPackStatusWizardPage;

/** The "view package status" command and page. */
public class PackStatusTest {

	@Before
	public void setUp() throws Exception {
		signIn();
	}

	static IProject submitted(String name, String appid, boolean withIndex, PackPlatform... platforms) throws Exception {
		// withIndex decides whether index.html is written; without it the build fails later with
		// the missing entry page reason.
		IProject project = withIndex ? project(name, "manifest.json", manifest(appid, ""), "index.html", "<html></html>")
				: project(name, "manifest.json", manifest(appid, ""));
		HMobileProject mobile = MKeyConvertor.convert(project);
		new MakePackage(mobile, mobile.getAppConfig(), Arrays.asList(platforms), false).makePackage(null,
				new HashMap<String, Boolean>(), false, false, "", null, new NullProgressMonitor());
		return project;
	}

	/** "status" per row, with "+buttons" when the row carries its action buttons. */
	static List<String> rows(Shell shell) {
		settle();
		Table table = find(shell, Table.class).get(0);
		List<String> rows = new ArrayList<String>();
		for (TableItem item : table.getItems()) {
			// Column 3 holds the status text.
			rows.add(item.getText(3));
		}
		// Action buttons are separate controls laid over the rows, so each is mapped back through
		// its parent's location. The replace drops a tooltip that is already present before
		// appending it, so each tooltip appears once; for example "排队中+暂停打包" stays as it is.
		for (Button button : find(table, Button.class)) {
			int row = table.indexOf(table.getItem(button.getParent().getLocation()));
			rows.set(row, rows.get(row).replace("+" + button.getToolTipText(), "") + "+" + button.getToolTipText());
		}
		return rows;
	}

	static void rowButton(Shell shell, int row, String toolTip) {
		Table table = find(shell, Table.class).get(0);
		for (Button button : find(table, Button.class)) {
			// Presses the first button in the given row whose tooltip matches exactly, and throws
			// AssertionError if the row has none.
			if (table.indexOf(table.getItem(button.getParent().getLocation())) == row && toolTip.equals(button.getToolTipText())) {
				press(button);
				return;
			}
		}
		throw new AssertionError("no " + toolTip + " in row " + row);
	}

	@Test
	public void pageListsPackagesWhoseRowsAndDownloadsMoveOn() throws Exception {
		IProject good = submitted("status", "HBSTAT1", true, PackPlatform.IOS_PB, PackPlatform.ANDROID_PB);
		// broken has no index.html and submits a single Android package.
		IProject broken = submitted("noindex", "HBSTAT2", false, PackPlatform.ANDROID_PB);
		IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), good.getFile("manifest.json"));
		List<Object> seen = new ArrayList<Object>();
		// The handler runs once the page lists two packages. Everything it sees goes into seen and
		// is checked after the command returns.
		Watch page = whenShell("云端打包状态", shell -> statusListed(shell, 2), shell -> {
			Combo combo = find(shell, Combo.class).get(0);
			seen.add(combo.getText() + rows(shell));
			rowButton(shell, 0, "暂停打包");
			seen.add(rows(shell));
			rowButton(shell, 0, "取消打包");
			seen.add(rows(shell));
			// Waits until no job whose name starts with 下载安装包 is left, so the next refresh shows
			// the finished download.
			waitFor("download", () -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().startsWith("下载安装包")));
			mouseDown(button(shell, "刷新"));
			seen.add(rows(shell));
			// setting the selection alone notifies no listener, so Selection is fired by hand. The
			// page is then refreshed twice before broken's row is read.
			combo.select(combo.indexOf(broken.getName()));
			combo.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			mouseDown(button(shell, "刷新"));
			mouseDown(button(shell, "刷新"));
			seen.add(rows(shell));
			seen.add(find(shell, Table.class).get(0).getItem(0).getForeground().equals(shell.getDisplay().getSystemColor(SWT.COLOR_RED)));
			shell.close();
		});
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.prirovio.pack.ui.commands.viewPackStatus", null);
		page.stop();
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		// Pausing row 0 gives it continue and cancel buttons while row 1 moves to building.
		// Cancelling row 0 leaves it with no buttons, and row 1 goes from downloading to
		// downloaded.
		assertEquals(good.getName() + "[排队中+暂停打包+取消打包, 排队中+暂停打包+取消打包]", seen.get(0));
		assertEquals("[已暂停+继续打包+取消打包, 打包中]", seen.get(1).toString());
		assertEquals("[已取消, 打包成功，正在下载...]", seen.get(2).toString());
		assertEquals("[已取消, 打包成功，已下载]", seen.get(3).toString());
		// Exactly one .apk is downloaded into unpackage/release; the cancelled package gives no
		// file.
		String[] downloaded = good.getLocation().append("unpackage/release").toFile().list();
		assertTrue(Arrays.toString(downloaded), downloaded.length == 1 && downloaded[0].endsWith(".apk"));
		// The failed row for broken shows the reason with code E1201 and is drawn in red.
		assertEquals("[打包失败，失败原因：缺少入口页面index.html(E1201)]", seen.get(4).toString());
		assertEquals("in red", true, seen.get(5));
	}

	@Test
	public void pageSaysWhenThereIsNoProjectOrDownloadFolder() throws Exception {
		IProject project = project("nodownload", "manifest.json", manifest("HBSTAT3", ""));
		List<String> errors = new ArrayList<String>();
		// After the project is chosen, clicking the first link reports that the download folder
		// does not exist.
		Watch page = whenShell("云端打包状态", shell -> statusListed(shell, 0), shell -> {
			settle();
			Combo combo = find(shell, Combo.class).get(0);
			combo.select(combo.indexOf(project.getName()));
			mouseDown(find(shell, Link.class).get(0));
			errors.add(contents(shell));
			shell.close();
		});
		ViewPackStatusWizardPage.open(project.getName());
		page.stop();
		assertTrue(errors.get(0), errors.get(0).contains("下载目录不存在"));

		// Once every project is closed, the page opens under a title saying the workspace has no
		// mobile App project, and Cancel dismisses it.
		for (IProject open : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			open.close(null);
		}
		Watch empty = whenShell("工作空间中没有移动App项目", shell -> statusListed(shell, 0), shell -> {
			settle();
			press(button(shell, IDialogConstants.CANCEL_LABEL));
		});
		ViewPackStatusWizardPage.open();
		assertTrue(empty.stop() != null);
	}
}

/*
 * Tests the sign-in prompt that guards the packaging dialog and the status page, and how the
 * dialog behaves when the server cannot be reached. Each test first sets the sign-in state, either
 * through signIn or through signOut, which fails a login on purpose. It then registers a shell
 * watcher before opening the UI, because the prompt runs inside the UI's own modal loop and can
 * only be driven by a timer queued beforehand. What the watcher sees goes into lists that are
 * asserted once the call returns.
 */
package com.prirovio.pack.ui.tests;

import static com.prirovio.pack.ui.tests.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.prirovio.core.auth.UserAuth;
import com.prirovio.core.httpclient.HttpClientUtils;
import com.prirovio.pack.ui.tests.TestSupport.Watch;
import com.prirovio.pack.ui.wizard.MakePackageDialog;
import com.prirovio.pack.ui.wizard.ViewPackStatusWizardPage;

/** Sign-in before the packaging dialog and the status page, and the service being unreachable. */
public class SignInTest {

	/**
	 * A login with a wrong password is relied on to leave UserAuth signed out, so the next UI
	 * opened has to ask for sign-in.
	 */
	private static void signOut() {
		assertFalse(UserAuth.login(USER, "wrong").isOk());
		assertFalse(UserAuth.isLoginSucess());
	}

	/**
	 * Password fields get the password and every other writable field gets the account; read-only
	 * fields are skipped. The sign-in button is then pressed by its label, and button() throws
	 * AssertionError if the shell has none.
	 */
	private static void fill(Shell shell, String account, String password) {
		for (Text text : find(shell, Text.class)) {
			if ((text.getStyle() & SWT.PASSWORD) != 0) {
				text.setText(password);
			} else if ((text.getStyle() & SWT.READ_ONLY) == 0) {
				text.setText(account);
			}
		}
		press(button(shell, "登录"));
	}

	@Test
	public void wrongPasswordIsRefusedThenTheRightAccountOpensTheDialog() throws Exception {
		signIn();
		IProject project = project("signin", "manifest.json", manifest("HBSIGN1", ""));
		signOut();
		List<String> shown = new ArrayList<String>();
		// The action runs twice in the same shell: with the wrong password, whose shell contents
		// are kept for the refusal check, and then with the right one, where isDisposed records
		// whether the shell closed.
		whenShell("登录云端服务", shell -> true, shell -> {
			fill(shell, USER, "wrong");
			shown.add(contents(shell));
			fill(shell, USER, PASSWORD);
			shown.add(String.valueOf(shell.isDisposed()));
		});
		// The assertions below read shown directly after open(), so the prompt has to be answered
		// while open() is still running.
		MakePackageDialog dialog = new MakePackageDialog(null, com.prirovio.core.project.MKeyConvertor.convert(project), false);
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertTrue(shown.get(0), shown.get(0).contains("账号或密码错误"));
		assertEquals("signed in and closed", "true", shown.get(1));
		assertTrue(UserAuth.isLoginSucess());
		assertEquals(USER, UserAuth.getUsername());
		assertNotNull("the packaging dialog goes on", dialog.getShell());
		dialog.close();
	}

	@Test
	public void cancellingTheSignInClosesTheStatusPage() throws Exception {
		signOut();
		// Registered before the page opens, so the timer can fire inside the page's modal loop.
		Watch login = answer("登录云端服务", IDialogConstants.CANCEL_LABEL);
		ViewPackStatusWizardPage.open();
		// stop() ends the polling and returns what the prompt showed, which is null if the prompt
		// never appeared.
		assertNotNull(login.stop());
		assertFalse(UserAuth.isLoginSucess());
	}

	@Test
	public void unreachableServiceIsLoggedAndTheOptInsShow() throws Exception {
		signIn();
		IProject project = project("offline", "manifest.json", manifest("HBOFF1", ""));
		List<String> logged = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		// The old value is saved so it can be restored; port 1 on localhost makes every connection
		// to the service fail.
		String server = System.getProperty(HttpClientUtils.SERVER_PROPERTY);
		System.setProperty(HttpClientUtils.SERVER_PROPERTY, "http://localhost:1");
		try {
			MakePackageDialog dialog = openDialog(project);
			assertTrue(button(dialog.getShell(), "开通全部广告").getSelection());
			assertTrue(button(dialog.getShell(), "加入换量联盟，免费获取更多用户，开通越早，权重越高").getSelection());
			dialog.close();
		} finally {
			System.setProperty(HttpClientUtils.SERVER_PROPERTY, server);
			Platform.removeLogListener(listener);
		}
		assertTrue(logged.toString(), logged.contains("获取应用信息失败，连接云端服务器失败"));
	}
}

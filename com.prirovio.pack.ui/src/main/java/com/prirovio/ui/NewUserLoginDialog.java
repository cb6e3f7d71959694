package com.prirovio.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.prirovio.core.auth.UserAuth;
import com.prirovio.core.httpclient.ResponseObj;

/**
 * Signs the user in to the cloud service with account and password. A refused sign-in keeps the
 * dialog open with the reason; a successful one closes it.
 */
public class NewUserLoginDialog extends TitleAreaDialog {

	private Text accountText;
	private Text passwordText;

	public NewUserLoginDialog(Shell parentShell) {
		super(parentShell);
		setHelpAvailable(false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("登录"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("登录云端服务"); //$NON-NLS-1$
		setMessage("App云端打包需要先登录，请输入账号和密码"); //$NON-NLS-1$
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 15;
		layout.marginHeight = 15;
		composite.setLayout(layout);
		new Label(composite, SWT.NONE).setText("账号"); //$NON-NLS-1$
		accountText = new Text(composite, SWT.BORDER);
		accountText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(composite, SWT.NONE).setText("密码"); //$NON-NLS-1$
		passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "登录", true); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		String account = accountText.getText().trim();
		if (account.isEmpty() || passwordText.getText().isEmpty()) {
			setErrorMessage("请输入账号和密码"); //$NON-NLS-1$
			return;
		}
		ResponseObj response = UserAuth.login(account, passwordText.getText());
		if (response.isOk()) {
			super.okPressed();
		} else if (response.isConnectionError()) {
			setErrorMessage("连接云端服务器失败，请稍后再试"); //$NON-NLS-1$
		} else {
			setErrorMessage(response.getRspdesc());
		}
	}
}

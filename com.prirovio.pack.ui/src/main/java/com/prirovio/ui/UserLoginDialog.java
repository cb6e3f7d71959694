package com.prirovio.ui;

import org.eclipse.swt.widgets.Shell;

/** The sign-in dialog under the name the older pages use; {@link NewUserLoginDialog} holds the code. */
public class UserLoginDialog extends NewUserLoginDialog {

	public UserLoginDialog(Shell parentShell) {
		super(parentShell);
	}
}

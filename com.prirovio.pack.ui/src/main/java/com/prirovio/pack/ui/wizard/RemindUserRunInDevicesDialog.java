package com.prirovio.pack.ui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;

/** Reminds the user to try the app on a real device before packaging, with a "do not remind me again" box. */
public class RemindUserRunInDevicesDialog extends MessageDialogWithToggle {

	public RemindUserRunInDevicesDialog(Shell parentShell) {
		// Null keeps the default title image; OK at index 0 is the only and default button, and
		// the toggle starts unticked.
		super(parentShell, "提醒", null, //$NON-NLS-1$
				"打包前请先在真机上运行App，确认功能和界面正常后再进行云端打包，以免浪费打包时间。", //$NON-NLS-1$
				INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0, "不再提醒", false); //$NON-NLS-1$
	}

	/** Whether the user ticked "do not remind me again". */
	public boolean isChecked() {
		return getToggleState();
	}
}

package com.prirovio.pack.ui.handlers;

import org.eclipse.osgi.util.NLS;

/**
 * Message holder for the command handlers; NLS fills each public static String field from
 * messages.properties beside this class by matching field name to key.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.prirovio.pack.ui.handlers.messages"; //$NON-NLS-1$

	/**
	 * Filled from the key MakePackageHandler_Title; renaming the field needs the key renamed too.
	 */
	public static String MakePackageHandler_Title;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

package com.prirovio.ui;

import java.net.URL;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public final class AsksControlContributionHandler {

	private AsksControlContributionHandler() {
	}

	/**
	 * Opens the page in a browser: the system's browser when external is set, else the workbench's
	 * browser. The community site names where the page belongs; the page's own address is opened.
	 */
	public static void gotoAskWithClientId(String url, String askSite, boolean external) throws Exception {
		IWebBrowser browser = external ? PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
				: PlatformUI.getWorkbench().getBrowserSupport().createBrowser(askSite);
		browser.openURL(new URL(url));
	}
}

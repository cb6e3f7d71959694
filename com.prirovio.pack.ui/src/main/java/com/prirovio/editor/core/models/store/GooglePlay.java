package com.prirovio.editor.core.models.store;

/** Google Play publishing: the certificate. */
public class GooglePlay {

	/**
	 * Uses the same certificate class as the App Store, of which only the Android fields apply.
	 */
	private Csr csr;

	public Csr getCsr() {
		return csr;
	}
}

package com.prirovio.editor.core.models.store;

/** App Store publishing: the Apple id and the certificate. */
public class AppStore {

	private String appleid;
	/**
	 * Null when the section has no "csr" key.
	 */
	private Csr csr;

	public String getAppleid() {
		return appleid;
	}

	public Csr getCsr() {
		return csr;
	}
}

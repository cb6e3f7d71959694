package com.prirovio.editor.core.models.store;

/** A store certificate: the iOS profile, p12 and its password, or the Android keystore, alias and password. */
public class Csr {

	/**
	 * The field names are the JSON keys. Only one platform's three fields are set, and the others
	 * stay null.
	 */
	private String mobileprovision;
	private String p12;
	private String p12pass;
	private String aliasname;
	private String keystore;
	private String keystorepass;

	public String getMobileprovision() {
		return mobileprovision;
	}

	public String getP12() {
		return p12;
	}

	public String getP12pass() {
		return p12pass;
	}

	public String getAliasname() {
		return aliasname;
	}

	public String getKeystore() {
		return keystore;
	}

	public String getKeystorepass() {
		return keystorepass;
	}
}

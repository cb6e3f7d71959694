package com.prirovio.core.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

public final class SignUtils {

	private SignUtils() {
	}

	/** The key store in the file, loaded with the password; throws what loading throws. */
	public static KeyStore getKeyStore(String type, String file, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(file)) {
			// The password must not be null. A wrong password or type fails in load.
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	/**
	 * The provisioning profile in the file, read from the plist that the signed profile embeds;
	 * null for a file that is not a profile.
	 */
	public static Mobileprovision getMobileprovision(File file) {
		try {
			// ISO-8859-1 maps each byte to one char and back, so the plist bytes cut out below are
			// the file's bytes unchanged.
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			int start = content.indexOf("<?xml"); //$NON-NLS-1$
			// The plist sits inside the signed container. Taking the first "<?xml" up to the first
			// "</plist>" assumes one embedded plist.
			int end = content.indexOf("</plist>"); //$NON-NLS-1$
			if (start < 0 || end < start) {
				return null;
			}
			byte[] plist = content.substring(start, end + "</plist>".length()).getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
			return new Mobileprovision(plist);
		} catch (Exception e) {
			// Any failure, including an unreadable file or a bad certificate, gives null rather
			// than an exception.
			return null;
		}
	}
}

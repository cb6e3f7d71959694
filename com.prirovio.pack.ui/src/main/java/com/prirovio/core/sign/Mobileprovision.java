/*
 * Parses the plist embedded in an iOS provisioning profile with the DOM parser and keeps three
 * facts from it. The constructor walks the root's first dict. The value after the Entitlements key
 * gives the application identifier and whether aps-environment is present. The array after
 * DeveloperCertificates gives the certificates, each a base64 DER block decoded into an
 * X509Certificate. Any parse or decode failure propagates out of the constructor.
 */
package com.prirovio.core.sign;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An iOS provisioning profile, from its plist: the entitlements' application identifier and push
 * environment, and the developer certificates it allows.
 */
public class Mobileprovision {

	private final String applicationIdentifier;
	private final boolean supportApsEnvironment;
	private final X509Certificate[] certificates;

	Mobileprovision(byte[] plist) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keeps the parser from loading the external DTD named in the plist's DOCTYPE, so parsing
		// fetches no file or network resource.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(plist)).getDocumentElement();
		Element dict = child(root, "dict"); //$NON-NLS-1$
		Element entitlements = value(dict, "Entitlements"); //$NON-NLS-1$
		Element identifier = entitlements == null ? null : value(entitlements, "application-identifier"); //$NON-NLS-1$
		if (identifier == null) {
			throw new IllegalArgumentException("no application-identifier"); //$NON-NLS-1$
		}
		// "TEAMID.com.example.demo" names the bundle id "com.example.demo"
		String id = identifier.getTextContent().trim();
		// An identifier with no dot gives indexOf -1, so the whole string is kept.
		applicationIdentifier = id.substring(id.indexOf('.') + 1);
		supportApsEnvironment = value(entitlements, "aps-environment") != null; //$NON-NLS-1$
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		Element certs = value(dict, "DeveloperCertificates"); //$NON-NLS-1$
		// Only element children count, so whitespace text between the data entries is skipped; a
		// profile without the key yields an empty array.
		for (Node node = certs == null ? null : certs.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				list.add(certificate(node.getTextContent()));
			}
		}
		certificates = list.toArray(new X509Certificate[0]);
	}

	private static X509Certificate certificate(String base64) throws CertificateException {
		// The MIME decoder tolerates the line breaks inside the plist's base64 text.
		byte[] der = Base64.getMimeDecoder().decode(base64.trim());
		return (X509Certificate) CertificateFactory.getInstance("X.509") //$NON-NLS-1$
				.generateCertificate(new ByteArrayInputStream(der));
	}

	private static Element child(Element parent, String tag) {
		// Searches only direct children and returns the first element with the tag.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tag.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/** The value element that follows the dict's key, or null. */
	private static Element value(Element dict, String key) {
		for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Keys match on their exact text, without trimming; the value is the next element
			// sibling, or null when the key is the last element.
			if (node instanceof Element && "key".equals(node.getNodeName()) && key.equals(node.getTextContent())) { //$NON-NLS-1$
				Node next = node.getNextSibling();
				while (next != null && !(next instanceof Element)) {
					next = next.getNextSibling();
				}
				return (Element) next;
			}
		}
		return null;
	}

	public String getApplicationIdentifier() {
		return applicationIdentifier;
	}

	public boolean isSupportApsEnvironment() {
		return supportApsEnvironment;
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}
}

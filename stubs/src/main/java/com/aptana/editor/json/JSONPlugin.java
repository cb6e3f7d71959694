/*
 * Stand-in for Aptana Studio's JSON editor plug-in (com.aptana.editor.json), which no registry
 * serves: only getDefault().getJSONDocumentProvider(), handing on to Eclipse's
 * TextFileDocumentProvider.
 */
package com.aptana.editor.json;

import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;

public final class JSONPlugin {

	private static final JSONPlugin DEFAULT = new JSONPlugin();

	private IDocumentProvider documentProvider;

	private JSONPlugin() {
	}

	public static JSONPlugin getDefault() {
		return DEFAULT;
	}

	/** One shared provider, so every editor and caller connected to a file sees the same document. */
	public synchronized IDocumentProvider getJSONDocumentProvider() {
		if (documentProvider == null) {
			documentProvider = new TextFileDocumentProvider();
		}
		return documentProvider;
	}
}

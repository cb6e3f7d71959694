package com.prirovio.editor.ui.editors;

import java.util.Set;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextEditor;

import com.aptana.editor.json.JSONPlugin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.core.mobile.model.ManifastConfiguration;

/** The editor of an app's manifest.json, in its plainest form: a text editor on the JSON. */
public class AppConfigEditor extends TextEditor {

	public AppConfigEditor() {
		setDocumentProvider(JSONPlugin.getDefault().getJSONDocumentProvider());
	}

	/**
	 * Writes the configuration's values at the paths (e.g. "plus.adid") into the manifest's JSON
	 * document, creating the objects on the way; a path whose value is null is removed.
	 */
	public static void changeManifestJson(Set<String> paths, ManifastConfiguration config, IDocument document) {
		Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		// A document that is not a JSON object throws here, before anything in it is changed.
		JsonObject root = JsonParser.parseString(document.get()).getAsJsonObject();
		JsonElement values = gson.toJsonTree(config);
		for (String path : paths) {
			String[] names = path.split("\\."); //$NON-NLS-1$
			JsonObject target = root;
			JsonElement value = values;
			for (int i = 0; i < names.length; i++) {
				// The value walks the configuration tree alongside the target; once a name is
				// missing or the value is not an object, it stays null and the path is removed.
				value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(names[i]) : null;
				if (i < names.length - 1) {
					// An intermediate name holding a non-object, such as a string, is replaced by
					// an empty object so the value can be written beneath it.
					if (!(target.get(names[i]) instanceof JsonObject)) {
						target.add(names[i], new JsonObject());
					}
					target = target.getAsJsonObject(names[i]);
				}
			}
			if (value == null) {
				target.remove(names[names.length - 1]);
			} else {
				target.add(names[names.length - 1], value);
			}
		}
		// The whole document is rewritten from the tree, so its former layout is replaced by
		// Gson's pretty printing.
		document.set(gson.toJson(root));
	}
}

/*
 * Stand-in for WindowBuilder's ResourceManager (org.eclipse.wb.swt), which no registry serves:
 * only getPluginImage(String, String) and getColor(int).
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ResourceManager extends SWTResourceManager {

	/** Images stay for the life of the application, keyed by "bundle|path". */
	private static final Map<String, Image> PLUGIN_IMAGES = new HashMap<String, Image>();

	/** The image at a path of a bundle, or null when the bundle or the path is missing. */
	public static Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '|' + path;
		Image image = PLUGIN_IMAGES.get(key);
		if (image == null) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(symbolicName, path);
			if (descriptor == null) {
				return null;
			}
			image = descriptor.createImage();
			PLUGIN_IMAGES.put(key, image);
		}
		return image;
	}
}

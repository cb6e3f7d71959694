package com.prirovio.pack.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class PackUiActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.prirovio.pack.ui";

	// The shared instance
	private static PackUiActivator plugin;

	/**
	 * The constructor
	 */
	public PackUiActivator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is published only after super.start has completed, so getDefault
		// returns null until then.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before super.stop, so callers see null instead of a
		// plug-in that is shutting down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static PackUiActivator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		// A descriptor is loaded from the bundle only on the first request for a path and then
		// cached in the image registry. A path that cannot be found is never cached, so the lookup
		// is repeated each time and null is returned.
		if (getDefault().getImageRegistry().getDescriptor(path) == null) {
			ImageDescriptor id = imageDescriptorFromPlugin(PLUGIN_ID, path);
			if (id != null) {
				getDefault().getImageRegistry().put(path, id);
			}
		}
		return getDefault().getImageRegistry().getDescriptor(path);

	}
}

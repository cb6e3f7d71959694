/*
 * Stand-in for Aptana Studio's UIUtils (com.aptana.ui), which no registry serves: only the
 * members this plug-in calls.
 */
package com.aptana.ui.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class UIUtils {

	private UIUtils() {
	}

	/** An image of the plug-in's bundle, created once and kept in the plug-in's image registry. */
	public static Image getImage(AbstractUIPlugin plugin, String path) {
		Image image = plugin.getImageRegistry().get(path);
		if (image == null) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
					plugin.getBundle().getSymbolicName(), path);
			if (descriptor == null) {
				return null;
			}
			plugin.getImageRegistry().put(path, descriptor);
			image = plugin.getImageRegistry().get(path);
		}
		return image;
	}

	public static Shell getActiveShell() {
		Shell shell = Display.getDefault().getActiveShell();
		if (shell == null) {
			IWorkbenchWindow window = getActiveWorkbenchWindow();
			if (window != null) {
				shell = window.getShell();
			}
		}
		return shell;
	}

	/** The active window, or the first one when no window is active (e.g. while a dialog has focus). */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		return window;
	}
}

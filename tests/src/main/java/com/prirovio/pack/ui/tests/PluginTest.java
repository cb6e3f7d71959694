/*
 * Checks that the plug-in is active, that its image lookup loads and caches descriptors, and that
 * its menu holds both packaging commands.
 */
package com.prirovio.pack.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.prirovio.pack.ui.PackUiActivator;

/** The IDE loads the plug-in, its images and both commands in the menu. */
public class PluginTest {

	@Test
	public void pluginStartsWithImagesAndMenu() {
		PackUiActivator plugin = PackUiActivator.getDefault();
		assertNotNull(plugin);
		assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());

		ImageDescriptor ios = PackUiActivator.getImageDescriptor("icons/ios.png");
		assertNotNull(ios.getImageData(100));
		// A second lookup of the same path returns the identical descriptor; a path with no file
		// gives null.
		assertSame("cached", ios, PackUiActivator.getImageDescriptor("icons/ios.png"));
		assertNull(PackUiActivator.getImageDescriptor("icons/missing.png"));

		// The menu bar manager is reached through the internal WorkbenchWindow class.
		// updateAll(true) brings the menu's contributions up to date before its items are read.
		IMenuManager menuBar = ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getMenuBarManager();
		IMenuManager menu = (IMenuManager) menuBar.find("com.prirovio.pack.ui.menu");
		assertNotNull("menu", menu);
		menu.updateAll(true);
		// Item ids are joined with spaces so that one contains check can find each command's menu
		// id.
		StringBuilder ids = new StringBuilder();
		for (IContributionItem item : menu.getItems()) {
			ids.append(item.getId()).append(' ');
		}
		assertTrue(ids.toString(), ids.toString().contains("com.prirovio.pack.ui.menu.makePackage")
				&& ids.toString().contains("com.prirovio.pack.ui.menu.viewPackStatus"));
	}
}

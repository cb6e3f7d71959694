/*
 * Stand-in for WindowBuilder's SWTResourceManager (org.eclipse.wb.swt), which no registry serves:
 * only getColor(int), the display's system colour.
 */
package org.eclipse.wb.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}
}

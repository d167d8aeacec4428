/* Stand-in for SolreVex: a named toolbar of the main window. */
package com.solrevex.gui.docking;

import com.vlsolutions.swing.toolbars.VLToolBar;

public class RapidDockingToolbar extends VLToolBar {

	private static final long serialVersionUID = 1L;

	public RapidDockingToolbar(String key) {
		super(key);
	}
}

/* Stand-in for SolreVex: a menu labelled from the GUI texts. */
package com.solrevex.gui.tools;

import javax.swing.JMenu;

public class ResourceMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public ResourceMenu(String key) {
		super(new ResourceActionAdapter(key));
	}
}

/* Stand-in for SolreVex: a resource action that does nothing itself, for a menu or a label. */
package com.solrevex.gui.tools;

import java.awt.event.ActionEvent;

public class ResourceActionAdapter extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public ResourceActionAdapter(String key, Object... args) {
		super(key, args);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}
}

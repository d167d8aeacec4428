/* Stand-in for SolreVex: an action whose label is the GUI text gui.action.KEY.label. */
package com.solrevex.gui.tools;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final String key;

	public ResourceAction(String key, Object... args) {
		this(false, key, args);
	}

	public ResourceAction(boolean smallIcon, String key, Object... args) {
		super(SwingTools.text("gui.action." + key + ".label", args));
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The stand-in keeps the action enabled whatever the condition. */
	public void setCondition(int condition, int value) {
	}

	/** Puts the action into the action maps of the components, under its key. */
	public void addToActionMap(int condition, boolean initiallyUnassigned, boolean focused, String actionKey,
			JComponent... components) {
		for (JComponent component : components) {
			component.getActionMap().put(actionKey == null ? key : actionKey, this);
		}
	}
}

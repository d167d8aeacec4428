/* Stand-in for SolreVex: the GUI's main window and recent files. */
package com.solrevex.gui;

import com.solrevex.ProcessLocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SolreVexGUI {

	private static final List<ProcessLocation> RECENT_FILES = new CopyOnWriteArrayList<>();

	static MainFrame mainFrame;

	public static MainFrame getMainFrame() {
		return mainFrame;
	}

	public static List<ProcessLocation> getRecentFiles() {
		return RECENT_FILES;
	}
}

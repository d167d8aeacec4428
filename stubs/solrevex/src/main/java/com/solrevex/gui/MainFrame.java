/*
 * Stand-in for SolreVex: the main window with its File, Edit, Extensions and Help menus, a toolbar
 * with the run action, the operator tree and the process renderer.
 */
package com.solrevex.gui;

import com.solrevex.Process;
import com.solrevex.ProcessLocation;
import com.solrevex.gui.docking.RapidDockingToolbar;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceMenu;
import com.solrevex.operator.Operator;
import com.solrevex.tools.plugin.Plugin;
import com.vlsolutions.swing.docking.ui.DockingUISettings;
import com.vlsolutions.swing.toolbars.ToolBarConstraints;
import com.vlsolutions.swing.toolbars.ToolBarContainer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/** Holds the process renderer. */
	public static class ProcessPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private final ProcessRendererView renderer;

		ProcessPanel(ProcessRendererView renderer) {
			super(new BorderLayout());
			this.renderer = renderer;
			add(new JScrollPane(renderer));
		}

		public ProcessRendererView getProcessRenderer() {
			return renderer;
		}
	}

	/** Runs the current process in the background. */
	public final Action RUN_ACTION = new ResourceAction("run") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			final Process process = getProcess();
			new Thread(new Runnable() {

				@Override
				public void run() {
					process.run();
				}
			}, "Process").start();
		}
	};

	private final JMenu recentMenu = new JMenu("Recent Files");
	private final JMenu editMenu = new JMenu("Edit");
	private final JMenu extensionsMenu = new JMenu("Extensions");
	private final JMenu helpMenu = new JMenu("Help");
	private final JTree operatorTree = new JTree(new DefaultMutableTreeNode("Operators"));
	private final ProcessPanel processPanel;
	private Process process;

	public MainFrame() {
		super("SolreVex");
		SolreVexGUI.mainFrame = this;
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// the host's own entries; the stand-in does not rename operators or manage extensions
		ResourceAction rename = new ResourceAction("rename_in_processrenderer") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};
		editMenu.add(rename);
		extensionsMenu.add(new ResourceAction("manage_extensions") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		final ResourceMenu about = new ResourceMenu("menu.about_extensions");
		about.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				if (about.getItemCount() > 0) {
					return;
				}
				for (final Plugin plugin : Plugin.getAllPlugins()) {
					about.add(new ResourceAction("about_extension", plugin.getName()) {

						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e) {
							plugin.createAboutBox(MainFrame.this).setVisible(true);
						}
					});
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		extensionsMenu.add(about);
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(recentMenu);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(extensionsMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		processPanel = new ProcessPanel(new ProcessRendererView(rename));
		DockingUISettings.getInstance().installUI();
		ToolBarContainer toolBars = ToolBarContainer.createDefaultContainer(true, false, false, false);
		RapidDockingToolbar toolbar = new RapidDockingToolbar("main");
		toolbar.add(new JButton(RUN_ACTION));
		toolBars.getToolBarPanelAt(BorderLayout.NORTH).add(toolbar, new ToolBarConstraints(0, 0));
		toolBars.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(operatorTree), processPanel),
				BorderLayout.CENTER);
		getContentPane().add(toolBars);
		setProcess(new Process(), false);
		setSize(900, 600);
	}

	public Process getProcess() {
		return process;
	}

	/** Shows the process with its root chain displayed. */
	public void setProcess(Process process, boolean newProcess) {
		this.process = process;
		processPanel.getProcessRenderer().setDisplayedChain(process.getRootOperator());
	}

	public Operator getFirstSelectedOperator() {
		return processPanel.getProcessRenderer().getSelectedValue();
	}

	public void updateRecentFileList() {
		recentMenu.removeAll();
		for (ProcessLocation location : SolreVexGUI.getRecentFiles()) {
			recentMenu.add(location.toString());
		}
	}

	public JMenu getEditMenu() {
		return editMenu;
	}

	public JMenu getExtensionsMenu() {
		return extensionsMenu;
	}

	public JMenu getHelpMenu() {
		return helpMenu;
	}

	public ProcessPanel getProcessPanel() {
		return processPanel;
	}

	public JTree getOperatorTree() {
		return operatorTree;
	}
}

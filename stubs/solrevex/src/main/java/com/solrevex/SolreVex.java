/* Stand-in for the SolreVex desktop host: its start, version and hooks, as calveto calls them. */
package com.solrevex;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class SolreVex {

	/** The stand-in always runs with its main window. */
	public enum ExecutionMode {
		UI;

		public boolean hasMainFrame() {
			return true;
		}
	}

	private static final List<Runnable> startupHooks = new ArrayList<>();
	private static final List<Runnable> shutdownHooks = new ArrayList<>();

	/**
	 * Opens the main window, with the process file given as argument, and loads the extensions
	 * of the extensions folder.
	 */
	public static void main(final String[] args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				start(args);
			}
		});
	}

	private static void start(String[] args) {
		startupHooks.clear();
		shutdownHooks.clear();
		Plugin.getAllPlugins().clear();
		MainFrame mainFrame = new MainFrame();
		mainFrame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				runHooks(shutdownHooks);
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			}
		});
		mainFrame.setVisible(true);

		List<Plugin> plugins = new ArrayList<>();
		try {
			File[] jars = Plugin.getPluginLocation().listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					return file.isFile() && file.getName().endsWith(".jar");
				}
			});
			Arrays.sort(jars);
			for (File jar : jars) {
				Plugin plugin = new Plugin(jar);
				plugin.reregister();
				plugins.add(plugin);
			}
			if (args.length > 0) {
				ProcessLocation location = new FileProcessLocation(new File(args[0]));
				Process process = new Process(location.getRawXML());
				process.setProcessLocation(location);
				mainFrame.setProcess(process, false);
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Could not start completely", e);
		}
		for (Plugin plugin : plugins) {
			plugin.finishReregister();
		}
		runHooks(startupHooks);
	}

	private static void runHooks(List<Runnable> hooks) {
		for (Runnable hook : hooks) {
			try {
				hook.run();
			} catch (RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Hook failed", e);
			}
		}
	}

	/** @return the version in the system property solrevex.version, by default 7.5.0 */
	public static VersionNumber getVersion() {
		String[] parts = System.getProperty("solrevex.version", "7.5.0").split("\\.");
		return new VersionNumber(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
				parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
	}

	public static ExecutionMode getExecutionMode() {
		return ExecutionMode.UI;
	}

	public static void addStartupHook(Runnable hook) {
		startupHooks.add(hook);
	}

	public static void addShutdownHook(Runnable hook) {
		shutdownHooks.add(hook);
	}
}

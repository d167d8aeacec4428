/*
 * Stand-in for SolreVex: messages from the GUI texts, shown in a dialog that doesn't block the caller
 * and written to the log. The GUI texts are the host's and each extension's i18n/GUI.properties.
 */
package com.solrevex.gui.tools;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SwingTools {

	private static final String TEXTS = "i18n/GUI.properties";

	private static final Properties HOST_TEXTS = load(SwingTools.class.getResourceAsStream("/" + TEXTS));

	public static void showMessageDialog(String key, Object... args) {
		show(Level.INFO, JOptionPane.INFORMATION_MESSAGE, text("gui.dialog." + key + ".message", args), null);
	}

	public static void showSimpleErrorMessage(String key, Throwable e) {
		show(Level.WARNING, JOptionPane.ERROR_MESSAGE, text("gui.dialog." + key + ".message", e), e);
	}

	public static void showVerySimpleErrorMessage(String key) {
		show(Level.WARNING, JOptionPane.ERROR_MESSAGE, text("gui.dialog." + key + ".message"), null);
	}

	private static void show(Level level, final int type, final String text, Throwable e) {
		LogService.getRoot().log(level, text, e);
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				JDialog dialog = new JOptionPane(text, type).createDialog(SolreVexGUI.getMainFrame(), "SolreVex");
				dialog.setModal(false);
				dialog.setVisible(true);
			}
		});
	}

	/** @return the GUI text of the key, from the host's texts or else an extension's, or the key */
	static String text(String key, Object... args) {
		String text = HOST_TEXTS.getProperty(key);
		for (Iterator<Plugin> plugins = Plugin.getAllPlugins().iterator(); text == null && plugins.hasNext();) {
			Plugin plugin = plugins.next();
			JarEntry entry = plugin.getArchive().getJarEntry(TEXTS);
			if (entry != null) {
				try {
					text = load(plugin.getArchive().getInputStream(entry)).getProperty(key);
				} catch (IOException e) {
					LogService.getRoot().log(Level.FINE, "Cannot read the texts of " + plugin.getName(), e);
				}
			}
		}
		if (text == null) {
			return key;
		}
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}

	private static Properties load(InputStream in) {
		Properties texts = new Properties();
		try (InputStream stream = in) {
			texts.load(stream);
		} catch (IOException | NullPointerException e) {
			// no texts
		}
		return texts;
	}
}

package calveto.rmx.local;

import com.solrevex.PluginInitIDE2R;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.tools.plugin.Plugin;

import calveto.rmx.remote.ReplacePlugins;

import org.apache.commons.io.FileUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Replaces a loaded extension by a jar file or URL, without an IDE.
 */
public class ReplaceAction extends ResourceAction {

	private static final long serialVersionUID = -2436279011625462519L;

	/**
	 * Each constant other than SUCCESS is shown through the text key "calveto.replace." plus its
	 * lower-case name, for example NOT_NEWER becomes "calveto.replace.not_newer". A new constant
	 * needs a matching resource key.
	 */
	public enum Status {
		SUCCESS, NO_FILE, NO_EXTENSION, NOT_NEWER
	}

	private MainFrame mainFrame;
	private Properties properties;

	// The extension found by the last successful check, for replace()
	private String pluginID;
	/**
	 * This field is set only together with pluginID and temp, and only when a check succeeds, so
	 * replace() always works on the result of a single check.
	 */
	private File file;
	private boolean temp;

	public ReplaceAction(MainFrame mainFrame, Properties properties) {
		super(true, "calveto.replace");
		this.mainFrame = mainFrame;
		this.properties = properties;
	}

	/**
	 * @return true if the name is a URL rather than a path
	 */
	public static boolean isURL(String fileName) {
		// A string with a protocol the JVM knows, such as file: or http:, counts as a URL. A plain
		// path has no protocol and ends in the catch.
		try {
			new URL(fileName);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JTextField fileField = new JTextField(this.properties.getProperty(PluginInitIDE2R.LAST_FILE, ""), 40);
		JCheckBox tempBox = checkBox("calveto.replace.temp", PluginInitIDE2R.LAST_TEMP, "true");
		JCheckBox oldBox = checkBox("calveto.replace.old", PluginInitIDE2R.LAST_OLD, "false");
		JCheckBox startBox = checkBox("calveto.replace.start", PluginInitIDE2R.LAST_START, "false");
		JLabel feedback = new JLabel(" ");
		Object[] message = { text("calveto.replace.file"), fileField, tempBox, oldBox, startBox, feedback };
		// The dialog comes back with its feedback until the file passes the check or it is cancelled.
		while (JOptionPane.showConfirmDialog(this.mainFrame, message, text("calveto.replace"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			String fileName = fileField.getText().trim();
			// The choices are stored before the check, so a failed attempt is still remembered for
			// the next dialog.
			this.properties.setProperty(PluginInitIDE2R.LAST_FILE, fileName);
			this.properties.setProperty(PluginInitIDE2R.LAST_TEMP, String.valueOf(tempBox.isSelected()));
			this.properties.setProperty(PluginInitIDE2R.LAST_OLD, String.valueOf(oldBox.isSelected()));
			this.properties.setProperty(PluginInitIDE2R.LAST_START, String.valueOf(startBox.isSelected()));
			Status status = checkFile(feedback, fileField, fileName, tempBox.isSelected(), oldBox.isSelected());
			// Saving happens after the check, so LAST_PLUGIN, which only a successful check sets,
			// is saved as well.
			PluginInitIDE2R.saveProperties();
			// After a failed check the loop shows the dialog again, now with the feedback text and
			// the red field.
			if (status != Status.SUCCESS) {
				continue;
			}
			// Without a stored setting, confirmation is asked. Answering no ends the action
			// without replacing and without reopening the dialog.
			if (Boolean.valueOf(this.properties.getProperty(PluginInitIDE2R.CONFIRM_REPLACE, "true"))
					&& JOptionPane.showConfirmDialog(this.mainFrame, text("calveto.replace.confirm", this.pluginID),
							text("calveto.replace"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			replace();
			return;
		}
	}

	private JCheckBox checkBox(String key, String property, String defaultValue) {
		JCheckBox box = new JCheckBox(new ResourceActionAdapter(key));
		box.setSelected(Boolean.valueOf(this.properties.getProperty(property, defaultValue)));
		return box;
	}

	private static String text(String key, Object... args) {
		return (String) new ResourceActionAdapter(key, args).getValue(NAME);
	}

	/**
	 * Checks that the file, a path or a URL, is an extension jar that may replace the loaded one, and keeps it for
	 * {@link #replace()}.
	 *
	 * @param feedback
	 *            label that shows why the check failed, or null
	 * @param input
	 *            component that is marked when the check failed, or null
	 * @param fileName
	 *            path or URL of the jar
	 * @param temp
	 *            replace for this session only, rather than installing the jar into the extensions folder
	 * @param older
	 *            a file that is not newer than the loaded extension's jar may replace it
	 * @return the result of the check
	 */
	public Status checkFile(JLabel feedback, JComponent input, String fileName, boolean temp, boolean older) {
		// A URL is first downloaded to a temporary jar that is deleted when the JVM exits. Its
		// last-modified time is then the download time, which the newer-than test below compares.
		File candidate = new File(fileName);
		if (isURL(fileName)) {
			try {
				candidate = File.createTempFile("calveto", ".jar");
				candidate.deleteOnExit();
				FileUtils.copyURLToFile(new URL(fileName), candidate);
			} catch (IOException e) {
				// A failed download is reported like a missing path.
				return report(feedback, input, Status.NO_FILE);
			}
		}
		if (!candidate.isFile()) {
			return report(feedback, input, Status.NO_FILE);
		}
		String id;
		try {
			Plugin plugin = new Plugin(candidate);
			id = plugin.getExtensionId();
			plugin.getArchive().close();
		} catch (IOException e) {
			return report(feedback, input, Status.NO_EXTENSION);
		}
		// With no loaded extension of this id, there is no timestamp to compare and the check
		// passes.
		Plugin loaded = Plugin.getPluginByExtensionId(id);
		// Equal timestamps count as not newer. Ticking the "old" box skips this test entirely.
		if (!older && loaded != null && candidate.lastModified() <= loaded.getFile().lastModified()) {
			return report(feedback, input, Status.NOT_NEWER);
		}
		this.pluginID = id;
		this.file = candidate;
		this.temp = temp;
		// This is stored in the properties only. It is written out when the caller saves them, as
		// actionPerformed does.
		this.properties.setProperty(PluginInitIDE2R.LAST_PLUGIN, id);
		return report(feedback, input, Status.SUCCESS);
	}

	private static Status report(JLabel feedback, JComponent input, Status status) {
		if (feedback != null) {
			feedback.setText(status == Status.SUCCESS ? " " : text("calveto.replace." + status.name().toLowerCase()));
		}
		if (input != null) {
			// A null foreground makes the field use its default colour again after an earlier red
			// mark.
			input.setForeground(status == Status.SUCCESS ? null : Color.RED);
		}
		return status;
	}

	/**
	 * Reloads the extension found by the last successful {@link #checkFile}, as the IDE does.
	 */
	public void replace() {
		ReplacePlugins replacePlugins = new ReplacePlugins(this.mainFrame);
		// Without the temp choice, the extension is marked for copying before the reload, so the
		// jar is installed into the extensions folder.
		if (!this.temp) {
			replacePlugins.markForCopy(this.pluginID);
		}
		Map<String, String> namespaces = new HashMap<String, String>();
		// Only the checked extension is passed, mapped to the absolute path of its jar. For a URL
		// this is the downloaded temporary file.
		namespaces.put(this.pluginID, this.file.getAbsolutePath());
		replacePlugins.reload(namespaces);
		if (Boolean.valueOf(this.properties.getProperty(PluginInitIDE2R.SHOW_RESULT, "true"))) {
			replacePlugins.showResults();
		}
	}
}

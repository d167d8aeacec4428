/*
 * Tests the replace action of the Extensions menu and the replacement that happens when a process
 * starts. Each test starts the host with an ops extension jar dated a minute back and with
 * settings lines chosen per test. The helpers find the option pane and its text field among the
 * visible windows, enter a file name and press OK. The tests then wait for the loaded extension's
 * file, the log or the dialog's feedback label to change.
 */
package calveto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.plugin.Plugin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Replacing an extension from a jar, from the Extensions menu and on process start. */
class ReplaceActionTest {

	private final File jars = new File(System.getProperty("java.io.tmpdir"), "calveto-jars");

	@AfterEach
	void close() throws Exception {
		Host.close();
	}

	private File start(String... settings) throws Exception {
		File old = Host.extension(jars, "ops", "", "echo=com.solrevex.operator.Operator");
		// Dated back 60 seconds so that a jar made later in the test passes the not-newer check,
		// which compares modification times.
		old.setLastModified(old.lastModified() - 60000);
		// The IDE endpoint is unbound; the replace action works without it.
		Host.ide(false);
		Host.start("7.5.0", List.of(old), settings);
		return old;
	}

	/** Fills the replace dialog with the file name and presses OK. */
	private static void replace(String fileName) throws Exception {
		// The dialog opens later on the event thread, so the pane is waited for first.
		assertTrue(Host.await(() -> Host.find(JOptionPane.class, pane -> true) != null));
		SwingUtilities.invokeAndWait(() -> {
			Host.find(JTextField.class, field -> true).setText(fileName);
			// Setting the pane's value closes the dialog as OK does. When the check fails, the
			// action's loop shows the same dialog again.
			Host.find(JOptionPane.class, pane -> true).setValue(JOptionPane.OK_OPTION);
		});
	}

	private static void openReplaceDialog() {
		MainFrame frame = SolreVexGUI.getMainFrame();
		// invokeLater rather than invokeAndWait, because the modal dialog holds the click until it
		// closes and the test has to drive it meanwhile.
		SwingUtilities.invokeLater(() -> Host.item(frame.getExtensionsMenu(), "calveto.replace").doClick());
	}

	@Test
	void replaceANewerJarOfALoadedExtension() throws Exception {
		// With confirm=false, OK leads straight to the replacement, with no yes/no question.
		start("confirm=false");
		File jar = Host.extension(jars, "ops", "", "echo=com.solrevex.operator.Operator");
		openReplaceDialog();
		replace(jar.getPath());

		assertTrue(Host.await(() -> jar.equals(Plugin.getPluginByExtensionId("ops").getFile())));
		assertTrue(Host.await(() -> Host.LOG.contains("<html>The following extensions were successfully loaded:<br>ops<br></html>")),
				Host.LOG.toString());
	}

	@Test
	void checkFileFailures() throws Exception {
		File old = start();
		File text = new File(jars, "text.jar");
		Files.writeString(text.toPath(), "no jar");
		File older = Host.extension(jars, "ops", "", "");
		// One second older than the loaded jar; the old box defaults to unticked, so this jar
		// fails as not newer.
		older.setLastModified(old.lastModified() - 1000);
		openReplaceDialog();
		// Each failing OK brings the dialog back with a new feedback text, so the next replace
		// call finds the same pane.
		replace(new File(jars, "missing.jar").getPath());
		assertNotNull(feedback("There is no such file."));
		// A file: URL is first copied to a temporary jar, which then fails as not an extension.
		replace(text.toURI().toString());
		assertNotNull(feedback("The file is not an extension."));
		replace(older.getPath());
		assertNotNull(feedback("The file is not newer than the loaded extension."));
		// Cancelling ends the dialog loop; the loaded ops extension keeps its original jar.
		SwingUtilities.invokeAndWait(() -> Host.find(JOptionPane.class, pane -> true).setValue(JOptionPane.CANCEL_OPTION));
		assertEquals(old.getName(), Plugin.getPluginByExtensionId("ops").getFile().getName());
	}

	private static JLabel feedback(String text) throws InterruptedException {
		// The wait's result is ignored; if the text never appears, find returns null and the
		// caller's assertNotNull fails.
		Host.await(() -> Host.find(JLabel.class, label -> text.equals(label.getText())) != null);
		return Host.find(JLabel.class, label -> text.equals(label.getText()));
	}

	@Test
	void aChangedJarIsReplacedWhenAProcessStarts() throws Exception {
		File jar = new File(jars, "changing.jar");
		// last.start=true and the remembered file ask for that jar to be checked and loaded when a
		// process runs.
		start("last.start=true", "last.file=" + jar.getPath());
		MainFrame frame = SolreVexGUI.getMainFrame();
		frame.getProcess().getRootOperator().getOperators().add(OperatorDescription.createOperator("ops:echo", "Echo"));
		// The jar reaches the remembered path only after start, so it is newer than the loaded
		// extension's jar.
		Files.move(Host.extension(jars, "ops", "", "echo=com.solrevex.operator.Operator").toPath(), jar.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Host.LOG.clear();
		frame.RUN_ACTION.actionPerformed(null);

		assertTrue(Host.await(() -> Host.LOG.contains("Process finished with 1 operators")), Host.LOG.toString());
		assertEquals(jar, Plugin.getPluginByExtensionId("ops").getFile());
		assertEquals(Plugin.getPluginByExtensionId("ops"),
				frame.getProcess().getAllOperators().get(0).getOperatorDescription().getProvider());
		// The process ran once, and its Echo operator is provided by the replaced extension.
		assertEquals(1, Host.LOG.stream().filter(m -> m.startsWith("Process finished")).count());
	}
}

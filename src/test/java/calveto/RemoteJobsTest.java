/*
 * Tests the two jobs that come from the IDE: the edit-source menu entry, which asks the IDE's open
 * endpoint for an operator's class, and reloading extensions through the reload endpoint. Each
 * test binds the IDE endpoint, starts the host with manifest-only extension jars and shows a
 * process whose chain Sub holds an Echo operator. It then drives the Swing menu or the endpoint
 * and checks the loaded extensions, the process and the host's log messages. The host is closed
 * after each test.
 */
package calveto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.Process;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.plugin.Plugin;

import calveto.api.ReloadOperators;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The IDE's jobs: edit an operator's source, and reload extensions that it built. */
class RemoteJobsTest {

	/**
	 * The Operators entry for the test manifests; with extension id ops, the process below refers
	 * to these as ops:echo and ops:chain.
	 */
	private static final String OPS = "echo=com.solrevex.operator.Operator chain=com.solrevex.operator.OperatorChain";

	/**
	 * Shared with ReplaceActionTest; Host.extension creates the folder if needed.
	 */
	private final File jars = new File(System.getProperty("java.io.tmpdir"), "calveto-jars");
	private MainFrame frame;
	private ProcessRendererView renderer;

	private void start(File... extensions) throws Exception {
		// The endpoint is bound before the start, since StartTest shows that without it no
		// edit-source entry is added.
		Host.ide(true);
		Host.start("7.5.0", List.of(extensions));
		frame = SolreVexGUI.getMainFrame();
		renderer = frame.getProcessPanel().getProcessRenderer();
		Process process = new Process("<process><operator name='Sub' key='ops:chain'>"
				+ "<operator name='Echo' key='ops:echo'/></operator></process>");
		// Setting the process and the displayed chain runs on the event thread and is waited for,
		// so the renderer shows Sub before any test step.
		SwingUtilities.invokeAndWait(() -> {
			frame.setProcess(process, false);
			renderer.setDisplayedChain((OperatorChain) process.getOperator("Sub"));
		});
		// Start-up messages are dropped so that the index-based log checks see only this test's
		// messages.
		Host.LOG.clear();
	}

	@AfterEach
	void close() throws Exception {
		Host.close();
	}

	private void editSource(boolean selected) throws Exception {
		// Selects the first operator of the displayed chain, or nothing, then clicks the
		// edit-source entry; the click finishes before this returns.
		SwingUtilities.invokeAndWait(() -> {
			if (selected) {
				renderer.setSelectedIndex(0);
			} else {
				renderer.clearSelection();
			}
			Host.item(frame.getEditMenu(), "calveto.editsource").doClick();
		});
	}

	@Test
	void editSourceOpensTheOperatorsClassInTheIde() throws Exception {
		start(Host.extension(jars, "ops", "", OPS));
		// The IDE claims to have Operator's source, so its open returns true; the call is recorded
		// as class@namespace, with the extension id as the namespace.
		Host.SOURCES.add(Operator.class.getName());
		editSource(true);
		assertEquals(List.of("com.solrevex.operator.Operator@ops"), Host.OPENED);

		// no operator selected, a source the IDE doesn't have, an IDE that has gone
		editSource(false);
		// Three failing clicks follow: one with no selection, one for a source the IDE lacks, and
		// one after the endpoint is unbound.
		Host.SOURCES.clear();
		editSource(true);
		Host.ide(false);
		editSource(true);
		// Only the first successful click and the one without a source reach open, so two calls
		// are recorded; the other two fail before any call.
		assertEquals(2, Host.OPENED.size());
		// The log is waited for rather than read at once; its three messages follow the order of
		// the failing clicks.
		assertTrue(Host.await(() -> Host.LOG.size() >= 3), Host.LOG.toString());
		assertEquals("Select an operator to edit its source.", Host.LOG.get(0));
		assertEquals("The IDE has no source for this operator.", Host.LOG.get(1));
		assertTrue(Host.LOG.get(2).startsWith("The IDE could not be reached: "), Host.LOG.get(2));
	}

	@Test
	void reloadReplacesAnExtensionThatTheProcessUses() throws Exception {
		start(Host.extension(jars, "ops", "", OPS));
		Plugin old = Plugin.getPluginByExtensionId("ops");
		// Same id and manifest, but createTempFile gives it a new name, so the file check below
		// can tell it from the loaded jar.
		File jar = Host.extension(jars, "ops", "", OPS);
		ReloadOperators reloader = Host.reloader();
		// Marking for copy installs the jar into the extensions folder, which is why the new
		// extension's file is expected under Plugin.getPluginLocation() with the jar's name.
		reloader.markForCopy("ops");
		Map<String, String> namespaces = new HashMap<>();
		namespaces.put("ops", jar.getPath());
		assertTrue(reloader.reload(namespaces));
		reloader.toFront();

		Plugin ops = Plugin.getPluginByExtensionId("ops");
		assertNotSame(old, ops);
		assertEquals(new File(Plugin.getPluginLocation(), jar.getName()), ops.getFile());
		// Chain Sub is still shown after the reload. Every operator now has the new extension as
		// provider, so the process was rebuilt against it.
		assertEquals("Sub", renderer.getDisplayedChain().getName());
		for (Operator operator : frame.getProcess().getAllOperators()) {
			assertSame(ops, operator.getOperatorDescription().getProvider());
		}
		assertTrue(Host.await(() -> Host.LOG.contains("<html>The following extensions were successfully loaded:<br>ops<br></html>")),
				Host.LOG.toString());
	}

	@Test
	void reloadBranches() throws Exception {
		// top depends on mid, which depends on ops; solo depends on nothing.
		start(Host.extension(jars, "ops", "", OPS), Host.extension(jars, "mid", "ops", ""),
				Host.extension(jars, "top", "mid", ""), Host.extension(jars, "solo", "", ""));
		Plugin solo = Plugin.getPluginByExtensionId("solo");
		Plugin top = Plugin.getPluginByExtensionId("top");

		// dependents are added and come after what they depend on; a bare name is found in the extensions folder
		File jar = Host.extension(Plugin.getPluginLocation(), "ops", "", OPS);
		File mid = Host.extension(jars, "mid", "ops", "");
		Map<String, String> namespaces = new HashMap<>();
		// A bare file name; the jar was created in the extensions folder, where the name is looked
		// up.
		namespaces.put("ops", jar.getName());
		namespaces.put("mid", mid.getPath());
		assertTrue(Host.reloader().reload(namespaces));
		Host.reloader().toFront();
		// ops maps to the jar in the extensions folder, and mid to its given path because it was
		// not marked for copy. top is reloaded as a dependent though it was not named, and solo
		// stays untouched.
		assertEquals(jar.getAbsoluteFile(), Plugin.getPluginByExtensionId("ops").getFile());
		assertEquals(mid, Plugin.getPluginByExtensionId("mid").getFile());
		assertNotSame(top, Plugin.getPluginByExtensionId("top"));
		assertSame(solo, Plugin.getPluginByExtensionId("solo"));
		// The success list gives ops, mid, top, in the same order as their dependency depths of 0,
		// 1 and 2 as DependencySort counts them.
		assertTrue(Host.await(() -> Host.LOG.contains("<html>The following extensions were successfully loaded:<br>ops<br>mid<br>top<br></html>")),
				Host.LOG.toString());

		// a jar that can't be loaded keeps the old version, listed as failed
		Plugin ops = Plugin.getPluginByExtensionId("ops");
		// A text file with a .jar name, which cannot be read as an extension.
		File broken = new File(jars, "broken.jar");
		Files.writeString(broken.toPath(), "no jar");
		namespaces.put("ops", broken.getPath());
		namespaces.put("solo", broken.getPath());
		namespaces.remove("mid");
		// An id with no loaded extension and a file that does not exist, marked for copy as well.
		namespaces.put("gone", "missing.jar");
		Host.reloader().markForCopy("gone");
		Host.LOG.clear();
		// reload still returns true although each entry here fails.
		assertTrue(Host.reloader().reload(namespaces));
		Host.reloader().toFront();
		assertSame(ops, Plugin.getPluginByExtensionId("ops"));
		assertSame(solo, Plugin.getPluginByExtensionId("solo"));
		// The process keeps both operators after the failed reload.
		assertEquals(2, frame.getProcess().getAllOperators().size());
		assertTrue(Host.await(() -> Host.LOG.stream().anyMatch(m -> m.contains("could not be copied or loaded:<br>"))), Host.LOG.toString());

		// calveto alone, with its own operator in the process: the process comes back
		new OperatorDescription("calveto:own", Operator.class.getName(), Plugin.getPluginByExtensionId("rmx_calveto")).register();
		// Own's key is provided by calveto itself through the description registered above, so the
		// reload below replaces the provider of the process's only operator.
		Process own = new Process("<process><operator name='Own' key='calveto:own'/></process>");
		SwingUtilities.invokeAndWait(() -> frame.setProcess(own, false));
		namespaces.clear();
		namespaces.put("rmx_calveto", System.getProperty("extension.jar"));
		assertTrue(Host.reloader().reload(namespaces));
		// The count shows the process still holds its one operator after calveto was reloaded from
		// the built extension jar.
		assertEquals(1, frame.getProcess().getAllOperators().size());
	}
}

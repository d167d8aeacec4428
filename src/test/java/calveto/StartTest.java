/*
 * Tests how the extension wires itself into the host at start and removes itself on close. The
 * start helper optionally binds the IDE endpoint and starts the host with no extra jars and two
 * settings lines. The tests check menu entries by their action keys, the reload registry, where
 * the bundled commons-io is loaded from, the extra toolbar for older versions and the settings
 * file written on close. The open flag lets the after-each step skip a host that the test has
 * already closed.
 */
package calveto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.tools.plugin.Plugin;
import com.vlsolutions.swing.toolbars.ToolBarContainer;
import com.vlsolutions.swing.toolbars.ToolBarPanel;

import calveto.api.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

	private boolean open;

	@AfterEach
	void close() throws Exception {
		if (open) {
			Host.close();
		}
	}

	private MainFrame start(String version, boolean ide) throws Exception {
		Host.ide(ide);
		Host.start(version, List.of(), "last.file=/data/ext.jar", "confirm=false");
		open = true;
		return SolreVexGUI.getMainFrame();
	}

	@Test
	void startWiresTheExtensionIntoSolreVex() throws Exception {
		MainFrame frame = start("7.5.0", true);

		JMenu edit = frame.getEditMenu();
		// The edit-source entry is first in the Edit menu, and rename follows it at index 1.
		assertEquals("calveto.editsource", ((com.solrevex.gui.tools.ResourceAction) edit.getItem(0).getAction()).getKey());
		assertEquals(1, edit.getPopupMenu().getComponentIndex(Host.item(edit, "rename_in_processrenderer")));
		JMenu extensions = frame.getExtensionsMenu();
		// The replace entry sits directly above manage_extensions.
		assertEquals(extensions.getPopupMenu().getComponentIndex(Host.item(extensions, "manage_extensions")) - 1,
				extensions.getPopupMenu().getComponentIndex(Host.item(extensions, "calveto.replace")));
		assertNotNull(Host.reloader());
		Plugin calveto = Plugin.getPluginByExtensionId("rmx_calveto");
		// FileUtils loads through calveto's own class loader but not through the test's, so
		// commons-io comes packaged inside the extension.
		assertEquals(calveto.getClassLoader(),
				calveto.getClassLoader().loadClass("org.apache.commons.io.FileUtils").getClassLoader());
		assertThrows(ClassNotFoundException.class, () -> Class.forName("org.apache.commons.io.FileUtils"));

		// the settings were read: the saved file keeps them
		Host.close();
		open = false;
		Properties settings = new Properties();
		// Read after close, because the settings file is written at shutdown.
		try (FileInputStream in = new FileInputStream(new File(Host.folder, "calveto"))) {
			settings.load(in);
		}
		assertEquals("/data/ext.jar", settings.getProperty("last.file"));
		assertEquals("false", settings.getProperty("confirm"));
		// show.result was not among the start settings, so its value is the default written back.
		assertEquals("true", settings.getProperty("show.result"));
	}

	@Test
	void startBranches() throws Exception {
		// no "open" endpoint: no edit-source entry, and the registry is gone
		MainFrame frame = start("7.5.0", false);
		assertNull(Host.item(frame.getEditMenu(), "calveto.editsource"));
		assertNotNull(Host.item(frame.getExtensionsMenu(), "calveto.replace"));
		// Opening a server socket on the reload port succeeds only if the registry has released
		// it.
		new ServerSocket(Constants.RMI_PORT_RM).close();
		close();

		// below 5.3: the startup failure is told, and nothing is wired
		frame = start("5.2.0", true);
		assertTrue(Host.LOG.contains("calveto needs SolreVex 5.3 or later and was not started."), Host.LOG.toString());
		assertNull(Host.item(frame.getEditMenu(), "calveto.editsource"));
		assertNull(Host.item(frame.getExtensionsMenu(), "calveto.replace"));
		new ServerSocket(Constants.RMI_PORT_RM).close();
		close();

		// below 7.5.0: the replace action also gets a toolbar
		frame = start("7.4.2", true);
		// The North panel's toolbar count and positions show the replace button the action adds
		// for this version.
		ToolBarPanel north = ((ToolBarContainer) frame.getContentPane().getComponent(0)).getToolBarPanelAt("North");
		assertEquals(2, north.getComponentCount());
		JButton replace = (JButton) ((java.awt.Container) north.getComponent(1)).getComponent(1);
		assertEquals("calveto.replace", ((com.solrevex.gui.tools.ResourceAction) replace.getAction()).getKey());

		// shutdown: the entries go, the settings are saved and port 44333 is free again
		close();
		assertNull(Host.item(frame.getEditMenu(), "calveto.editsource"));
		assertNull(Host.item(frame.getExtensionsMenu(), "calveto.replace"));
		// Closing removes the added toolbar, leaving one.
		assertEquals(1, north.getComponentCount());
		// The settings file was written during shutdown.
		assertTrue(new File(Host.folder, "calveto").length() > 0);
		new ServerSocket(Constants.RMI_PORT_RM).close();
	}
}

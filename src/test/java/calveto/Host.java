package calveto;

import com.solrevex.SolreVex;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.LogService;

import calveto.api.Constants;
import calveto.api.OpenAndActivate;
import calveto.api.ReloadOperators;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Starts and closes the SolreVex stand-in with the packaged extension, and plays the IDE. */
final class Host {

	/** The messages of the host's log. */
	static final List<String> LOG = new CopyOnWriteArrayList<>();

	/** The IDE's "open" endpoint: it has the sources of the class names in SOURCES and records each call. */
	static final List<String> SOURCES = new CopyOnWriteArrayList<>();
	static final List<String> OPENED = new CopyOnWriteArrayList<>();
	private static final OpenAndActivate OPENER = new OpenAndActivate() {

		@Override
		public boolean open(String className, String namespace) {
			OPENED.add(className + "@" + namespace);
			// The return value tells whether the IDE has the source for the class.
			return SOURCES.contains(className);
		}

		@Override
		public boolean open(String className) {
			return open(className, null);
		}
	};
	/**
	 * The registry is created once per JVM and reused across tests, because creating a second
	 * registry on the same port fails.
	 */
	private static Registry ide;

	static File folder;

	// held, so that the host's logger keeps the handler
	private static final Logger HOST_LOG = LogService.getRoot();

	static {
		HOST_LOG.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				LOG.add(String.valueOf(record.getMessage()));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	private Host() {
	}

	/** @return SolreVex's reload endpoint, through a connection of its own rather than one kept from an earlier start */
	static ReloadOperators reloader() throws Exception {
		return (ReloadOperators) LocateRegistry.getRegistry("localhost", Constants.RMI_PORT_RM, new RMIClientSocketFactory() {

			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}
		}).lookup(ReloadOperators.RELOADER);
	}

	/** Binds or unbinds the IDE's "open" endpoint on port 44332. */
	static void ide(boolean bound) throws Exception {
		if (ide == null) {
			ide = LocateRegistry.createRegistry(Constants.RMI_PORT_IDE);
			// Exporting the same object twice fails, so the object is exported only together with
			// the registry. Port 0 lets the system pick any free port.
			UnicastRemoteObject.exportObject(OPENER, 0);
		}
		if (bound) {
			ide.rebind(OpenAndActivate.OPENER, OPENER);
		} else if (ide.list().length > 0) {
			ide.unbind(OpenAndActivate.OPENER);
		}
	}

	/**
	 * Starts SolreVex of the given version, with the extension and the given jars in a new extensions folder and the
	 * given lines in calveto's settings file.
	 */
	static void start(String version, List<File> jars, String... settings) throws Exception {
		// Each start gets a fresh folder, so no settings or extensions carry over. The folder is
		// kept so tests can read the saved settings after closing.
		folder = Files.createTempDirectory("solrevex").toFile();
		File extensions = new File(folder, "extensions");
		extensions.mkdirs();
		// Each argument becomes one line, such as "confirm=false".
		Files.write(new File(folder, "calveto").toPath(), List.of(settings));
		List<File> all = new ArrayList<>(jars);
		// The build must set this property. Without it, new File(null) throws
		// NullPointerException.
		all.add(new File(System.getProperty("extension.jar")));
		for (File jar : all) {
			// Copying the attributes keeps the last-modified time, so a jar backdated before start
			// stays older once it is in the extensions folder.
			Files.copy(jar.toPath(), new File(extensions, jar.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		System.setProperty("solrevex.user.folder", folder.getPath());
		System.setProperty("solrevex.version", version);
		// The log is cleared before main, so messages from startup itself, such as a version
		// refusal, stay visible to the tests.
		LOG.clear();
		OPENED.clear();
		SolreVex.main(new String[0]);
	}

	/** Closes the main window as a user does, and waits until the host has shut down. */
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> SolreVexGUI.getMainFrame().dispatchEvent(
				new WindowEvent(SolreVexGUI.getMainFrame(), WindowEvent.WINDOW_CLOSING)));
		// An empty task queued after the closing event returns only once the event queue has
		// handled everything before it.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** @return a jar with only a manifest, for an extension with the given dependencies and operators */
	static File extension(File dir, String id, String dependencies, String operators) throws IOException {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Extension-ID", id);
		attributes.putValue("Dependencies", dependencies);
		attributes.putValue("Operators", operators);
		dir.mkdirs();
		// The name is unique and starts with the id, so several jars for one id never overwrite
		// each other. The prefix must be at least three characters long, as "ops" and "mid" are.
		File jar = File.createTempFile(id, ".jar", dir);
		// The constructor writes the manifest. Closing the stream at once leaves a jar with no
		// other entries.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}

	/** @return the item of the menu whose resource action has the key, or null */
	static JMenuItem item(JMenu menu, String key) {
		for (Component component : menu.getMenuComponents()) {
			if (component instanceof JMenuItem && ((JMenuItem) component).getAction() instanceof ResourceAction
					&& key.equals(((ResourceAction) ((JMenuItem) component).getAction()).getKey())) {
				return (JMenuItem) component;
			}
		}
		return null;
	}

	/** @return the first component of the type that passes the test within the visible windows, or null */
	static <T extends Component> T find(Class<T> type, Predicate<T> test) {
		for (Window window : Window.getWindows()) {
			// Hidden windows are skipped, so components of a dialog that has been closed are not
			// found.
			T found = window.isShowing() ? find(window, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component component : container.getComponents()) {
			// The search is depth-first, and a matching container is returned before any of its
			// children.
			if (type.isInstance(component) && test.test(type.cast(component))) {
				return type.cast(component);
			}
			T found = component instanceof Container ? find((Container) component, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits up to ten seconds for the condition. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// The condition is checked once more after the last of the 100 waits of 100 ms, so the
		// result is its final state.
		return condition.getAsBoolean();
	}
}

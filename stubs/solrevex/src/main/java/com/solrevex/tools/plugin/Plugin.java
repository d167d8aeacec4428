/*
 * Stand-in for SolreVex: an extension jar. Its manifest gives Extension-ID, Extension-Name,
 * Namespace, Initialization-Class, Dependencies (extension ids) and Operators (key=class ...).
 */
package com.solrevex.tools.plugin;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class Plugin {

	private static final Collection<Plugin> ALL_PLUGINS = new CopyOnWriteArrayList<>();

	private final File file;
	private final JarFile archive;
	private final String extensionId;
	private final String name;
	private final String prefix;
	private final String initClass;
	private final String operators;
	private final List<Dependency> dependencies = new ArrayList<>();
	private final List<OperatorDescription> descriptions = new ArrayList<>();
	private final PluginClassLoader classLoader;

	/** @throws IOException where the file is no extension jar */
	public Plugin(File file) throws IOException {
		this.file = file;
		this.archive = new JarFile(file);
		Manifest manifest = archive.getManifest();
		Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
		extensionId = attributes.getValue("Extension-ID");
		if (extensionId == null) {
			archive.close();
			throw new IOException(file + " is no extension");
		}
		name = value(attributes, "Extension-Name", extensionId);
		prefix = value(attributes, "Namespace", extensionId);
		initClass = attributes.getValue("Initialization-Class");
		operators = value(attributes, "Operators", "").trim();
		for (String id : value(attributes, "Dependencies", "").trim().split("[,\\s]+")) {
			if (!id.isEmpty()) {
				dependencies.add(new Dependency(id));
			}
		}
		classLoader = new PluginClassLoader(new URL[] { file.toURI().toURL() }, getMajorClassLoader(), extensionId);
	}

	private static String value(Attributes attributes, String name, String defaultValue) {
		String value = attributes.getValue(name);
		return value == null ? defaultValue : value;
	}

	/** @return the live collection of all loaded extensions */
	public static Collection<Plugin> getAllPlugins() {
		return ALL_PLUGINS;
	}

	public static Plugin getPluginByExtensionId(String extensionId) {
		for (Plugin plugin : ALL_PLUGINS) {
			if (plugin.extensionId.equals(extensionId)) {
				return plugin;
			}
		}
		return null;
	}

	/** @return the extensions folder in the user folder */
	public static File getPluginLocation() throws IOException {
		File location = FileSystemService.getUserConfigFile("extensions");
		if (!location.isDirectory() && !location.mkdirs()) {
			throw new IOException("Cannot create " + location);
		}
		return location;
	}

	public static ClassLoader getMajorClassLoader() {
		return Plugin.class.getClassLoader();
	}

	public String getName() {
		return name;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public String getPrefix() {
		return prefix;
	}

	public File getFile() {
		return file;
	}

	public JarFile getArchive() {
		return archive;
	}

	public PluginClassLoader getClassLoader() {
		return classLoader;
	}

	public List<Dependency> getPluginDependencies() {
		return dependencies;
	}

	public void registerDescriptions() {
		descriptions.clear();
		for (String operator : operators.split("\\s+")) {
			String[] keyAndClass = operator.split("=", 2);
			if (keyAndClass.length == 2) {
				descriptions.add(new OperatorDescription(prefix + ":" + keyAndClass[0], keyAndClass[1], this));
			}
		}
	}

	public void registerOperators() {
		for (OperatorDescription description : descriptions) {
			description.register();
		}
	}

	/** Lets the class loader see the extensions this one depends on. */
	public void buildFinalClassLoader() {
		for (Dependency dependency : dependencies) {
			Plugin required = getPluginByExtensionId(dependency.getPluginExtensionId());
			if (required != null) {
				classLoader.addDependency(required.getClassLoader());
			}
		}
	}

	private boolean callInitMethod(String methodName, Class<?>[] argTypes, Object[] args, boolean useOriginalJarClassLoader) {
		if (initClass == null) {
			return false;
		}
		try {
			Class.forName(initClass, true, classLoader).getMethod(methodName, argTypes).invoke(null, args);
			return true;
		} catch (Exception | LinkageError e) {
			LogService.getRoot().log(Level.WARNING, "Calling " + methodName + " of " + name + " failed", e);
			return false;
		}
	}

	public void reregister() {
		ALL_PLUGINS.add(this);
		registerDescriptions();
		registerOperators();
	}

	public void finishReregister() {
		buildFinalClassLoader();
		callInitMethod("initPlugin", new Class<?>[0], new Object[0], false);
		callInitMethod("initGui", new Class<?>[] { MainFrame.class }, new Object[] { SolreVexGUI.getMainFrame() }, false);
		callInitMethod("initFinalChecks", new Class<?>[0], new Object[0], false);
		callInitMethod("initPluginManager", new Class<?>[0], new Object[0], false);
	}

	/** Unregisters the operators and drops the extension from the list of all extensions. */
	public void tearDown() {
		for (OperatorDescription description : descriptions) {
			description.unregister();
		}
		ALL_PLUGINS.remove(this);
	}

	public boolean showAboutBox() {
		return true;
	}

	public JDialog createAboutBox(Frame owner) {
		JDialog about = new JDialog(owner, name);
		about.add(new JLabel(name + " (" + extensionId + ", " + file.getName() + ")"));
		about.pack();
		return about;
	}
}

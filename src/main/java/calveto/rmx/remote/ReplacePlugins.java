/*
 * Reloads rebuilt extension jars into the running application on request from an IDE. A reload
 * resolves each jar path and adds every loaded plugin that depends on a reloaded one. If the open
 * process uses affected operators, it is saved to a temp file. Marked jars are copied into the
 * plugin directory, and old plugins are torn down (signature cache, documentation caches, native
 * libraries). The new jars are loaded and re-registered, and the process and the about menu are
 * restored. State carries across calls: markForCopy fills toCopy for the next reload, saveProcess
 * sets tmpProcess for reloadProcess, and a successful reload leaves a result dialog that toFront
 * or showResults runs once.
 */
package calveto.rmx.remote;

import com.solrevex.FileProcessLocation;
import com.solrevex.PluginInitIDE2R;
import com.solrevex.ProcessLocation;
import com.solrevex.SolreVex;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.OperatorDocLoader;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.gui.tools.ResourceMenu;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Dependency;
import com.solrevex.tools.plugin.Plugin;

import calveto.api.ReloadOperators;
import calveto.rmx.util.Compatibility;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Only toCopy lives across reloads; failed is replaced at each reload that gets past the empty-map
 * check.
 */
public class ReplacePlugins implements ReloadOperators {

	private static final String RELEASE = "release";
	/**
	 * Computed once at class load; stays empty if the jar location cannot be URL-decoded.
	 */
	private static final String DEFAULT_COPY_FROM_LOCATION = getDefaultPath();
	/**
	 * 15 * 1024 * 1024 = 15,728,640 bytes, the largest buffer dirtyCopy allocates; smaller files
	 * get a buffer of exactly their length.
	 */
	private static final int MAX_BYTES = 15 * 1024 * 1024;
	/**
	 * Both caches are read by reflection from OperatorDocLoader; if a field cannot be read, an
	 * empty map is used and cleanUpDocCache finds nothing to remove.
	 */
	private static final Map<OperatorDescription, String> OLD_DOC_CACHE = getDocCache("OPERATOR_CACHE_MAP");
	private static final Map<String, String> DOC_CACHE = getDocCache("DOC_CACHE");
	/**
	 * Signature caches are only cleared when the running version is at least 9.10.0.
	 */
	private static final VersionNumber OPERATOR_SIGNATURE_VERSION = new VersionNumber(9, 10, 0);

	// Mark files to be copied from the IDE, rather than the home directory
	private Set<String> toCopy = new HashSet<String>();

	// Record files that failed to be copied or loaded
	private List<String> failed;

	// Hold a temporary file handle in case the current process is local
	private File tmpProcess;

	/**
	 * Queued only by a reload that returned true; whichever of toFront or showResults runs first
	 * on the event thread shows it and clears it.
	 */
	private Runnable showResults;

	/**
	 * Example: a jar at /app/lib/x.jar yields /app/release, since both the jar's folder and its
	 * parent are dropped; a class directory /app/classes also yields /app/release.
	 */
	private static String getDefaultPath() {
		String path = SolreVexGUI.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
		if (path.endsWith(".jar")) {
			path = new File(path).getParentFile().getParent();
		} else {
			path = new File(path).getParent();
		}
		return path + File.separator + RELEASE;
	}

	private MainFrame mainFrame;

	public ReplacePlugins(MainFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	@Override
	public boolean reload(Map<String, String> namespaces) {
		LogService.getRoot().fine("SolreVex Reload-Action");
		// Mutates the caller's map: names that are not existing files become absolute jar paths,
		// and unresolvable entries are removed, which can leave the map empty.
		setFinalFiles(namespaces);
		if (namespaces.isEmpty()) {
			LogService.getRoot().info("No extensions to reload.");
			return true;
		}
		// Dependents are torn down and reloaded with their dependencies.
		addDependentPlugins(namespaces);

		// 2. If a process is open that uses the plugin, it must be closed

		LogService.getRoot().fine("Preparing opened process");

		com.solrevex.Process process = this.mainFrame.getProcess();
		boolean hasOps = false;
		// The process is saved and later restored only when one of its operators comes from a
		// namespace being reloaded.
		for (Operator op : process.getAllOperators()) {
			if (namespaces.keySet().contains(op.getOperatorDescription().getProviderNamespace())) {
				hasOps = true;
				break;
			}
		}
		boolean hadSaveLoc = process.hasSaveDestination();
		// The displayed chain's name is captured before the process is replaced, so reloadProcess
		// can reselect it by name.
		String currentChain = Compatibility.getDefault().getDisplayedChain().getName();

		ProcessLocation procLoc;
		try {
			// A save failure aborts before any plugin is torn down and returns false.
			procLoc = saveProcess(hasOps, hadSaveLoc, process);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Save process failed.", e);
			return false;
		}

		// 3.1 Copy .jar of plugin from its usual location to the ultimate plugin directory

		this.failed = new ArrayList<String>();
		LogService.getRoot().fine("Copying marked files");
		// May repoint map entries to the copied jars and add ids to failed; its return value is
		// ignored.
		copyMarkedFiles(namespaces);
		// The rmx_calveto entry is only copied, never torn down or re-registered here; if it was
		// the sole entry, the process is restored and true is returned.
		if (namespaces.containsKey("rmx_calveto")) {
			namespaces.remove("rmx_calveto");
			if (namespaces.isEmpty()) {
				LogService.getRoot().info("No extensions to reload.");
				reloadProcess(hasOps, hadSaveLoc, procLoc, currentChain);
				return true;
			}
		}

		// 3.2. Replace the plugin with the new version

		LogService.getRoot().fine("Starting tear down of relevant plugins");
		Map<String, Plugin> oldPlugins = new HashMap<String, Plugin>();
		// Only plugins that are currently loaded are torn down; they are kept in oldPlugins so a
		// failed load can fall back to them.
		for (String pluginID : namespaces.keySet()) {
			Plugin p = Plugin.getPluginByExtensionId(pluginID);
			if (p != null) {
				oldPlugins.put(pluginID, p);
				LogService.getRoot().fine("Tearing down " + pluginID);
				// Caches are cleared while the plugin object is still at hand, then it is torn
				// down, then native libraries are released from its class loader.
				clearSignatureCache(p);
				// Remove plugin documentation
				cleanUpDocCache(p);

				// Tear down plugin
				Compatibility.getDefault().tearDown(p);

				freeNativeLibraries(p);
			}
		}

		List<Plugin> plugins = new ArrayList<>();
		LogService.getRoot().fine("Start reloading extensions");
		Plugin plugin = null;
		// A jar that fails to load is recorded as failed even when the old plugin is reloaded in
		// its place; with no old plugin the entry is skipped.
		for (Map.Entry<String, String> nsEntry : namespaces.entrySet()) {
			try {
				LogService.getRoot().fine("Preparing extension " + nsEntry.getKey());
				String jarName = nsEntry.getValue();
				plugin = new Plugin(new File(jarName));
			} catch (IOException e) {
				this.failed.add(nsEntry.getKey());
				plugin = oldPlugins.get(nsEntry.getKey());
				if (plugin == null) {
					LogService.getRoot().log(Level.INFO, "Could not load new extension file " + nsEntry.getValue(), e);
					continue;
				}
				LogService.getRoot().log(Level.INFO, "Could not load new extension file " + nsEntry.getValue()
						+ "; loading old version instead", e);
			}
			plugins.add(plugin);
			LogService.getRoot().info("Reloading plugin " + nsEntry.getKey());
			// Every plugin is re-registered first; registration is finished in a second pass after
			// sorting.
			Compatibility.getDefault().reregister(plugin);
		}
		oldPlugins.clear();
		// The list is sorted with DependencySort before any registration is finished.
		Collections.sort(plugins, new DependencySort());
		// Becomes true once any plugin finishes registration; a NullPointerException only marks
		// that plugin failed and the loop goes on.
		boolean success = false;
		for (Plugin pl : plugins) {
			LogService.getRoot().fine("Finishing registration of plugin " + pl.getExtensionId());
			try {
				Compatibility.getDefault().finishReregister(pl);
				success = true;
			} catch (NullPointerException npe) {
				this.failed.add(pl.getExtensionId());
			}
		}

		// 4. All processes that used to be open must now be reloaded

		reloadProcess(hasOps, hadSaveLoc, procLoc, currentChain);

		refreshAbout();

		// 99. Give the success dialog

		StringBuilder result = new StringBuilder();
		// Example: 3 plugins with 1 failed id prints the heading and the two names not in failed.
		// The heading is skipped when the counts are equal, and failed may also hold ids from
		// copying.
		if (!plugins.isEmpty() && plugins.size() != this.failed.size()) {
			result.append("The following extensions were successfully loaded:<br>");
			for (Plugin pl : plugins) {
				if (!this.failed.contains(pl.getExtensionId())) {
					result.append(pl.getName() + "<br>");
				}
			}
		}
		if (!this.failed.isEmpty()) {
			result.append("The following extensions could not be copied or loaded:<br>");
			for (String rmx : this.failed) {
				result.append(rmx + "<br>");
			}
		}
		// Without a success no dialog is queued and false is returned, though the process and
		// about menu were already restored.
		if (success) {
			final String showResult = result.toString();
			this.showResults = new Runnable() {

				@Override
				public void run() {
					SwingTools.showMessageDialog("calveto.replace_result", showResult);

				}
			};
		}
		return success;
	}

	/**
	 * Tries the ClassLoader field nativeLibraries, then libraries. A Vector or Map value is
	 * swapped for an empty one of that kind. Any other value has its internal libraries map
	 * replaced, and if that fails the field itself is set to null. Failures are only logged at
	 * FINE.
	 */
	private void freeNativeLibraries(Plugin p) {
		// Release the native libs
		Field natLibs;
		try {
			natLibs = ClassLoader.class.getDeclaredField("nativeLibraries");
		} catch (NoSuchFieldException e) {
			try {
				natLibs = ClassLoader.class.getDeclaredField("libraries");
			} catch (NoSuchFieldException ex) {
				LogService.getRoot().log(Level.FINE, "Could not find native libs field for " + p.getName(), ex);
				return;
			}
		}
		Object natLibObj;

		// First, try the Vector and Map types for the natlibobj
		try {
			natLibs.setAccessible(true);

			// Any exception here returns at once, so natLibObj is always assigned below this try.
			natLibObj = natLibs.get(p.getClassLoader());
			if (natLibObj instanceof Vector) {
				natLibs.set(p.getClassLoader(), new Vector<Object>());
				return;
			} else if (natLibObj instanceof Map) {
				natLibs.set(p.getClassLoader(), new ConcurrentHashMap<String, Object>());
				return;
			}
		} catch (Exception e) {
			LogService.getRoot().log(Level.FINE, "Could not replace native libs field (vector or map) for " + p.getName(),
					e);
			return;
		}

		// If the vector/map approach failed, try a slightly more dangerous approach
		try {
			// Reached when the field holds neither a Vector nor a Map, so the held object's own
			// libraries field is emptied instead.
			Class<?> natLibClass = Plugin.getMajorClassLoader().loadClass("jdk.internal.loader.NativeLibraries");
			Field natLibsInternal = natLibClass.getDeclaredField("libraries");
			natLibsInternal.setAccessible(true);
			natLibsInternal.set(natLibObj, new ConcurrentHashMap<String, Object>());
			return;
		} catch (Throwable e) {
			try {
				// If that approach failed, try setting the field to null
				natLibs.set(p.getClassLoader(), null);
				LogService.getRoot().log(Level.FINE, "Could not replace native libs field (special class) for "
						+ p.getName() + ", setting to null instead", e);
			} catch (IllegalAccessException ex) {
				LogService.getRoot().log(Level.FINE, "Could not replace native libs field (special class) for "
						+ p.getName(), ex);
			}
		}
	}

	/**
	 * Keys are collected first and removed afterwards, so neither map is changed while its key set
	 * is iterated.
	 */
	private void cleanUpDocCache(Plugin p) {
		List<Object> toDelete = new ArrayList<>();
		for (OperatorDescription opDesc : OLD_DOC_CACHE.keySet()) {
			if (opDesc.getProvider() == p) {
				toDelete.add(opDesc);
			}
		}
		for (Object o : toDelete) {
			OLD_DOC_CACHE.remove(o);
		}
		toDelete.clear();

		// Example: prefix abc removes abc:op but not abcd:op, because the colon is part of the
		// match.
		String prefix = p.getPrefix() + ':';
		for (String opKey : DOC_CACHE.keySet()) {
			if (opKey.startsWith(prefix)) {
				toDelete.add(opKey);
			}
		}
		for (Object o : toDelete) {
			DOC_CACHE.remove(o);
		}

	}

	/**
	 * Calls OperatorSignatureRegistry.INSTANCE.removeProvider(prefix, true) by reflection; any
	 * reflective failure is logged as a warning and the reload continues.
	 */
	private void clearSignatureCache(Plugin plugin) {
		if (SolreVex.getVersion().isAtLeast(OPERATOR_SIGNATURE_VERSION)) {
			try {
				Class<?> registryClass = Class.forName("com.solrevex.tools.OperatorSignatureRegistry");
				Method removeProviderMethod = registryClass.getMethod("removeProvider", String.class,
						boolean.class);
				Object registryInstance = registryClass.getDeclaredField("INSTANCE").get(null);
				removeProviderMethod.invoke(registryInstance, plugin.getPrefix(), true);
			} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException
					| InvocationTargetException e) {
				LogService.getRoot().log(Level.WARNING, "Could not clear operator signatures.", e);
			}
		}
	}

	/**
	 * Runs on the event thread: shows, raises and repaints the frame, then the pending result
	 * dialog at most once.
	 */
	@Override
	public void toFront() {
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				ReplacePlugins.this.mainFrame.setVisible(true);
				ReplacePlugins.this.mainFrame.toFront();
				ReplacePlugins.this.mainFrame.repaint();
				if (ReplacePlugins.this.showResults != null) {
					ReplacePlugins.this.showResults.run();
					ReplacePlugins.this.showResults = null;
				}
			}
		});
	}

	/**
	 * Shows a pending result dialog without raising the frame.
	 */
	public void showResults() {
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (ReplacePlugins.this.showResults != null) {
					ReplacePlugins.this.showResults.run();
					ReplacePlugins.this.showResults = null;
				}
			}
		});
	}

	private static void setFinalFiles(Map<String, String> namespaces) {
		// Iterates a copy of the keys because entries are replaced or removed inside the loop.
		for (String id : new HashSet<>(namespaces.keySet())) {
			String fileName = namespaces.get(id);
			if (isLocal(fileName)) {
				fileName = convertFromLocal(fileName, id);
				if (fileName == null) {
					namespaces.remove(id);
				} else {
					namespaces.put(id, fileName);
				}
			}
		}
	}

	/**
	 * Local means the given name does not exist as a path, so it must be resolved against the
	 * release and plugin directories.
	 */
	private static boolean isLocal(String fileName) {
		return !new File(fileName).exists();
	}

	/**
	 * Tries release dir plus name, then plugin dir plus name, then the newest jar in either dir
	 * whose extension id matches. Example: matches modified at 100 and 200 give the 200 one; a tie
	 * keeps the first found. Returns null if nothing exists.
	 */
	private static String convertFromLocal(String fileName, final String extensionID) {
		File defCopyLoc = new File(DEFAULT_COPY_FROM_LOCATION);
		File pluginLoc = null;
		try {
			// If the plugin location cannot be determined, only the release directory is searched.
			pluginLoc = Plugin.getPluginLocation();
		} catch (IOException e1) {
			// Do nothing
		}
		File file = new File(defCopyLoc, fileName);
		if (!file.exists() && pluginLoc != null) {
			file = new File(pluginLoc, fileName);
		}
		if (!file.exists()) {
			FileFilter filter = new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (!pathname.getName().endsWith(".jar")) {
						return false;
					}
					Plugin p;
					try {
						p = new Plugin(pathname);
					} catch (IOException e) {
						return false;
					}
					return p.getExtensionId().equals(extensionID);
				}
			};
			long timestamp = 0;
			File[] files = defCopyLoc.listFiles(filter);
			if (files != null) {
				for (File f : files) {
					if (f.lastModified() > timestamp) {
						timestamp = f.lastModified();
						file = f;
					}
				}
			}
			if (pluginLoc != null) {
				files = pluginLoc.listFiles(filter);
				if (files != null) {
					for (File f : files) {
						if (f.lastModified() > timestamp) {
							timestamp = f.lastModified();
							file = f;
						}
					}
				}
			}
		}
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * Repeats passes until one adds nothing. A plugin depending on any namespace in the map is
	 * added with its own jar path and leaves the candidate list; ids ending in PluginInitIDE2R.KEY
	 * are skipped. Example: map {A}, B needs A, C needs B: C joins in the pass that adds B or in a
	 * later one.
	 */
	private static void addDependentPlugins(Map<String, String> namespaces) {
		List<Plugin> plugins = new ArrayList<Plugin>(Compatibility.getDefault().getAllPlugins());
		boolean change = true;
		while (change && !plugins.isEmpty()) {
			change = false;
			Iterator<Plugin> iter = plugins.iterator();
			while (iter.hasNext()) {
				Plugin plugin = iter.next();
				List<Dependency> deps = plugin.getPluginDependencies();
				for (Dependency dep : deps) {
					if (dep.getPluginExtensionId().endsWith(PluginInitIDE2R.KEY) ||
						!(namespaces.containsKey(dep.getPluginExtensionId()))) {
						continue;
					}
					change = true;
					// putIfAbsent keeps any path the caller already supplied for that id.
					namespaces.putIfAbsent(plugin.getExtensionId(), plugin.getFile().getAbsolutePath());
					iter.remove();
					break;
				}
			}
		}
	}

	/**
	 * Saves the process to a new RMP*.xml temp file deleted on exit and leaves the frame on a new
	 * empty process. The original location is returned only if the process had one; without
	 * affected operators nothing is saved and null is returned.
	 */
	private ProcessLocation saveProcess(boolean hasOps, boolean hadSaveLoc, com.solrevex.Process process)
			throws IOException {
		if (!hasOps) {
			return null;
		}
		ProcessLocation processFile = null;
		if (hadSaveLoc) {
			// Captured before setProcessLocation overwrites it with the temp file.
			processFile = process.getProcessLocation();
		}
		this.tmpProcess = File.createTempFile("RMP", ".xml");
		this.tmpProcess.deleteOnExit();
		process.setProcessLocation(new FileProcessLocation(this.tmpProcess));
		process.stop();
		process.save();
		this.mainFrame.setProcess(new com.solrevex.Process(), false);
		LogService.getRoot().info("Saved process.");
		if (hadSaveLoc) {
			return processFile;
		}
		return null;
	}

	/**
	 * For each marked id found in the map, copies its jar under the same file name into the plugin
	 * directory, or the current directory if that location is unknown. A successful copy repoints
	 * the map entry. toCopy is cleared even for ids that were absent.
	 */
	private boolean copyMarkedFiles(Map<String, String> namespaces) {
		if (this.toCopy.isEmpty()) {
			return true;
		}
		boolean success = false;
		for (String id : this.toCopy) {
			boolean copied = false;
			String path = namespaces.get(id);
			if (path == null) {
				continue;
			}
			String file = new File(path).getName();
			Path jar = Paths.get(path);
			Path pl;
			try {
				pl = Paths.get(Plugin.getPluginLocation().getAbsolutePath(), file);
			} catch (IOException e) {
				pl = Paths.get(file);
			}
			// Path.equals compares the path text, not file identity, so only an identical path
			// skips the copy.
			if (jar.equals(pl)) {
				continue;
			}
			try {
				Files.copy(jar, pl, StandardCopyOption.REPLACE_EXISTING);
				copied = true;
			} catch (IOException ioe) {
				copied = dirtyCopy(pl, jar);
			}
			if (copied) {
				// Sources from the release directory are deleted on exit, and their id is
				// registered for teardown.
				if (path.startsWith(DEFAULT_COPY_FROM_LOCATION)) {
					new File(path).deleteOnExit();
					PluginInitIDE2R.registerExtensionForTearDown(id);
				}
				namespaces.put(id, pl.toString());
			} else {
				this.failed.add(id);
			}
			success |= copied;
		}
		this.toCopy.clear();
		return success;
	}

	/**
	 * Copies the input file into the given file chunk by chunk, as a fallback when the regular copy fails.
	 *
	 * @param file
	 *            the target file, which must be writable
	 * @param inputFile
	 *            the file to copy from
	 * @return true if the content was copied
	 */
	private static boolean dirtyCopy(Path file, Path inputFile) {
		// canWrite is false for a file that does not exist, so this fallback only overwrites an
		// existing target.
		File f = file.toFile();
		if (!f.canWrite()) {
			return false;
		}
		File newF = inputFile.toFile();
		if (!newF.exists()) {
			return false;
		}
		FileInputStream fip;
		try {
			fip = new FileInputStream(newF);
		} catch (FileNotFoundException e1) {
			return false;
		}
		long length = newF.length();
		int partLength = MAX_BYTES;
		if (length < partLength) {
			partLength = (int) length;
		}
		byte[] data = new byte[partLength];
		FileOutputStream fop = null;
		try {
			fop = new FileOutputStream(f);
			int curLength;
			// Example: a 40 MB jar is copied in reads of at most 15,728,640 bytes until its length
			// is used up; a 4 MB jar uses a 4 MB buffer.
			while (length > 0) {
				curLength = fip.read(data);
				fop.write(data, 0, curLength);
				fop.flush();
				length -= curLength;
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Problem occurred while copying " + f, e);
			return false;
		} finally {
			try {
				if (fop != null) {
					fop.close();
				}
			} catch (IOException e) {
				// Continue cleanup
			}
			try {
				fip.close();
			} catch (IOException e) {
				// Continue cleanup
			}
		}
		return true;
	}

	/**
	 * Rebuilds the process from the temp file's XML and drops the temp location from the recent
	 * files. It restores the original save location if there was one and reselects the chain by
	 * name. Any failure is shown as an error dialog instead of being thrown.
	 */
	private void reloadProcess(boolean hasOps, boolean hadSaveLoc, ProcessLocation procLoc, String currentChain) {
		if (!hasOps) {
			return;
		}
		ProcessLocation tmp = new FileProcessLocation(this.tmpProcess);
		// Cleared so the next reload starts without a leftover temp file.
		this.tmpProcess = null;
		try {
			com.solrevex.Process process = new com.solrevex.Process(tmp.getRawXML());
			SolreVexGUI.getRecentFiles().remove(tmp);
			this.mainFrame.updateRecentFileList();
			if (hadSaveLoc) {
				process.setProcessLocation(procLoc);
			}
			LogService.getRoot().info("Reloading process.");
			this.mainFrame.setProcess(process, false);
			if (currentChain != null) {
				Compatibility.getDefault().setDisplayedChain((OperatorChain) process.getOperator(currentChain));
			}
		} catch (Exception e) {
			SwingTools.showSimpleErrorMessage("calveto.process_not_loaded", e);
		}
	}

	/**
	 * Finds the menu in the extensions popup whose action key is menu.about_extensions and
	 * rebuilds one entry per loaded plugin that shows an about box; if the menu is not found
	 * nothing changes.
	 */
	private void refreshAbout() {
		JPopupMenu extensionsMenu = Compatibility.getDefault().getExtensionsMenu().getPopupMenu();
		ResourceMenu aboutList = null;
		for (Component comp : extensionsMenu.getComponents()) {
			if (comp instanceof JMenu) {
				aboutList = (ResourceMenu) comp;
				ResourceActionAdapter a = (ResourceActionAdapter) aboutList.getAction();
				if (a.getKey().equals("menu.about_extensions")) {
					break;
				}
				aboutList = null;
			}
		}
		if (aboutList == null) {
			return;
		}
		aboutList.removeAll();
		Collection<Plugin> allPlugins = Compatibility.getDefault().getAllPlugins();
		if (allPlugins.size() > 0) {
			for (final Plugin plugin : allPlugins) {
				if (plugin.showAboutBox()) {
					aboutList.add(new ResourceAction("about_extension", plugin.getName()) {

						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e) {
							plugin.createAboutBox(ReplacePlugins.this.mainFrame).setVisible(true);
						}
					});
				}
			}
		}
	}

	/**
	 * Null ids are ignored and duplicates collapse. Marks persist until a reload reaches
	 * copyMarkedFiles, which a reload with an empty resolved map never does.
	 */
	@Override
	public void markForCopy(String pluginID) {
		if (pluginID == null) {
			return;
		}
		this.toCopy.add(pluginID);
	}

	/**
	 * Reads a private static field of OperatorDocLoader; any failure yields an empty immutable
	 * map.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Map<T, String> getDocCache(String name) {
		try {
			Field cacheMapField = OperatorDocLoader.class.getDeclaredField(name);
			cacheMapField.setAccessible(true);
			return (Map<T, String>) cacheMapField.get(null);
		} catch (Exception e) {
			return Collections.emptyMap();
		}
	}
}

/*
 * Connects this plugin to the host application's lifecycle. initPlugin checks the host version,
 * loads the saved settings, adds a shutdown hook that saves them, opens an RMI registry on the
 * loopback address, and loads bundled libraries that the class path lacks. initGui exports a
 * remote reload endpoint, checks that the opener endpoint on the IDE port answers, and places an
 * edit-source action in the edit menu and in operator context menus; if any of these steps fails,
 * RMI is torn down again. initFinalChecks adds a process listener and the replace action, and on
 * older hosts also a toolbar. All state lives in static fields, so tearDownGUI and tearDown undo
 * only what the earlier init calls created.
 */
package com.solrevex;

import com.solrevex.gui.GeneralProcessListener;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.docking.RapidDockingToolbar;
import com.solrevex.gui.flow.ProcessInteractionListener;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.Port;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;
import com.solrevex.tools.plugin.PluginClassLoader;
import com.vlsolutions.swing.toolbars.ToolBarConstraints;
import com.vlsolutions.swing.toolbars.ToolBarContainer;
import com.vlsolutions.swing.toolbars.ToolBarPanel;

import calveto.api.Constants;
import calveto.api.OpenAndActivate;
import calveto.api.ReloadOperators;
import calveto.rmx.local.ReplaceAction;
import calveto.rmx.remote.EditSourceCodeAction;
import calveto.rmx.remote.ReplacePlugins;
import calveto.rmx.util.Compatibility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PluginInitIDE2R {

	/**
	 * Used as the user config file name and the toolbar id. The shutdown hook also skips any
	 * extension id ending with this value.
	 */
	public static final String KEY = "calveto";

	/**
	 * Keys into properties. createProperties gives each one a default, and the processStarts
	 * listener reads them to decide whether to check and replace before a run.
	 */
	public static final String LAST_FILE = "last.file";
	public static final String LAST_PLUGIN = "last.plugin";
	public static final String LAST_TEMP = "last.temp";
	public static final String LAST_OLD = "last.old";
	public static final String LAST_START = "last.start";

	/**
	 * Both default to "true" in createProperties. The whole Properties object is passed to
	 * ReplaceAction.
	 */
	public static final String CONFIRM_REPLACE = "confirm";
	public static final String SHOW_RESULT = "show.result";

	/**
	 * From this version on, the replace action is not added to a separate toolbar.
	 */
	private static final VersionNumber REPLACE_ON_TOOLBAR = new VersionNumber(7, 5, 0);
	/**
	 * Extension ids added by registerExtensionForTearDown. Being a set, duplicates collapse, and
	 * the shutdown hook from addTearDownHook tears each one down once.
	 */
	private static final Set<String> extensionsToTearDown = new HashSet<>();

	/** Maps a class to test for to the name of the bundled jar that provides it */
	private static final Map<String, String> BUNDLED_JAR_TESTS;

	/** Folder of bundled libraries inside the extension jar */
	private static final String BUNDLED_JAR_FOLDER = "lib/";

	static {
		// Each entry maps a class to probe for to a jar file name under BUNDLED_JAR_FOLDER. The
		// jar is extracted only when that class cannot be loaded.
		Map<String, String> bundledJarTests = new HashMap<>();
		bundledJarTests.put("org.apache.commons.io.FileUtils", "commons-io-2.6.jar");
		BUNDLED_JAR_TESTS = Collections.unmodifiableMap(bundledJarTests);
	}

	/**
	 * Null means no RMI interface. It is set only in initPlugin and is reset to null by
	 * destroyRMI, and isActive reports on it.
	 */
	private static Registry reg = null;
	/**
	 * Null until addReplaceAction runs. initFinalChecks uses that null to create the action only
	 * once.
	 */
	private static ReplaceAction replaceAction;
	/**
	 * The menu items created for the actions are kept so that tearDownGUI can remove exactly those
	 * items.
	 */
	private static JMenuItem raComp;
	private static ReloadOperators ideListener;
	private static ResourceAction editSourceAction;
	private static JMenuItem esaComp;
	private static ProcessInteractionListener popupListener;

	/**
	 * Both are set only on hosts older than REPLACE_ON_TOOLBAR. tearDownGUI treats a non-null
	 * tbPanel as proof that the toolbar was added.
	 */
	private static RapidDockingToolbar toolbar;
	private static ToolBarPanel tbPanel;

	private static GeneralProcessListener updateListener;

	private static File propFile;
	private static Properties properties;
	/**
	 * Set only by initPlugin. initGui, initFinalChecks, tearDownGUI and tearDown return early
	 * while it is true.
	 */
	private static boolean incompatible = false;

	private static Compatibility compatibility = Compatibility.getDefault();

	public static void initPlugin() {
		VersionNumber current = SolreVex.getVersion();
		VersionNumber five = new VersionNumber(5, 3);
		// Example: version 5.2 compares below 5.3, so the method returns here. properties, reg and
		// the bundled jars are then never set up.
		if (current.compareTo(five) < 0) {
			LogService.getRoot().warning("Incompatible SolreVex version, is less then 5.3.");
			incompatible = true;
			return;
		}

		// load properties
		properties = createProperties();

		// save properties on shutdown
		SolreVex.addShutdownHook(new Runnable() {

			@Override
			public void run() {
				saveProperties();
			}

		});

		// set up RMI registry
		try {
			// The server socket factory binds every registry socket to the loopback address, and
			// backlog 0 lets ServerSocket use its default. If the port is taken, reg stays null
			// and isActive returns false.
			reg = LocateRegistry.createRegistry(Constants.RMI_PORT_RM, null, new RMIServerSocketFactory() {

				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
				}
			});
		} catch (RemoteException e) {
			reg = null;
		}

		// if we are not launched in GUI mode, hook into init plugins
		if (!SolreVex.getExecutionMode().hasMainFrame()) {
			SolreVex.addStartupHook(new Runnable() {

				@Override
				public void run() {
					addTearDownHook();
				}
			});
		}

		// Runs last, and only after the version check has passed.
		loadBundledJars();
	}

	private static void loadBundledJars() {
		// The plugin key is read from the plugin's own class loader. NoSuchMethodError covers
		// loaders that lack getPluginKey, and the fixed key below is the fallback.
		ClassLoader classLoader = PluginInitIDE2R.class.getClassLoader();
		String key = null;
		if (classLoader instanceof PluginClassLoader) {
			try {
				key = ((PluginClassLoader) classLoader).getPluginKey();
			} catch (NoSuchMethodError ignore) {
				// pass on
			}
		}
		if (key == null) {
			key = "rmx_calveto";
		}
		Plugin calveto = Plugin.getPluginByExtensionId(key);
		if (calveto == null)
			return;
		Set<String> libsToExtract = new HashSet<>();
		// A class that loads means its library is already visible. ClassNotFoundException or
		// NoClassDefFoundError marks that jar for extraction.
		for (Map.Entry<String, String> entry : BUNDLED_JAR_TESTS.entrySet()) {
			try {
				classLoader.loadClass(entry.getKey());
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				libsToExtract.add(entry.getValue());
			}
		}
		if (libsToExtract.isEmpty()) {
			return;
		}
		loadBundledJars(calveto, libsToExtract);
	}

	private static void loadBundledJars(Plugin calveto, Set<String> libsToExtract) {
		// The folder is resolved against the plugin file's parent. Example: a plugin file in /ext
		// with id rmx_calveto puts libraries under /ext/workspace/rmx_calveto.
		File extensionsWorkspaceFolder = new File(calveto.getFile().getParent(), "workspace/" + calveto.getExtensionId());
		extensionsWorkspaceFolder.mkdirs();
		JarFile jarFile = calveto.getArchive();
		List<File> extractedFiles = new ArrayList<>();
		for (String libName : libsToExtract) {
			File libFile = new File(extensionsWorkspaceFolder, libName);
			// A file left by an earlier start is reused as it is, without being extracted again.
			if (!libFile.exists()) {
				JarEntry jarEntry = jarFile.getJarEntry(BUNDLED_JAR_FOLDER + libName);
				// A jar with no entry under lib/ is skipped without a log message.
				if (jarEntry == null) {
					continue;
				}
				// Extract the library into the extension's workspace folder
				byte[] buffer = new byte[4096];
				// Copies the entry in 4096-byte chunks until read returns -1. A failed copy deletes
				// its partial file, so that a later start extracts the library again.
				try (InputStream inputStream = new BufferedInputStream(jarFile.getInputStream(jarEntry));
					 OutputStream output = Files.newOutputStream(libFile.toPath())) {
					int n;
					while (-1 != (n = inputStream.read(buffer))) {
						output.write(buffer, 0, n);
					}
				} catch (IOException e) {
					LogService.getRoot().severe("Entry could not be extracted: " + libName);
					libFile.delete();
					continue;
				}

				// A second existence check, so that only files actually present are put on the
				// class path.
				if (!libFile.exists()) {
					LogService.getRoot().severe("Entry could not be extracted: " + libName);
					continue;
				}
			}
			// Reached both for files extracted just now and for files that already existed.
			extractedFiles.add(libFile);
		}

		if (extractedFiles.isEmpty()) {
			return;
		}
		// Uses the plugin object's URLClassLoader, not the loader that was used for probing above.
		extendClassloader(calveto.getClassLoader(), extractedFiles);
	}

	private static void extendClassloader(URLClassLoader loader, Collection<File> jars) {
		LogService.getRoot().info("Extending classloader with: " + jars);
		Method addUrl;
		try {
			// addURL is protected in URLClassLoader, so it is looked up by reflection and made
			// accessible. A failure for one jar is logged and the loop goes on to the next.
			addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addUrl.setAccessible(true);
		} catch (NoSuchMethodException e) {
			LogService.getRoot().severe("Could not get addUrl method. Abort");
			return;
		}
		for (File jar : jars) {
			try {
				URL url = jar.toURI().toURL();
				addUrl.invoke(loader, url);
				LogService.getRoot().info("Lib file on class path: " + jar);
			} catch (Exception e) {
				LogService.getRoot().severe("Could not add lib file to classpath: " + jar);
			}
		}
	}

	private static void addTearDownHook() {
		// The order is: registered extensions, then this plugin's GUI, then its own state. The
		// last two run in separate try blocks, so an exception in one does not skip the other.
		SolreVex.addShutdownHook(new Runnable() {

			@Override
			public void run() {
				for (String extensionId : extensionsToTearDown) {
					Plugin plugin = Plugin.getPluginByExtensionId(extensionId);
					// Ids ending with KEY are not torn down through Compatibility. This plugin's
					// own cleanup is done by the two calls below.
					if (plugin != null && !extensionId.endsWith(KEY)) {
						long start = System.currentTimeMillis();
						Compatibility.getDefault().tearDown(plugin);
						long time = System.currentTimeMillis() - start;
						LogService.getRoot().info(String.format("Tearing down %s took %d ms", extensionId, time));
					}
				}

				try {
					long start = System.currentTimeMillis();
					PluginInitIDE2R.tearDownGUI(SolreVexGUI.getMainFrame());
					long time = System.currentTimeMillis() - start;
					LogService.getRoot().info(String.format("Tearing down GUI took %d ms", time));
				} catch (Exception e) {
					LogService.getRoot().log(Level.WARNING, "Error while tearing down GUI", e);
				}

				try {
					long start = System.currentTimeMillis();
					PluginInitIDE2R.tearDown();
					long time = System.currentTimeMillis() - start;
					LogService.getRoot().info(String.format("Tearing down took %d ms", time));
				} catch (Exception e) {
					LogService.getRoot().log(Level.WARNING, "Error while tearing down", e);
				}
			}

		});
	}

	/**
	 * Create the properties.
	 *
	 * @return properties
	 */
	private static Properties createProperties() {
		// The file is resolved from the user config location under the name KEY.
		propFile = FileSystemService.getUserConfigFile(KEY);

		Properties properties = new Properties();
		// Defaults are put in before load, so values in the file override them and keys missing
		// from the file keep their defaults.
		properties.put(LAST_FILE, "");
		properties.put(LAST_PLUGIN, "");
		properties.put(LAST_TEMP, "true");
		properties.put(LAST_OLD, "false");
		properties.put(LAST_START, "false");

		properties.put(CONFIRM_REPLACE, "true");
		properties.put(SHOW_RESULT, "true");

		// A missing or empty file is skipped. A read error is ignored, which leaves the defaults
		// plus whatever was read before the error.
		if (propFile != null && propFile.length() > 0L) {
			try (FileInputStream fis = new FileInputStream(propFile)) {
				properties.load(fis);
			} catch (IOException e1) {
				// ignore
			}
		}
		return properties;
	}

	/**
	 * @return {@code true} if SolreVex was started with RMI interface
	 */
	public static boolean isActive() {
		return reg != null;
	}

	/**
	 * @return {@code false} if SolreVex was started with incompatible version
	 */
	public static boolean isCompatible() {
		return !incompatible;
	}

	/**
	 * Registers an extension that will be torn down when SolreVex shuts down.
	 *
	 * @param extensionID the id of the extension to tear down
	 */
	public static void registerExtensionForTearDown(String extensionID) {
		// Null or empty ids are ignored.
		if (extensionID != null && !extensionID.isEmpty()) {
			extensionsToTearDown.add(extensionID);
		}
	}

	public static void initGui(final MainFrame mainFrame) {
		if (incompatible) {
			return;
		}
		// The frame is handed over before the isActive check, so Compatibility has it even when
		// RMI is off.
		compatibility.setMainFrame(mainFrame);
		if (!isActive()) {
			return;
		}

		// set up listener
		ideListener = new ReplacePlugins(mainFrame);

		try {
			// Exported on an anonymous port, port 0. rebind replaces any earlier binding under
			// RELOADER.
			ReloadOperators reloadOperators = (ReloadOperators) UnicastRemoteObject.exportObject(ideListener, 0);
			// test if we can create this RMI endpoint
			reg.rebind(ReloadOperators.RELOADER, reloadOperators);
		} catch (RemoteException e) {
			LogService.getRoot().log(Level.FINE, "Could not create remote reload operators endpoint", e);
			destroyRMI();
			return;
		}

		// test if we can connect to the open operator endpoint
		try {
			// Only checks that the opener endpoint exists. Any failure fully removes RMI, so
			// isActive becomes false.
			LocateRegistry.getRegistry(Constants.RMI_PORT_IDE).lookup(OpenAndActivate.OPENER);
		} catch (Exception e) {
			LogService.getRoot().log(Level.FINE, "Could not connect to open object endpoint", e);
			destroyRMI();
			return;
		}

		// add an action for jumping to the implementation of a custom class
		// as source code
		JMenu edit = mainFrame.getEditMenu();
		// Inserting the new item at this index puts it just above the rename item, which moves
		// down by one.
		int position = getPosition(edit, "rename_in_processrenderer");
		// stop when rename action does not exist
		if (position == -1) {
			destroyRMI();
			return;
		}

		editSourceAction = new EditSourceCodeAction(mainFrame);
		// Registers the action on the process renderer and the operator tree, as well as in the
		// menu.
		editSourceAction.addToActionMap(0, true, true, null, mainFrame.getProcessPanel().getProcessRenderer(),
				mainFrame.getOperatorTree());
		// add creates the JMenuItem. Removing it and adding it again at position moves it from the
		// end of the menu to the chosen place.
		esaComp = edit.add(editSourceAction);
		edit.remove(esaComp);
		edit.add(esaComp, position);
		popupListener = new ProcessInteractionListener() {

			@Override
			public void portContextMenuWillOpen(JPopupMenu menu, Port port) {
				;
			}

			@Override
			public void operatorMoved(Operator op) {
				;
			}

			@Override
			public void operatorContextMenuWillOpen(JPopupMenu menu, Operator operator) {
				// Repeated each time a context menu opens, because every popup is built fresh.
				// Menus without a rename item get no entry.
				int pos = getPosition(menu, "rename_in_processrenderer");
				if (pos == -1) {
					return;
				}

				JMenuItem esaComp = menu.add(editSourceAction);
				menu.remove(esaComp);
				menu.add(esaComp, pos);
			}

			@Override
			public void displayedChainChanged(OperatorChain displayedChain) {
				;
			}
		};
		compatibility.addProcessInteractionListener(popupListener);
    }

    /**
     * Get the position of {@code key} inside {@code comp}, or -1 if element is not
     * found.
     *
     * @param comp
     *            component to inspect
     * @param key
     *            key of desired component
     * @return index of component in {@code comp} or -1 if it could not be found
     */
    private static int getPosition(JComponent comp, String key) {
        // Only popup menus and JMenus can be searched. JMenus are searched through their popup,
        // and any other component gives -1.
        JPopupMenu menu;
        if (comp instanceof JPopupMenu) {
            menu = (JPopupMenu) comp;
        } else if (comp instanceof JMenu) {
            menu = ((JMenu) comp).getPopupMenu();
        } else {
            return -1;
        }

        int entries = menu.getComponentCount();
        for (int i = 0; i < entries; i++) {
            Object component = menu.getComponent(i);
            if (component instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) component;
                // Only items backed by a ResourceAction carry a key. Keys are compared without
                // regard to case.
                if (!(item.getAction() instanceof ResourceAction)) {
                    continue;
                }
                ResourceAction resAct = (ResourceAction) item.getAction();
                if (key.equalsIgnoreCase(resAct.getKey())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Cleans up RMI resources. */
    private static void destroyRMI() {
        // ideListener is only created after reg exists, so nothing can be left to clean up while
        // reg is null.
        if (reg == null) {
            return;
        }

        if (ideListener != null) {
            try {
                // Force is true, so the object is unexported even when calls are still in
                // progress.
                UnicastRemoteObject.unexportObject(ideListener, true);
            } catch (NoSuchObjectException e) {
                LogService.getRoot().log(Level.FINE, "Could not clean up IDE listener", e);
            }
        }

        try {
            UnicastRemoteObject.unexportObject(reg, true);
        } catch (NoSuchObjectException e) {
            LogService.getRoot().log(Level.FINE, "Could not clean up registry", e);
        }
        // Clearing both makes isActive false and turns any later call into a no-op.
        reg = null;
        ideListener = null;
    }

    public static void initFinalChecks() {
        if (incompatible) {
            return;
        }
        updateListener = new GeneralProcessListener() {

            @Override
            public void processStarts(Process process) {
                // The check runs only when LAST_START is "true". Boolean.valueOf treats any other
                // text as false.
                boolean checkOnStart = Boolean.valueOf(properties.getProperty(LAST_START, "false"));
                if (!checkOnStart) {
                    return;
                }

                final String fileName = properties.getProperty(LAST_FILE, "");
                // URL targets are not checked here, so the process simply runs.
                if (ReplaceAction.isURL(fileName)) {
                    return; // only local files are checked
                }

                final boolean temp = Boolean.valueOf(properties.getProperty(LAST_TEMP, "true"));
                final boolean older = Boolean.valueOf(properties.getProperty(LAST_OLD, "false"));
                // The process is paused before checkFile. Any result other than SUCCESS resumes it
                // unchanged.
                process.pause();
                ReplaceAction.Status result = replaceAction.checkFile(null, null, fileName, temp, older);
                if (result != ReplaceAction.Status.SUCCESS) {
                    process.resume();
                    return;
                }
                // On success the current run is stopped, the replacement is done, and the run
                // action starts the process again.
                process.stop(); // first stop, then restart
                replaceAction.replace();
                SolreVexGUI.getMainFrame().RUN_ACTION.actionPerformed(null);
            }

            @Override
            public void processStartedOperator(Process process, Operator op) {
                ;
            }

            @Override
            public void processFinishedOperator(Process process, Operator op) {
                ;
            }

            @Override
            public void processEnded(Process process) {
                ;
            }
        };

        // Null only before the first call, so repeated calls do not add a second menu item.
        if (replaceAction == null) {
            // if action was not assigned before, add an extension menu entry
            addReplaceAction(SolreVexGUI.getMainFrame());
        }
    }

    /**
     * Adds the replace action to the extensions menu and, for older versions, to a
     * separate toolbar.
     *
     * @param mainFrame
     *            application frame
     */
    private static void addReplaceAction(final MainFrame mainFrame) {
        if (mainFrame == null) {
            return;
        }
        // The listener is attached to the root operator of the process that is current at this
        // point.
        mainFrame.getProcess().getRootOperator().addProcessListener(updateListener);

        // Add to extension menu
        JMenu extMenu = getExtensionsMenu(mainFrame);

        // The replace item is placed just above the manage_extensions item. If that item is
        // absent, the new item stays at the end of the menu.
        int replacePosition = getPosition(extMenu, "manage_extensions");
        replaceAction = new ReplaceAction(mainFrame, properties);
        raComp = extMenu.add(replaceAction);

        if (replacePosition != -1) {
            extMenu.remove(raComp);
            extMenu.add(raComp, replacePosition);
        }

        // Add a separate toolbar for older versions only
        if (SolreVex.getVersion().isAtLeast(REPLACE_ON_TOOLBAR)) {
            return;
        }

        toolbar = new RapidDockingToolbar(KEY);
        JButton replaceButton = new JButton(replaceAction);
        // Clearing the text leaves the toolbar button with only the action's icon.
        replaceButton.setText("");
        toolbar.add(replaceButton);

        // The first content pane component is cast to ToolBarContainer. The new toolbar takes the
        // next free index in its north panel.
        tbPanel = ((ToolBarContainer) mainFrame.getContentPane().getComponent(0)).getToolBarPanelAt("North");
        int tbCount = tbPanel.getComponentCount();
        tbPanel.add(toolbar, new ToolBarConstraints(0, tbCount));

        // Layout and repaint are queued on the Swing event thread so that the new toolbar appears.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                mainFrame.validate();
                mainFrame.repaint();
            }
        });
    }

    /**
     * @param mainFrame
     *            SolreVex MainFrame
     * @return extensions menu
     */
    public static JMenu getExtensionsMenu(MainFrame mainFrame) {
        return compatibility.getExtensionsMenu();
    }

    public static void initPluginManager() {
        if (incompatible) {
            // The error message is shown, but the teardown hook is still added below.
            SwingTools.showVerySimpleErrorMessage("calveto.startup_failed");
        }
        addTearDownHook();
    }

    /**
     * Remove component from gui.
     *
     * @param mainFrame
     *            application frame
     */
    public static void tearDownGUI(final MainFrame mainFrame) {
        if (incompatible) {
            return;
        }

        // Each removal checks for null, because init may have stopped before creating that part.
        if (raComp != null) {
            compatibility.getExtensionsMenu().remove(raComp);
        }

        if (esaComp != null) {
            mainFrame.getEditMenu().remove(esaComp);
        }

        if (popupListener != null) {
            compatibility.removeProcessInteractionListener(popupListener);
        }

        // toolbar and tbPanel are always set together, so checking tbPanel also covers toolbar.
        if (tbPanel != null) {
            toolbar.removeAll();
            tbPanel.remove(toolbar);
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    mainFrame.validate();
                    mainFrame.repaint();
                }
            });
        }

        if (updateListener != null) {
            mainFrame.getProcess().getRootOperator().removeProcessListener(updateListener);
        }
    }

    public static void tearDown() {
        if (incompatible) {
            return;
        }
        // The settings are saved first, then the RMI endpoints are removed.
        saveProperties();
        destroyRMI();
    }

    /** Save the properties to a file. */
    public static void saveProperties() {
        // Skipped when no config file was resolved. The file is written with an empty comment, and
        // write errors are ignored.
        if (propFile == null) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(propFile)) {
            properties.store(fos, "");
        } catch (IOException e) {
            // ignore
        }
    }
}

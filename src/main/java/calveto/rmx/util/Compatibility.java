/*
 * Picks, once per class load, one implementation for each of four host-application concerns and
 * exposes them through a single shared instance. The static initializer probes the host API by
 * reflection: whether a class exists, whether a public method exists, and what a method's return
 * type is. Each public method then forwards to the matching chosen implementation. tearDown also
 * releases the JDK's cached handle on the plugin's jar after the chosen teardown has run.
 */
package calveto.rmx.util;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.flow.ProcessInteractionListener;
import com.solrevex.operator.OperatorChain;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import calveto.rmx.util.classes.ExtensionMenuOld;
import calveto.rmx.util.classes.ExtensionMenuSeven;
import calveto.rmx.util.classes.NativeReregister;
import calveto.rmx.util.classes.PatchedReregister;
import calveto.rmx.util.classes.PluginOld;
import calveto.rmx.util.classes.PluginSevenTwo;
import calveto.rmx.util.classes.ProcessRendererOld;
import calveto.rmx.util.classes.ProcessRendererSixFive;
import calveto.rmx.util.interfaces.ExtensionMenuProxy;
import calveto.rmx.util.interfaces.PluginProxy;
import calveto.rmx.util.interfaces.ProcessRendererProxy;
import calveto.rmx.util.interfaces.ReregisterProxy;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.jar.JarFile;
import java.util.logging.Level;

import javax.swing.JMenu;

/**
 * This class provides compatibility methods that differ between SolreVex versions.
 * 
 * The matching implementation is selected based on the availability of API classes and methods on the classpath.
 */
public class Compatibility implements ProcessRendererProxy, ExtensionMenuProxy, PluginProxy, ReregisterProxy {

    /**
     * Assigned only in the static initializer and shared by every call through the singleton.
     */
    private static ProcessRendererProxy procRenProxy;
    private static ExtensionMenuProxy extMenProxy;
    private static PluginProxy pluginProxy;
    private static ReregisterProxy reregisterProxy;

    static {
        try {
            // If this class is present, the newer renderer variant is used; Class.forName also
            // initializes it.
            Class.forName("com.solrevex.gui.flow.processrendering.view.ProcessRendererView");
            procRenProxy = new ProcessRendererSixFive();
        } catch (ClassNotFoundException cnfe) {
            procRenProxy = new ProcessRendererOld();
        }
        try {
            // getMethod sees only public methods, so a non-public getExtensionsMenu still selects
            // the old variant.
            MainFrame.class.getMethod("getExtensionsMenu");
            extMenProxy = new ExtensionMenuSeven();
        } catch (NoSuchMethodException nsme) {
            extMenProxy = new ExtensionMenuOld();
        }
        try {
            // The raw return type must be exactly Collection; any other type, including a subtype
            // such as List, selects PluginOld.
            if (Plugin.class.getMethod("getAllPlugins").getReturnType() == Collection.class) {
                pluginProxy = new PluginSevenTwo();
            } else {
                pluginProxy = new PluginOld();
            }
        } catch (Exception e) {
            // Any probe failure, including a missing getAllPlugins, leaves this null;
            // getAllPlugins below then falls back to an empty list.
            pluginProxy = null;
        }
        try {
            Plugin.class.getMethod("reregister");
            reregisterProxy = new NativeReregister();
        } catch (NoSuchMethodException nsme) {
            reregisterProxy = new PatchedReregister();
        }
    }

    private Compatibility() {
    }

    /**
     * Declared after the static block, so all proxies are assigned before the instance exists.
     */
    private static final Compatibility instance = new Compatibility();

    public static Compatibility getDefault() {
        return instance;
    }

    @Override
    public void setMainFrame(MainFrame mainframe) {
        // The frame goes to both the renderer and the menu proxy, because both extend
        // MainFrameProxy.
        procRenProxy.setMainFrame(mainframe);
        extMenProxy.setMainFrame(mainframe);
    }

    @Override
    public void addProcessInteractionListener(ProcessInteractionListener pil) {
        procRenProxy.addProcessInteractionListener(pil);
    }

    @Override
    public void removeProcessInteractionListener(ProcessInteractionListener pil) {
        procRenProxy.removeProcessInteractionListener(pil);
    }

    @Override
    public OperatorChain getDisplayedChain() {
        return procRenProxy.getDisplayedChain();
    }

    @Override
    public void setDisplayedChain(OperatorChain opChain) {
        procRenProxy.setDisplayedChain(opChain);
    }

    @Override
    public JMenu getExtensionsMenu() {
        return extMenProxy.getExtensionsMenu();
    }

    @Override
    public Collection<Plugin> getAllPlugins() {
        // With no proxy, each call returns a new empty list, so anything added to it is not kept.
        return pluginProxy != null ? pluginProxy.getAllPlugins() : new ArrayList<Plugin>();
    }

    @Override
    public void reregister(Plugin p) {
        reregisterProxy.reregister(p);
    }

    @Override
    public void finishReregister(Plugin p) {
        reregisterProxy.finishReregister(p);
    }

    @Override
    public void tearDown(Plugin p) {
        // The chosen teardown runs first, and its exceptions propagate; only the jar release below
        // is guarded.
        reregisterProxy.tearDown(p);
        try {
            // The cache is looked up by this file URL, so a URL that does not match finds nothing
            // and closeJar returns early.
            closeJar(p.getFile().getAbsoluteFile().toURI().toURL());
        } catch (Exception e) {
            // Failures here are logged at INFO and not rethrown, so teardown still counts as done.
            LogService.getRoot().log(Level.INFO, "Could not close all connections to jar file of extension " + p.getName(), e);
        }
    }

    // releases the jar file cached by the JDK's jar URL handler for the given URL
    static void closeJar(URL url) throws Exception {
        // we close the jar connection
        Class<?> jarFactoryClazz = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
        // getInstance is static, so the receiver passed to invoke is ignored.
        Method getInstance = jarFactoryClazz.getMethod("getInstance");
        getInstance.setAccessible(true);
        Object jarFactory = getInstance.invoke(jarFactoryClazz);
        Method getCached = jarFactoryClazz.getMethod("getCachedJarFile", URL.class);
        getCached.setAccessible(true);
        // Yields null when the URL has no cached jar, and then there is nothing to release.
        Object jarFile = getCached.invoke(jarFactory, url);
        if (jarFile == null) {
            return;
        }
        try {
            Method close = jarFactoryClazz.getMethod("close", JarFile.class);
            close.setAccessible(true);
            // Asks the factory to close the cached entry; the finally block closes the JarFile
            // even if this reflective call throws.
            close.invoke(jarFactory, jarFile);
        } finally {
            ((JarFile) jarFile).close();
        }
    }
}

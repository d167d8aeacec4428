/*
 * Re-registers a plugin with steps that Plugin itself lacks on this host. reregister adds the
 * plugin to the collection from Compatibility, then registers its descriptions and operators.
 * finishReregister builds the final class loader and then calls the plugin's init hooks in a fixed
 * order through a private method. tearDown runs the plugin's own teardown and then closes its
 * class loader.
 */
package calveto.rmx.util.classes;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import calveto.rmx.util.Compatibility;
import calveto.rmx.util.interfaces.ReregisterProxy;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;

/** Implements re-registration without native support (re-implementation of {@code Plugin#reregister()}). */
public class PatchedReregister implements ReregisterProxy {

    /**
     * Resolved once at class initialization; if the private method is missing, initialization
     * fails and the class cannot be used.
     */
    private static final Method callInit;
    static {
        try {
            callInit = Plugin.class.getDeclaredMethod("callInitMethod",
                    String.class, Class[].class, Object[].class, boolean.class);
            callInit.setAccessible(true);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Based on {@code com.solrevex.tools.plugin.Plugin#reregister()}
     */
    @Override
    public void reregister(Plugin p) {
        // Adds the plugin to whatever collection Compatibility returns for the installed plugins.
        Compatibility.getDefault().getAllPlugins().add(p);
        try {
            // Each registration step is caught separately, so a failure in descriptions still lets
            // operator registration run; both are logged as warnings with the plugin name and the
            // error message.
            p.registerDescriptions();
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.plugin.Plugin.register_desc_runtime_failed", new Object[] { p.getName(), e.getMessage() });
        }
        try {
            p.registerOperators();
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.plugin.Plugin.register_operators_runtime_failed", new Object[] { p.getName(), e.getMessage() });
        }
    }

    /**
     * Based on {@code com.solrevex.tools.plugin.Plugin#finishReregister()}
     */
    @Override
    public void finishReregister(Plugin p) {
        // Runs before any init hook is called.
        p.buildFinalClassLoader();
        try {
            // Hook order is initPlugin, initGui with the current main frame, initFinalChecks, then
            // initPluginManager; a hook with no arguments gets empty type and value arrays.
            callInit.invoke(p, "initPlugin", new Class[0], new Object[0], false);
            callInit.invoke(p, "initGui", new Class[]{MainFrame.class}, new Object[]{SolreVexGUI.getMainFrame()}, false);
            callInit.invoke(p, "initFinalChecks", new Class[0], new Object[0], false);
            callInit.invoke(p, "initPluginManager", new Class[0], new Object[0], false);
        } catch (Exception e) {
            // The first failing hook stops the sequence, and its error is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Based on {@code com.solrevex.tools.plugin.Plugin#tearDown()}
     */
    @Override
    public void tearDown(Plugin p) {
        p.tearDown();
        try {
            // The class loader is closed only after the plugin's own teardown has run.
            p.getClassLoader().close();
        } catch (IOException e) {
        }
    }
}

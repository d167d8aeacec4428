package calveto.rmx.util.classes;

import com.solrevex.tools.plugin.Plugin;

import calveto.rmx.util.interfaces.PluginProxy;

import java.util.Collection;

/**
 * Uses the {@code Plugin#getAllPlugins()} method that returns a {@link Collection}.
 */
public class PluginSevenTwo implements PluginProxy {

    @Override
    public Collection<Plugin> getAllPlugins() {
        // Returns the collection as provided by Plugin, with no copy made here.
        return Plugin.getAllPlugins();
    }
}

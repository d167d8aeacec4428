package calveto.rmx.util.interfaces;

import com.solrevex.tools.plugin.Plugin;

import java.util.Collection;

/** Provides access to all installed plugins */
public interface PluginProxy {

    /**
     * Returns all installed plugins.
     * 
     * @return a collection of all installed plugins
     */
    public Collection<Plugin> getAllPlugins();
}

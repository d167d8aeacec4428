package calveto.rmx.util.classes;

import com.solrevex.tools.plugin.Plugin;

import calveto.rmx.util.interfaces.PluginProxy;

import java.util.ArrayList;
import java.util.Collection;

/** Uses the old {@code Plugin#getAllPlugins()} via reflection, since its return type was not type-safe. */
public class PluginOld implements PluginProxy {

    @Override
    public Collection<Plugin> getAllPlugins() {
        try {
            // The raw return value is cast unchecked to a plugin collection.
            return (Collection<Plugin>) Plugin.class.getMethod("getAllPlugins").invoke(null);
        } catch (Exception e) {
            // Any reflective failure yields an empty list rather than an exception.
            return new ArrayList<Plugin>();
        }
    }
}

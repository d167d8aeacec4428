/*
 * Declares the three plugin lifecycle steps that Compatibility passes to the implementation it
 * chose at class load.
 */
package calveto.rmx.util.interfaces;

import com.solrevex.tools.plugin.Plugin;

/** Proxy to re-register an extension */
public interface ReregisterProxy {

    public void reregister(Plugin p);

    public void finishReregister(Plugin p);

    public void tearDown(Plugin p);
}

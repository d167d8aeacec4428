/*
 * Forwards each of the three lifecycle steps directly to the Plugin's own method of the same name.
 */
package calveto.rmx.util.classes;

import com.solrevex.tools.plugin.Plugin;

import calveto.rmx.util.interfaces.ReregisterProxy;

/** Uses the native re-registration support of {@link Plugin} */
public class NativeReregister implements ReregisterProxy {

    @Override
    public void reregister(Plugin p) {
        p.reregister();
    }

    @Override
    public void finishReregister(Plugin p) {
        p.finishReregister();
    }

    @Override
    public void tearDown(Plugin p) {
        p.tearDown();
    }
}

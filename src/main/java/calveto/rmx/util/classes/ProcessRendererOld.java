package calveto.rmx.util.classes;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.ProcessInteractionListener;
import com.solrevex.operator.OperatorChain;
import com.solrevex.tools.LogService;

import calveto.rmx.util.interfaces.ProcessRendererProxy;

import java.util.logging.Level;

/** Uses the process renderer of older versions via reflection, since its type differs from the newer view. */
public class ProcessRendererOld implements ProcessRendererProxy {

    private MainFrame mainframe;

    @Override
    public void setMainFrame(MainFrame mainframe) {
        this.mainframe = mainframe;
    }

    @Override
    public void addProcessInteractionListener(ProcessInteractionListener pil) {
        invoke("addProcessInteractionListener", ProcessInteractionListener.class, pil);
    }

    @Override
    public void removeProcessInteractionListener(ProcessInteractionListener pil) {
        invoke("removeProcessInteractionListener", ProcessInteractionListener.class, pil);
    }

    @Override
    public OperatorChain getDisplayedChain() {
        // A null type selects the method without arguments. Any reflective failure makes this
        // return null instead of a chain.
        return (OperatorChain) invoke("getDisplayedChain", null, null);
    }

    @Override
    public void setDisplayedChain(OperatorChain opChain) {
        invoke("setDisplayedChain", OperatorChain.class, opChain);
    }

    /**
     * Calls the renderer's method of the given name, with one argument of the given type or none
     * if the type is null.
     */
    private Object invoke(String method, Class<?> type, Object arg) {
        // Without an explicit main frame, the GUI's current one is taken on first use and kept.
        if (mainframe == null) {
            mainframe = SolreVexGUI.getMainFrame();
        }
        try {
            // Each step is looked up by name on the runtime class. Only the method names and the
            // parameter types given here must match, and return types are never named.
            Object panel = MainFrame.class.getMethod("getProcessPanel").invoke(mainframe);
            Object renderer = panel.getClass().getMethod("getProcessRenderer").invoke(panel);
            if (type == null) {
                return renderer.getClass().getMethod(method).invoke(renderer);
            }
            // getMethod finds public methods only, including inherited ones. The parameter type
            // must equal the declared one.
            return renderer.getClass().getMethod(method, type).invoke(renderer, arg);
        } catch (Exception e) {
            // Any reflective failure is logged and yields null rather than an exception.
            LogService.getRoot().log(Level.FINE, "Could not call " + method + " of the process renderer", e);
            return null;
        }
    }
}

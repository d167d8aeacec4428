/*
 * Gives access to the process renderer by calling the newer ProcessRendererView directly. Each
 * proxy method looks the renderer up again through the main frame's process panel, so calls always
 * go to the renderer that panel holds at that moment.
 */
package calveto.rmx.util.classes;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.ProcessInteractionListener;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.operator.OperatorChain;

import calveto.rmx.util.interfaces.ProcessRendererProxy;

/** Implements the process renderer access through the {@link ProcessRendererView} of newer versions */
public class ProcessRendererSixFive implements ProcessRendererProxy {

    private MainFrame mainframe;

    @Override
    public void setMainFrame(MainFrame mainframe) {
        this.mainframe = mainframe;
    }

    private ProcessRendererView getRenderer() {
        // With no frame set, the GUI's main frame is used and kept for later calls.
        if (mainframe == null) {
            mainframe = SolreVexGUI.getMainFrame();
        }
        return mainframe.getProcessPanel().getProcessRenderer();
    }

    @Override
    public void addProcessInteractionListener(ProcessInteractionListener pil) {
        getRenderer().addProcessInteractionListener(pil);
    }

    @Override
    public void removeProcessInteractionListener(ProcessInteractionListener pil) {
        getRenderer().removeProcessInteractionListener(pil);
    }

    @Override
    public OperatorChain getDisplayedChain() {
        return getRenderer().getDisplayedChain();
    }

    @Override
    public void setDisplayedChain(OperatorChain opChain) {
        getRenderer().setDisplayedChain(opChain);
    }
}

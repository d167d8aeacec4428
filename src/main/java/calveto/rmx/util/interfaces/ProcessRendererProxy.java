package calveto.rmx.util.interfaces;

import com.solrevex.gui.flow.ProcessInteractionListener;
import com.solrevex.operator.OperatorChain;

/**
 * Proxy to access the process renderer, i.e. add a {@link ProcessInteractionListener}, get the displayed chain or to
 * set the displayed chain
 */
public interface ProcessRendererProxy extends MainFrameProxy {

    /**
     * Adds the specified {@link ProcessInteractionListener} to the process renderer for update events
     * 
     * @param pil
     *            the listener to add
     */
    public void addProcessInteractionListener(ProcessInteractionListener pil);

    /**
     * Removes the specified {@link ProcessInteractionListener} from the process renderer
     * 
     * @param pil
     *            the listener to remove
     */
    public void removeProcessInteractionListener(ProcessInteractionListener pil);

    /**
     * Get the currently displayed {@link OperatorChain}
     * 
     * @return the displayed chain or null if none is displayed
     */
    public OperatorChain getDisplayedChain();

    /**
     * Sets the displayed {@link OperatorChain}
     * 
     * @param opChain
     *            the {@link OperatorChain} to be shown or null if none
     */
    public void setDisplayedChain(OperatorChain opChain);
}

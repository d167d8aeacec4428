package calveto.rmx.util.interfaces;

import com.solrevex.gui.MainFrame;

/** Provides access to the main frame */
public interface MainFrameProxy {

    /**
     * Sets the MainFrame instance.
     * 
     * @param mainframe
     *            to be set
     */
    public void setMainFrame(MainFrame mainframe);
}

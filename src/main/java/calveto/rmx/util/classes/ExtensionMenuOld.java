/*
 * Serves the main frame's help menu as the extensions menu. If no frame was set, it takes the
 * frame from SolreVexGUI on first use and keeps it.
 */
package calveto.rmx.util.classes;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;

import calveto.rmx.util.interfaces.ExtensionMenuProxy;

import javax.swing.JMenu;

/** Implements old extensions menu which has no distinction from the help menu */
public class ExtensionMenuOld implements ExtensionMenuProxy {

    private MainFrame mainframe;

    @Override
    public void setMainFrame(MainFrame mainframe) {
        this.mainframe = mainframe;
    }

    @Override
    public JMenu getExtensionsMenu() {
        // A frame given through setMainFrame takes priority; otherwise the global frame is fetched
        // once and cached.
        if (mainframe == null) {
            mainframe = SolreVexGUI.getMainFrame();
        }
        return mainframe.getHelpMenu();
    }
}

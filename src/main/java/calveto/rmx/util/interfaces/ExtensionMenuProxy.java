package calveto.rmx.util.interfaces;

import javax.swing.JMenu;

/** Provides access to the extensions menu */
public interface ExtensionMenuProxy extends MainFrameProxy {

    /**
     * Returns the extension menu
     * 
     * @return the extension menu
     */
    public JMenu getExtensionsMenu();
}

/*
 * Opens the source of the first selected operator in a connected IDE. It looks up the IDE's remote
 * opener in the RMI registry on the IDE port and asks it to open the operator's class name with
 * its provider namespace. If the remote side fails with an unmarshalling error, the one-argument
 * open is tried instead. A false result, a remote failure or a failed lookup is reported to the
 * user in a dialog.
 */
package calveto.rmx.remote;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;

import calveto.api.Constants;
import calveto.api.OpenAndActivate;

import java.awt.event.ActionEvent;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;

public class EditSourceCodeAction extends ResourceAction {

	private static final long serialVersionUID = 6514541077380093077L;

	private MainFrame mainFrame;

	public EditSourceCodeAction(MainFrame mainFrame) {
		super(true, "calveto.editsource");
		this.mainFrame = mainFrame;
		setCondition(0, 1);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Operator op = this.mainFrame.getFirstSelectedOperator();
		// With no operator selected, a message is shown and the IDE is never contacted.
		if (op == null) {
			SwingTools.showMessageDialog("calveto.no_op");
			return;
		}
		String className = op.getClass().getName();
		String namespace = op.getOperatorDescription().getProviderNamespace();
		try {
			// getRegistry(int) targets the local host; lookup throws NotBoundException when no IDE
			// has bound the opener name, which is handled below.
			OpenAndActivate oaa = (OpenAndActivate) LocateRegistry.getRegistry(Constants.RMI_PORT_IDE).lookup(OpenAndActivate.OPENER);
			boolean isOpened;
			try {
				isOpened = oaa.open(className, namespace);
			} catch (ServerException se) {
				// Fall back to the single-argument variant for IDE plugins that do not know the namespace variant
				if (se.getCause() instanceof UnmarshalException) {
					isOpened = oaa.open(className);
				} else {
					throw se;
				}
			}
			if (!isOpened) {
				SwingTools.showMessageDialog("calveto.not_editable");
			}
		} catch (RemoteException re) {
			SwingTools.showSimpleErrorMessage("calveto.remote", re);
		} catch (NotBoundException nbe) {
			SwingTools.showSimpleErrorMessage("calveto.remote", nbe);
		}

	}

}

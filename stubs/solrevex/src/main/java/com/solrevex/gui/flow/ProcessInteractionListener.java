/* Stand-in for SolreVex: told of what happens in the process renderer. */
package com.solrevex.gui.flow;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.Port;

import javax.swing.JPopupMenu;

public interface ProcessInteractionListener {

	void portContextMenuWillOpen(JPopupMenu menu, Port port);

	void operatorMoved(Operator op);

	void operatorContextMenuWillOpen(JPopupMenu menu, Operator operator);

	void displayedChainChanged(OperatorChain displayedChain);
}

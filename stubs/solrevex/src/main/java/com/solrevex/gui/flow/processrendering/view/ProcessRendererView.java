/*
 * Stand-in for SolreVex: shows the operators of the displayed chain as a list; the selection is the
 * selected operator, and a right click opens its context menu.
 */
package com.solrevex.gui.flow.processrendering.view;

import com.solrevex.gui.flow.ProcessInteractionListener;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;

public class ProcessRendererView extends JList<Operator> {

	private static final long serialVersionUID = 1L;

	private final List<ProcessInteractionListener> listeners = new CopyOnWriteArrayList<>();
	private final DefaultListModel<Operator> operators = new DefaultListModel<>();
	private OperatorChain displayedChain;

	public ProcessRendererView(final Action renameAction) {
		setModel(operators);
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if (!e.isPopupTrigger() || index < 0) {
					return;
				}
				setSelectedIndex(index);
				JPopupMenu menu = new JPopupMenu();
				menu.add(renameAction);
				for (ProcessInteractionListener listener : listeners) {
					listener.operatorContextMenuWillOpen(menu, getSelectedValue());
				}
				menu.show(ProcessRendererView.this, e.getX(), e.getY());
			}
		});
	}

	public void addProcessInteractionListener(ProcessInteractionListener listener) {
		listeners.add(listener);
	}

	public void removeProcessInteractionListener(ProcessInteractionListener listener) {
		listeners.remove(listener);
	}

	public OperatorChain getDisplayedChain() {
		return displayedChain;
	}

	public void setDisplayedChain(OperatorChain chain) {
		displayedChain = chain;
		operators.clear();
		if (chain != null) {
			for (Operator operator : chain.getOperators()) {
				operators.addElement(operator);
			}
		}
		for (ProcessInteractionListener listener : listeners) {
			listener.displayedChainChanged(chain);
		}
	}
}

/* Stand-in for SolreVex: an operator that holds operators; the process root holds the process listeners. */
package com.solrevex.operator;

import com.solrevex.gui.GeneralProcessListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OperatorChain extends Operator {

	private final List<Operator> operators = new CopyOnWriteArrayList<>();
	private final List<GeneralProcessListener> processListeners = new CopyOnWriteArrayList<>();

	public OperatorChain(OperatorDescription description) {
		super(description);
	}

	public List<Operator> getOperators() {
		return operators;
	}

	public void addProcessListener(GeneralProcessListener listener) {
		processListeners.add(listener);
	}

	public void removeProcessListener(GeneralProcessListener listener) {
		processListeners.remove(listener);
	}

	public List<GeneralProcessListener> getProcessListeners() {
		return processListeners;
	}
}

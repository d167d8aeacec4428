/* Stand-in for SolreVex: an operator of a process, created from its description. */
package com.solrevex.operator;

public class Operator {

	private final OperatorDescription description;
	String name;

	public Operator(OperatorDescription description) {
		this.description = description;
	}

	public OperatorDescription getOperatorDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getName();
	}
}

/* Stand-in for SolreVex: told as a process runs. */
package com.solrevex.gui;

import com.solrevex.Process;
import com.solrevex.operator.Operator;

public interface GeneralProcessListener {

	void processStarts(Process process);

	void processStartedOperator(Process process, Operator op);

	void processFinishedOperator(Process process, Operator op);

	void processEnded(Process process);
}

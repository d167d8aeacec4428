/*
 * Stand-in for SolreVex: a process is a root chain of named operators, created by their keys and
 * stored as plain XML: <process><operator name="..." key="..."> (nested for chains) </process>.
 */
package com.solrevex;

import com.solrevex.gui.GeneralProcessListener;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Process {

	private static class RootChain extends OperatorChain {

		RootChain() {
			super(null);
		}

		@Override
		public String getName() {
			return "Process";
		}
	}

	private final OperatorChain root = new RootChain();
	private ProcessLocation location;
	private boolean stopped;
	private boolean paused;

	public Process() {
	}

	public Process(String xml) throws IOException {
		try {
			read(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement(), root);
		} catch (Exception e) {
			throw new IOException("Cannot read process: " + e.getMessage(), e);
		}
	}

	private static void read(Element element, OperatorChain chain) throws IOException {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "operator".equals(node.getNodeName())) {
				Element child = (Element) node;
				Operator operator = OperatorDescription.createOperator(child.getAttribute("key"), child.getAttribute("name"));
				chain.getOperators().add(operator);
				if (operator instanceof OperatorChain) {
					read(child, (OperatorChain) operator);
				}
			}
		}
	}

	private static void write(OperatorChain chain, StringBuilder xml) {
		for (Operator operator : chain.getOperators()) {
			xml.append("<operator name=\"").append(escape(operator.getName())).append("\" key=\"")
					.append(escape(operator.getOperatorDescription().getKey())).append("\">");
			if (operator instanceof OperatorChain) {
				write((OperatorChain) operator, xml);
			}
			xml.append("</operator>\n");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public OperatorChain getRootOperator() {
		return root;
	}

	/** @return all operators below the root chain */
	public List<Operator> getAllOperators() {
		List<Operator> operators = new ArrayList<>();
		collect(root, operators);
		return operators;
	}

	private static void collect(OperatorChain chain, List<Operator> operators) {
		for (Operator operator : chain.getOperators()) {
			operators.add(operator);
			if (operator instanceof OperatorChain) {
				collect((OperatorChain) operator, operators);
			}
		}
	}

	public Operator getOperator(String name) {
		if (root.getName().equals(name)) {
			return root;
		}
		for (Operator operator : getAllOperators()) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		return null;
	}

	public boolean hasSaveDestination() {
		return location != null;
	}

	public ProcessLocation getProcessLocation() {
		return location;
	}

	public void setProcessLocation(ProcessLocation location) {
		this.location = location;
	}

	/** Writes the process to its location, which becomes the first recent file. */
	public void save() throws IOException {
		StringBuilder xml = new StringBuilder("<process>\n");
		write(root, xml);
		location.store(xml.append("</process>\n").toString());
		SolreVexGUI.getRecentFiles().remove(location);
		SolreVexGUI.getRecentFiles().add(0, location);
	}

	/** Runs the operators in order, telling the root chain's process listeners. */
	public void run() {
		synchronized (this) {
			stopped = false;
		}
		for (GeneralProcessListener listener : root.getProcessListeners()) {
			listener.processStarts(this);
		}
		for (Operator operator : getAllOperators()) {
			if (!waitWhilePaused()) {
				return;
			}
			for (GeneralProcessListener listener : root.getProcessListeners()) {
				listener.processStartedOperator(this, operator);
			}
			for (GeneralProcessListener listener : root.getProcessListeners()) {
				listener.processFinishedOperator(this, operator);
			}
		}
		if (!waitWhilePaused()) {
			return;
		}
		for (GeneralProcessListener listener : root.getProcessListeners()) {
			listener.processEnded(this);
		}
		LogService.getRoot().info("Process finished with " + getAllOperators().size() + " operators");
	}

	/** @return false if the process was stopped */
	private synchronized boolean waitWhilePaused() {
		while (paused && !stopped) {
			try {
				wait();
			} catch (InterruptedException e) {
				stopped = true;
			}
		}
		return !stopped;
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}
}

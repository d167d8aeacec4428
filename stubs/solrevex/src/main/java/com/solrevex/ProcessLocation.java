/* Stand-in for SolreVex: where a process is stored. */
package com.solrevex;

import java.io.IOException;

public abstract class ProcessLocation {

	public abstract String getRawXML() throws IOException;

	abstract void store(String xml) throws IOException;
}

/* Stand-in for SolreVex: a port of an operator; the stand-in's operators have none. */
package com.solrevex.operator.ports;

public interface Port {
}

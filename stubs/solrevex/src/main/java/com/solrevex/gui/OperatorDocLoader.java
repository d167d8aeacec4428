/* Stand-in for SolreVex: the caches of operator documentation. */
package com.solrevex.gui;

import com.solrevex.operator.OperatorDescription;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperatorDocLoader {

	private static final Map<OperatorDescription, String> OPERATOR_CACHE_MAP = new ConcurrentHashMap<>();

	private static final Map<String, String> DOC_CACHE = new ConcurrentHashMap<>();
}

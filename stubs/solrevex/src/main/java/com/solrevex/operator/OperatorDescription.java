/* Stand-in for SolreVex: an operator key, its class and the extension that provides it. */
package com.solrevex.operator;

import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperatorDescription {

	private static final Map<String, OperatorDescription> REGISTERED = new ConcurrentHashMap<>();

	private final String key;
	private final String className;
	private final Plugin provider;

	public OperatorDescription(String key, String className, Plugin provider) {
		this.key = key;
		this.className = className;
		this.provider = provider;
	}

	/** Creates the registered operator of this key, by its provider's class loader. */
	public static Operator createOperator(String key, String name) throws IOException {
		OperatorDescription description = REGISTERED.get(key);
		if (description == null) {
			throw new IOException("Unknown operator: " + key);
		}
		try {
			Operator operator = (Operator) description.provider.getClassLoader().loadClass(description.className)
					.getConstructor(OperatorDescription.class).newInstance(description);
			operator.name = name;
			return operator;
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IOException("Cannot create operator " + key, e);
		}
	}

	public void register() {
		REGISTERED.put(key, this);
	}

	public void unregister() {
		REGISTERED.remove(key, this);
	}

	public String getKey() {
		return key;
	}

	public Plugin getProvider() {
		return provider;
	}

	/** @return the id of the providing extension */
	public String getProviderNamespace() {
		return provider.getExtensionId();
	}
}

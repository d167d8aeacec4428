/* Stand-in for SolreVex: an extension that another one needs. */
package com.solrevex.tools.plugin;

public class Dependency {

	private final String extensionId;

	Dependency(String extensionId) {
		this.extensionId = extensionId;
	}

	public String getPluginExtensionId() {
		return extensionId;
	}
}

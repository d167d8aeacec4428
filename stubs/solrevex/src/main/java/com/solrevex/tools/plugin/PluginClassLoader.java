/* Stand-in for SolreVex: an extension's class loader, which also sees the extensions it depends on. */
package com.solrevex.tools.plugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginClassLoader extends URLClassLoader {

	private final String pluginKey;
	private final List<ClassLoader> dependencies = new CopyOnWriteArrayList<>();

	PluginClassLoader(URL[] urls, ClassLoader parent, String pluginKey) {
		super(urls, parent);
		this.pluginKey = pluginKey;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	void addDependency(ClassLoader loader) {
		dependencies.add(loader);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			for (ClassLoader dependency : dependencies) {
				try {
					return dependency.loadClass(name);
				} catch (ClassNotFoundException ignore) {
					// try the next one
				}
			}
			throw e;
		}
	}
}

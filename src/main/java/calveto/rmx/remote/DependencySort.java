package calveto.rmx.remote;

import com.solrevex.tools.plugin.Dependency;
import com.solrevex.tools.plugin.Plugin;

import java.util.Comparator;

/**
 * Orders extensions so that each comes after the loaded extensions it depends on.
 */
public class DependencySort implements Comparator<Plugin> {

	@Override
	public int compare(Plugin p1, Plugin p2) {
		// Extensions with equal depth compare as equal, so their relative order is left to the
		// sort.
		return Integer.compare(depth(p1), depth(p2));
	}

	/** The length of the longest chain of loaded extensions that the given one depends on. */
	private static int depth(Plugin plugin) {
		// For example, if top depends on mid and mid depends on ops, the depths are ops 0, mid 1
		// and top 2.
		int depth = 0;
		for (Dependency dep : plugin.getPluginDependencies()) {
			// A dependency that is not loaded adds nothing to the depth.
			Plugin required = Plugin.getPluginByExtensionId(dep.getPluginExtensionId());
			if (required != null) {
				depth = Math.max(depth, depth(required) + 1);
			}
		}
		return depth;
	}
}

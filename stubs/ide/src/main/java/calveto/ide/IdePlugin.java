/*
 * Stand-in for the IDE side of calveto, and an example of how an IDE plugin uses calveto.api.
 *
 *   serve SOURCE_FOLDER            answers SolreVex's requests to open an operator's source
 *   reload ID=JAR... [--copy ID]   asks SolreVex to reload the extensions from the jars
 */
package calveto.ide;

import calveto.api.Constants;
import calveto.api.OpenAndActivate;
import calveto.api.ReloadOperators;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class IdePlugin implements OpenAndActivate {

	// Held here so that the endpoint stays exported while the IDE runs.
	private static Registry registry;
	private static IdePlugin opener;

	private final Path sources;

	private IdePlugin(Path sources) {
		this.sources = sources;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && "serve".equals(args[0])) {
			opener = new IdePlugin(Paths.get(args[1]).toAbsolutePath());
			registry = LocateRegistry.createRegistry(Constants.RMI_PORT_IDE);
			registry.rebind(OPENER, UnicastRemoteObject.exportObject(opener, 0));
			System.out.println("Serving the sources in " + opener.sources + " on port " + Constants.RMI_PORT_IDE);
		} else if (args.length > 1 && "reload".equals(args[0])) {
			reload(args);
		} else {
			System.err.println("usage: serve SOURCE_FOLDER | reload ID=JAR... [--copy ID]");
			System.exit(2);
		}
	}

	private static void reload(String[] args) throws Exception {
		ReloadOperators reloader = (ReloadOperators) LocateRegistry
				.getRegistry(InetAddress.getLoopbackAddress().getHostName(), Constants.RMI_PORT_RM)
				.lookup(ReloadOperators.RELOADER);
		Map<String, String> namespaces = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			if ("--copy".equals(args[i]) && i + 1 < args.length) {
				reloader.markForCopy(args[++i]);
			} else {
				String[] idAndJar = args[i].split("=", 2);
				// A jar that exists here is sent by its full path, a bare name as it is.
				File jar = new File(idAndJar[1]);
				namespaces.put(idAndJar[0], jar.exists() ? jar.getAbsolutePath() : idAndJar[1]);
			}
		}
		System.out.println("reloaded: " + reloader.reload(namespaces));
		reloader.toFront();
	}

	@Override
	public boolean open(String className, String namespace) {
		String relative = className.replace('.', '/') + ".java";
		try (Stream<Path> files = Files.walk(sources)) {
			Optional<Path> source = files.filter(path -> path.endsWith(relative)).findFirst();
			System.out.println(source.isPresent() ? "open " + source.get() + " (extension " + namespace + ")"
					: "no source for " + className);
			return source.isPresent();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean open(String className) {
		return open(className, null);
	}
}

package calveto.api;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Public interface from an IDE to a SolreVex instance. Sends specifically formatted commands to the running SolreVex instance to synchronize to
 * the extensions built in an IDE plugin.
 *
 */
public interface ReloadOperators extends Remote {

	/**
	 * Registry name under which SolreVex binds this interface. The implementation in
	 * ReplacePlugins rewrites, adds and removes entries of the map passed to reload, so it treats
	 * that map as its own.
	 */
	public static final String RELOADER = "reload";

	/**
	 * Synchronizes the given extensions (mapping the namespace to the jar file as given by the build process) in SolreVex to the version in the
	 * environment JAR directories.
	 *
	 * @param namespaces
	 *            Maps extension namespaces to jar files.
	 * @return true if at least one of the given extensions was reloaded or there was nothing to reload.
	 * @throws RemoteException
	 */
	boolean reload(Map<String, String> namespaces) throws RemoteException;

	/**
	 * Requests that the SolreVex frame be brought into focus in the operating system. May be ignored (especially across different operating
	 * systems).
	 *
	 * @throws RemoteException
	 */
	void toFront() throws RemoteException;

	/**
	 * Indicates that the given plugin should be copied from the IDE remote location instead of the local cached location.
	 *
	 * @param pluginID
	 * @throws RemoteException
	 */
	void markForCopy(String pluginID) throws RemoteException;
}
